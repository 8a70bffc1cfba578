// Stand-in for groupie (com.xwray.groupie): a header item whose child groups show when expanded.
package com.xwray.groupie;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A header followed, while expanded, by its children. Toggling tells the adapter, which redraws.
 */
public class ExpandableGroup implements Group, Group.GroupDataObserver {

    private final Group parent;
    private final List<Group> children = new ArrayList<>();
    private final List<GroupDataObserver> observers = new ArrayList<>();
    private boolean isExpanded = false;

    public ExpandableGroup(@NonNull Group expandableItem) {
        this.parent = expandableItem;
        if (expandableItem instanceof ExpandableItem) {
            ((ExpandableItem) expandableItem).setExpandableGroup(this);
        }
    }

    public void add(@NonNull Group group) {
        children.add(group);
        group.registerGroupDataObserver(this);
        notifyChanged();
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean isExpanded) {
        if (this.isExpanded != isExpanded) {
            this.isExpanded = isExpanded;
            notifyChanged();
        }
    }

    public void onToggleExpanded() {
        setExpanded(!isExpanded);
    }

    @Override
    public int getItemCount() {
        int count = parent.getItemCount();
        if (isExpanded) {
            for (Group child : children) {
                count += child.getItemCount();
            }
        }
        return count;
    }

    @Override
    public Item getItem(int position) {
        if (position < parent.getItemCount()) {
            return parent.getItem(position);
        }
        int index = position - parent.getItemCount();
        for (Group child : children) {
            if (index < child.getItemCount()) {
                return child.getItem(index);
            }
            index -= child.getItemCount();
        }
        throw new IndexOutOfBoundsException("Wanted item at " + position + " but there are only "
                + getItemCount() + " items");
    }

    @Override
    public void registerGroupDataObserver(GroupDataObserver observer) {
        observers.add(observer);
    }

    @Override
    public void onChanged(Group group) {
        notifyChanged();
    }

    /**
     * Groupie reports the exact rows inserted, removed or changed; this stub reports the whole
     * group as changed for every add and toggle, even an add while collapsed.
     */
    private void notifyChanged() {
        for (GroupDataObserver observer : observers) {
            observer.onChanged(this);
        }
    }
}
