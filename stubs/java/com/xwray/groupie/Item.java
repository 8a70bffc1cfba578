// Stand-in for groupie (com.xwray.groupie): one row of a GroupAdapter, with its layout and binding.
package com.xwray.groupie;

import androidx.annotation.LayoutRes;
import androidx.annotation.NonNull;

/**
 * A single row: {@link #getLayout()} is inflated for it (and is its view type) and
 * {@link #bind(GroupieViewHolder, int)} fills the views.
 */
public abstract class Item<VH extends GroupieViewHolder> implements Group {

    public abstract void bind(@NonNull VH viewHolder, int position);

    @LayoutRes
    public abstract int getLayout();

    /** Binds the adapter's click listener first, so that bind can set its own. */
    void bind(@NonNull VH viewHolder, int position, OnItemClickListener onItemClickListener) {
        viewHolder.bind(this, onItemClickListener);
        bind(viewHolder, position);
    }

    @Override
    public int getItemCount() {
        return 1;
    }

    @Override
    public Item getItem(int position) {
        if (position != 0) {
            throw new IndexOutOfBoundsException("Wanted item at position " + position
                    + " but an Item is a Group of size 1");
        }
        return this;
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        // A single item never changes its row count.
    }
}
