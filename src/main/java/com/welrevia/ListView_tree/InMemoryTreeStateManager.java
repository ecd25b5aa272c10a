/*
 * Keeps a list for display order and a HashMap for looking up each node, filled together by
 * sequentiallyAddNextNode and emptied together by clear. getVisibleList returns the live list, so
 * a caller that edits it bypasses the map.
 */
package com.welrevia.ListView_tree;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Tree state kept in memory. No node is ever collapsed, so every node is visible, in the order
 * it was added.
 */
public class InMemoryTreeStateManager<T> implements TreeStateManager<T> {
    private final List<T> visibleList = new ArrayList<T>();
    private final HashMap<T, TreeNodeInfo<T>> nodes = new HashMap<T, TreeNodeInfo<T>>();

    @Override
    public void sequentiallyAddNextNode(final T id, final int level) {
        // Adding an id twice lists it twice, but the map keeps only the last level, so both rows
        // show that level.
        visibleList.add(id);
        nodes.put(id, new TreeNodeInfo<T>(id, level));
    }

    @Override
    public List<T> getVisibleList() {
        return visibleList;
    }

    @Override
    public int getVisibleCount() {
        return visibleList.size();
    }

    @Override
    public TreeNodeInfo<T> getNodeInfo(final T id) {
        return nodes.get(id);
    }

    @Override
    public void clear() {
        visibleList.clear();
        nodes.clear();
    }
}
