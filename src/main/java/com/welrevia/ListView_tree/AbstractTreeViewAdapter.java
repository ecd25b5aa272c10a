/*
 * Adapts a TreeStateManager to a ListView. The manager's visible list gives the rows in order, and
 * each row's TreeNodeInfo decides its view type and its left padding. Subclasses fill rows through
 * getNewChildView for fresh views and updateView for recycled ones. getView then overwrites only
 * the left padding.
 */
package com.welrevia.ListView_tree;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * List adapter showing the visible nodes of a TreeStateManager, each row indented by its level.
 * Rows of one level share a view type, so numberOfLevels must be at least 1 and above every
 * level in the tree.
 */
public abstract class AbstractTreeViewAdapter<T> extends BaseAdapter {
    /** Indent per level, in dp. */
    private static final int INDENT_DP = 16;

    protected Activity activity;
    /**
     * Shared with whoever fills the tree; rows change as soon as the manager does, but the list
     * only redraws once the adapter is told its data changed.
     */
    private final TreeStateManager<T> treeStateManager;
    private final int numberOfLevels;
    private final int indentWidth;

    public AbstractTreeViewAdapter(final Activity activity,
            final TreeStateManager<T> treeStateManager, final int numberOfLevels) {
        this.activity = activity;
        this.treeStateManager = treeStateManager;
        this.numberOfLevels = numberOfLevels;
        // Converted once from dp to pixels: on a density 2.0 screen, 16 dp gives 32 px.
        this.indentWidth = (int) (INDENT_DP * activity.getResources().getDisplayMetrics().density);
    }

    public Activity getActivity() {
        return activity;
    }

    public T getTreeId(final int position) {
        // position indexes the manager's visible list, so it must be below getVisibleCount, or get
        // throws.
        return treeStateManager.getVisibleList().get(position);
    }

    @Override
    public int getCount() {
        return treeStateManager.getVisibleCount();
    }

    @Override
    public Object getItem(final int position) {
        return getTreeId(position);
    }

    @Override
    public int getViewTypeCount() {
        // ListView keeps a recycle pool per view type, so each level gets its own pool.
        return numberOfLevels;
    }

    @Override
    public int getItemViewType(final int position) {
        // A node missing from the manager makes getNodeInfo return null and this call throw; a
        // level of 3 with numberOfLevels set to 3 falls outside the declared view types.
        return treeStateManager.getNodeInfo(getTreeId(position)).getLevel();
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
        final TreeNodeInfo<T> nodeInfo = treeStateManager.getNodeInfo(getTreeId(position));
        final View view = (convertView == null) ? getNewChildView(nodeInfo)
                : updateView(convertView, nodeInfo);
        // Applied on every call, after the subclass has filled the row, so the left padding is
        // always replaced while the other three sides are kept. Top nodes are indented too: at
        // density 2.0, level 0 gets 32 px and level 2 gets 96 px.
        view.setPadding(indentWidth * (nodeInfo.getLevel() + 1), view.getPaddingTop(),
                view.getPaddingRight(), view.getPaddingBottom());
        return view;
    }

    /** Returns a new row view filled with the node's data. */
    public abstract View getNewChildView(TreeNodeInfo<T> treeNodeInfo);

    /** Fills a reused row view with the node's data. */
    public abstract View updateView(View view, TreeNodeInfo<T> treeNodeInfo);

    /**
     * Called by the host's item-click listener with the clicked row, its item id and the tree
     * node id; subclasses act on it.
     */
    public void handleItemClick(final View view, final Object id, final int treeNodeId) {
    }
}
