package com.welrevia.ListView_tree_demo;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.welrevia.ListView_tree.AbstractTreeViewAdapter;
import com.welrevia.ListView_tree.TreeNodeInfo;
import com.welrevia.ListView_tree.TreeStateManager;
import com.welrevia.appmail.R;

import java.util.Set;

/**
 * Simple adapter for demo purposes.
 */
public class SimpleStandardAdapter extends AbstractTreeViewAdapter<Long> {
    
    /**
     * Host activity, cast once in the constructor; all row rendering and click handling is handed
     * to it.
     */
    private final OnTreeViewListener mTreeViewListener;
    
    public SimpleStandardAdapter(final Activity activity,
            final Set<Long> selected, 
            final TreeStateManager<Long> treeStateManager, final int numberOfLevels) {
        super(activity, treeStateManager, numberOfLevels);
        this.activity=activity;

        // Fails at construction if the activity does not implement OnTreeViewListener, with a
        // message naming the activity.
        try {
            this.mTreeViewListener = (OnTreeViewListener) activity;
        } catch (final ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnTreeViewListener");
        }
    }
    
    /**
     * This method is called to get a new view for node representation.
     * 
     * @param treeNodeInfo
     *            -- the node data
     * @return the populated node view
     */
    @Override
    public View getNewChildView(final TreeNodeInfo<Long> treeNodeInfo) {
        // Inflated without a parent, then filled by updateView, so new and reused rows go through
        // the same code.
        final RelativeLayout viewLayout = (RelativeLayout) getActivity()
                //此處使用到getActivity 會連到AbstractTreeViewAdapter
                .getLayoutInflater()
                .inflate(
                        R.layout.activity_list_boxes_tree_wrapper_item,
                        null);
        //這行是填入子的文字
        return updateView(viewLayout, treeNodeInfo);
    }

    /**
     * This method is called to populate node data into the view returned on the
     * previous step.
     * 
     * @param view
     * @param treeNodeInfo
     * @return the populated node view
     */
    @Override
    public RelativeLayout updateView(final View view, 
            //treeNodeInfo 包含了目前的狀態 包含 id type treeLevel 以及是否expand還是有孩子等
            final TreeNodeInfo<Long> treeNodeInfo) {
        // The view must be a RelativeLayout holding both text views, or these casts fail.
        final RelativeLayout viewLayout = (RelativeLayout) view;
        final TextView descriptionView = (TextView) viewLayout
                .findViewById(R.id.demo_list_item_description);
        final TextView mailSumView = (TextView) viewLayout
                .findViewById(R.id.num_of_mails);
        
        mTreeViewListener.onTreeItemChange(descriptionView, mailSumView, treeNodeInfo);
        return viewLayout;
    }

    /**
     * This method is called after clicking individual child element of the
     * tree.
     * 
     * @param view
     * @param id
     * @param treeNodeId
     */
    @Override
    public void handleItemClick(final View view, final Object id, final int treeNodeId) {
        // Only the tree node id reaches the listener; the view and id arguments are not used.
        mTreeViewListener.onTreeViewSelected(treeNodeId);
    }
    
    public interface OnTreeViewListener{
    	public void onTreeItemChange(
    			final TextView descriptionView, final TextView mailSumView, 
    			final TreeNodeInfo<Long> treeNodeInfo);
    	public void onTreeViewSelected(final int treeNodeId); 	
    }
    
	@Override
	public long getItemId(int position) {
		return getTreeId(position);
	}

	
}
