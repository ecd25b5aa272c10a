/*
 * Immutable pair of node id and level, created by InMemoryTreeStateManager for each added node and
 * read by the adapter to pick the view type and indent.
 */
package com.welrevia.ListView_tree;

/**
 * What a row needs to know about its tree node: the node id and its level (0 for top nodes).
 */
public class TreeNodeInfo<T> {
    private final T id;
    private final int level;

    public TreeNodeInfo(final T id, final int level) {
        this.id = id;
        this.level = level;
    }

    public T getId() {
        return id;
    }

    public int getLevel() {
        return level;
    }
}
