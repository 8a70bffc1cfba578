// Stand-in for groupie (com.xwray.groupie): a part of the flat list a GroupAdapter shows.
package com.xwray.groupie;

/**
 * One or more rows of a {@link GroupAdapter}: a single {@link Item} or a group of items.
 */
public interface Group {

    int getItemCount();

    Item getItem(int position);

    /** The adapter listens for changes in the group's row count (expand, collapse, add). */
    void registerGroupDataObserver(GroupDataObserver observer);

    interface GroupDataObserver {
        void onChanged(Group group);
    }
}
