// Stand-in for groupie (com.xwray.groupie): the view holder of an Item's row.
package com.xwray.groupie;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Holds the row view of an {@link Item}; the item looks its views up in {@link #itemView}.
 */
public class GroupieViewHolder extends RecyclerView.ViewHolder {

    private Item item;

    public GroupieViewHolder(@NonNull View rootView) {
        super(rootView);
    }

    /** Binds the holder to the item and, for a click listener, makes the row clickable. */
    void bind(@NonNull final Item item, final OnItemClickListener onItemClickListener) {
        this.item = item;
        if (onItemClickListener != null) {
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    onItemClickListener.onItemClick(GroupieViewHolder.this.item, view);
                }
            });
        } else {
            itemView.setOnClickListener(null);
        }
    }

    public Item getItem() {
        return item;
    }
}
