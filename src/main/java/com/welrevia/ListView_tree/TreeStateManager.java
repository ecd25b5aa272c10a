/*
 * Contract the tree adapter reads its rows from. Nodes are only ever appended, looked up by id or
 * cleared all at once; no operation removes or moves a single node.
 */
package com.welrevia.ListView_tree;

import java.util.List;

/**
 * Holds the nodes of a tree in display order.
 */
public interface TreeStateManager<T> {

    /**
     * Appends a node at the given level after the last node added.
     */
    void sequentiallyAddNextNode(T id, int level);

    List<T> getVisibleList();

    int getVisibleCount();

    TreeNodeInfo<T> getNodeInfo(T id);

    void clear();
}
