/*
 * Builds three AlertDialogs for choosing bulletin recipients: a single-choice list of send types,
 * an expandable list of alias groups under their domains, and a flat list drawn as a department
 * tree. Each builder setter feeds one dialog: setGroupList feeds createGroupRecipientDialog and
 * setDepMaps feeds createDepRecipientDialog, so call it before the matching create method. The
 * department dialog keeps its visible rows in the builder's nodes list. The list adapter reads
 * that list, and the row and icon click handlers splice child rows into it or remove them. On OK,
 * the group and department dialogs call the handler's onStart once, then onHandler once for each
 * checked item.
 */
package com.welrevia.appmail.dialog;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevia.appmail.R;
import com.belrodor.api.shared.AliasGroup;
import com.belrodor.api.shared.Department;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;

public class BulletinRecipientDialog {

    public static class BulletinRecipientBuilder {

        private Context context;
        private String positiveButtonText;
        private String negativeButtonText;
        /**
         * ListView of the department dialog made most recently; its item listener and OK button
         * reach the adapter through this field.
         */
        private ListView lv;
        private ExpandableListView expandableLV;
        /**
         * Maps each domain to its departments keyed by department id; the iteration order of the
         * outer map sets the order of the domain rows.
         */
        private LinkedHashMap<String, LinkedHashMap<Integer, Department>> depMaps;
        /**
         * Visible department rows in display order; every descendant of a row follows it with a
         * greater level, and the collapse code relies on that. createDepRecipientDialog replaces
         * this list each time it runs.
         */
        private List<TreeNode> nodes;
        private List<AliasGroup> groupList;

        public BulletinRecipientBuilder(Context context) {
            this.context = context;
        }

        public BulletinRecipientBuilder setDepMaps(
                LinkedHashMap<String, LinkedHashMap<Integer, Department>> depMaps) {
            this.depMaps = depMaps;
            return this;
        }

        public BulletinRecipientBuilder setGroupList(List<AliasGroup> groupList) {
            this.groupList = groupList;
            return this;
        }

        /**
         * Picking an entry reports it and closes the dialog at once, so there is no OK button,
         * only Cancel.
         */
        public AlertDialog createSendTypeDialog(CharSequence typeText, final OnSelectedDateTimeHandler handler) {
            int which = 0;

            final String[] typeString = {
                    context.getResources().getString(R.string.bulletin_send_all),
                    context.getResources().getString(R.string.bulletin_send_domain),
                    context.getResources().getString(R.string.bulletin_send_department),
                    context.getResources().getString(R.string.bulletin_send_group)
            };

            // Preselects the entry whose text equals typeText; if none matches (including null),
            // entry 0 stays selected. For example, passing the department string gives which = 2.
            for (int i = 0; i < typeString.length; i++) {
                if (TextUtils.equals(typeString[i], typeText)) {
                    which = i;
                    break;
                }
            }

            AlertDialog alertDialog = null;
            alertDialog = new AlertDialog.Builder(context)
                    .setSingleChoiceItems(typeString, which, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // The index follows typeString order: 0 all, 1 domain, 2 department, 3
                            // group.
                            handler.onSelectedDateTimeEvent(which, typeString[which]);
                            dialog.dismiss();
                        }
                    })
                    .create();

            alertDialog.setTitle(context.getResources().getString(R.string.bulletin_recipient));
            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            return alertDialog;
        }

        /**
         * groupNames holds the addresses already chosen; those rows start checked, and null counts
         * as an empty list.
         */
        public AlertDialog createGroupRecipientDialog(List<String> groupNames, final OnSelectedGroupHandler handler) {

            if (groupNames == null) {
                groupNames = new ArrayList<String>();
            }
            final List<String> checkGroupList = groupNames;

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.bulletin_send_group);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View appendView = inflater.inflate(R.layout.activity_write_mail_append_bulletin_group, null);

            final BaseExpandableBulletinListAdapter adapter = new BaseExpandableBulletinListAdapter();
            final List<String> domainList = adapter.getDomainList();
            final HashMap<String, List<LevelTwoNode>> groupMap = adapter.getGroupMap();

            // Groups are bucketed by domain, and domains are added in the order first seen, which
            // becomes the group-row order; each AliasGroup becomes one child row titled with its
            // address, so a repeated address gives repeated rows.
            if (groupList != null && groupList.size() > 0) {
                for (AliasGroup ag : groupList) {
                    if (groupMap.containsKey(ag.getDomain())) {
                        LevelTwoNode ltn = new LevelTwoNode(ag.getAddress(), checkGroupList.contains(ag.getAddress()));
                        groupMap.get(ag.getDomain()).add(ltn);
                    } else {
                        LevelTwoNode ltn = new LevelTwoNode(ag.getAddress(), checkGroupList.contains(ag.getAddress()));
                        domainList.add(ag.getDomain());
                        List<LevelTwoNode> tmpList = new ArrayList<LevelTwoNode>();
                        tmpList.add(ltn);
                        groupMap.put(ag.getDomain(), tmpList);
                    }
                }
            }

            expandableLV = (ExpandableListView) appendView.findViewById(R.id.write_mail_append_expendableLV);
            // Tapping a child is the only way to toggle it, because the row checkbox is made
            // non-clickable; notifyDataSetChanged then redraws the checkbox from bSelected.
            expandableLV.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

                public boolean onChildClick(ExpandableListView parent, View v,
                                            int groupPosition, int childPosition, long id) {
                    LevelTwoNode ltn = adapter.getChild(groupPosition, childPosition);
                    ltn.bSelected = !ltn.bSelected;
                    adapter.notifyDataSetChanged();
                    return false;
                }
            });
            expandableLV.setAdapter(adapter);

            // Only rows still checked are reported, so a preselected group that the user unchecked
            // is not sent. The domains are walked in HashMap key order, which may differ from the
            // order shown.
            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler != null) {
                                handler.onStart();

                                HashMap<String, List<LevelTwoNode>> groupMap = adapter.getGroupMap();
                                for (String key : groupMap.keySet()) {
                                    List<LevelTwoNode> tmpLTNList = groupMap.get(key);
                                    for (LevelTwoNode ltn : tmpLTNList) {
                                        if (ltn.bSelected) {
                                            handler.onHandler(ltn.title);
                                        }
                                    }
                                }
                            }

                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setView(appendView);

            return alertDialog;
        }

        /**
         * checkDepList holds department ids to show as already selected. One non-publishable
         * level-0 row is built per domain, and it is marked as having children when that domain's
         * department map is not empty.
         */
        public AlertDialog createDepRecipientDialog(ArrayList<Integer> checkDepList, final OnSelectedDepHandler handler) {
            nodes = new ArrayList<TreeNode>();

            // existed department preview
            final HashMap<String, String> depExistedMap = new HashMap<String, String>();
            // Holds the departments of all domains, filled only when there is something to
            // preselect, so the names of preselected ids can be looked up; if two domains share an
            // id, the later domain's Department wins.
            final HashMap<Integer, Department> depMap = new HashMap<Integer, Department>();

            if (depMaps != null && depMaps.size() > 0) {
                for (String domain : depMaps.keySet()) {
                    TreeNode n = new TreeNode();
                    nodes.add(n);
                    n.id = domain;
                    n.title = domain;
                    n.domain = domain;
                    n.level = 0;
                    n.bHasParent = false;
                    n.bHasChild = (depMaps.get(domain).size() > 0) ? true : false;

                    if (checkDepList != null && checkDepList.size() > 0) {
                        depMap.putAll(depMaps.get(domain));
                    }

                    n.bCanPublish = false;
                }

                // Ids not found in any domain are dropped. The keys are strings because TreeNode
                // ids and the selection map use string ids.
                if (checkDepList != null && checkDepList.size() > 0) {
                    for (int depId : checkDepList) {
                        if (depMap.containsKey(depId)) {
                            depExistedMap.put(String.valueOf(depId), depMap.get(depId).getName());
                        }
                    }
                }
            }

            AlertDialog alertDialog = new AlertDialog.Builder(context).create();
            alertDialog.setTitle(R.string.bulletin_send_department);

            LayoutInflater inflater = (LayoutInflater) context
                    .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View appendView = inflater.inflate(R.layout.activity_write_mail_append_bulletin_dep, null);

            // The preselected map becomes the adapter's live selection map, so those departments
            // are checked when their rows appear and are reported on OK even if never expanded.
            final BulletinDepListAdapter adapter = new BulletinDepListAdapter(depExistedMap);

            lv = (ListView) appendView.findViewById(R.id.write_mail_append_lv);
            lv.setAdapter(adapter);
            // A row click selects a publishable node; otherwise it expands or collapses a node
            // with children. A publishable node that has children can therefore only be expanded
            // through its icon (see getView).
            lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    TreeNode n = ((BulletinDepListAdapter) lv.getAdapter()).getItem(position);
                    HashMap<String, String> selectedMap = ((BulletinDepListAdapter) lv.getAdapter()).getSelectedMap();

                    if (n.bCanPublish) {
                        if (n.bSelected) {
                            // de-selected item
                            n.bSelected = false;

                            if (selectedMap.containsKey(n.id)) {
                                selectedMap.remove(n.id);
                            }
                        } else {
                            // selected item
                            selectedMap.put(n.id, n.title);

                            n.bSelected = true;
                        }

                    } else if (n.bHasChild) {
                        HashSet<String> expendedSet = ((BulletinDepListAdapter) lv.getAdapter()).getExpendedSet();

                        if (n.bExpanded) {
                            n.bExpanded = false;
                            expendedSet.remove(n.id);

                            // drop all following nodes that are deeper than the collapsed one
                            int i = position + 1;
                            boolean loop = true;
                            // i never advances, because each remove shifts the next row into slot
                            // i; the loop stops at the first row at the same or a shallower level.
                            // For example, collapsing a level-1 row at position 3, with rows 4 and
                            // 5 at levels 2 and 3 and row 6 at level 1, removes rows 4 and 5.
                            while (loop && i < nodes.size()) {
                                TreeNode rm = nodes.get(i);
                                if (rm.level > n.level) {
                                    nodes.remove(i);
                                } else {
                                    loop = false;
                                }
                            }
                        } else {
                            n.bExpanded = true;
                            // expendedSet remembers expanded ids, so re-expanding a parent
                            // rebuilds its descendants that were left open as open.
                            expendedSet.add(n.id);

                            // A level-0 row's id is the domain name, not a department id, so
                            // top-level mode is used to pick the departments without a parent;
                            // deeper rows look up their own child list by numeric id.
                            if (n.level == 0) {
                                nodes.addAll(position + 1, getChildTreeNode(
                                        true,
                                        n.id,
                                        depMaps.get(n.domain),
                                        0,
                                        expendedSet,
                                        selectedMap));
                            } else {
                                nodes.addAll(position + 1, getChildTreeNode(
                                        false,
                                        n.id,
                                        depMaps.get(n.domain),
                                        n.level,
                                        expendedSet,
                                        selectedMap));
                            }
                        }
                    }

                    ((BulletinDepListAdapter) lv.getAdapter()).notifyDataSetChanged();
                }
            });

            alertDialog.setButton(DialogInterface.BUTTON_POSITIVE, context.getText(R.string.btn_ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            if (handler != null) {
                                handler.onStart();

                                // Each key is turned back into an int; a key that fails to parse
                                // is skipped silently. Order follows the HashMap, not the tree.
                                HashMap<String, String> selectedMap = ((BulletinDepListAdapter) lv.getAdapter()).getSelectedMap();
                                for (String key : selectedMap.keySet()) {
                                    try {
                                        int depId = Integer.valueOf(key).intValue();
                                        handler.onHandler(depId, selectedMap.get(key));
                                    } catch (Exception e) {

                                    }
                                }
                            }

                            dialog.dismiss();
                        }
                    });

            alertDialog.setButton(DialogInterface.BUTTON_NEGATIVE, context.getText(R.string.btn_cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
            alertDialog.setView(appendView);

            return alertDialog;
        }

        /**
         * Returns the child rows of rootId in display order, recursing into any child whose id is
         * in expendedSet so an open subtree comes back open. level is the parent's level and each
         * child gets level + 1: expanding a domain (0) yields level-1 departments, and expanding
         * one of those yields level-2 rows.
         */
        private ArrayList<TreeNode> getChildTreeNode(
                boolean topLevel,
                String rootId,
                LinkedHashMap<Integer, Department> depTree,
                int level,
                HashSet<String> expendedSet,
                HashMap<String, String> selectedMap) {

            ArrayList<TreeNode> retList = new ArrayList<TreeNode>();

            if (topLevel) {
                for (Integer depId : depTree.keySet()) {
                    // The int is boxed back to Integer for the lookup, so it finds the same key.
                    Department d = depTree.get(depId.intValue());
                    // departments without a parent sit directly below the domain node
                    if (d.getParentId() == 0) {
                        boolean hasChild = false;
                        if (d.getChildDepartmentId() != null &&
                                d.getChildDepartmentId().size() > 0) {
                            hasChild = true;
                        }

                        TreeNode n = new TreeNode();
                        n.id = String.valueOf(d.getId());
                        n.parent = rootId;
                        n.title = d.getName();
                        n.bHasParent = true;
                        n.bHasChild = hasChild;
                        n.level = level + 1;
                        n.domain = d.getDomain();
                        n.bCanPublish = d.isCanPublish();
                        // Checks are restored from selectedMap, so selections survive a collapse
                        // and re-expand.
                        n.bSelected = selectedMap.containsKey(n.id) ? true : false;
                        retList.add(n);

                        if (hasChild && expendedSet.contains(n.id)) {
                            n.bExpanded = true;
                            retList.addAll(
                                    getChildTreeNode(
                                            false,
                                            n.id,
                                            depTree,
                                            n.level,
                                            expendedSet,
                                            selectedMap));
                        }
                    }
                }
            } else {
                // rootId must be a numeric id present in this domain's map; this branch is only
                // reached for nodes marked bHasChild, whose child list was checked to be non-null
                // and non-empty.
                Department rootNode = depTree.get(Integer.valueOf(rootId).intValue());

                for (Integer depId : rootNode.getChildDepartmentId()) {
                    Department d = depTree.get(depId.intValue());

                    boolean hasChild = false;
                    if (d.getChildDepartmentId() != null &&
                            d.getChildDepartmentId().size() > 0) {
                        hasChild = true;
                    }

                    TreeNode n = new TreeNode();
                    n.id = String.valueOf(d.getId());
                    n.parent = String.valueOf(rootNode.getId());
                    n.title = d.getName();
                    n.bHasParent = true;
                    n.bHasChild = hasChild;
                    n.domain = d.getDomain();
                    n.level = level + 1;
                    n.bCanPublish = d.isCanPublish();
                    n.bSelected = selectedMap.containsKey(n.id) ? true : false;
                    retList.add(n);

                    if (hasChild && expendedSet.contains(n.id)) {
                        n.bExpanded = true;
                        retList.addAll(
                                getChildTreeNode(
                                        false,
                                        n.id,
                                        depTree,
                                        n.level,
                                        expendedSet,
                                        selectedMap));
                    }
                }
            }

            return retList;
        }

        /**
         * Caches the views of one row in the group dialog; group rows and child rows share it.
         */
        private class ViewHolder {
            private TextView groupTV;
            private CheckBox chkSelect;
        }

        private class TreeViewHolder {
            private ImageView icon;
            private TextView depTV;
            private CheckBox chkSelect;
        }

        /**
         * One row of the department list. id is the department id as a string, or the domain name
         * on level-0 rows. level is 0 for domains, 1 for departments without a parent, and one
         * more for each step down.
         */
        private class TreeNode {
            private String id;
            private String domain;
            private String parent;
            private String title;
            private boolean bHasParent;
            private boolean bHasChild;
            private boolean bCanPublish;
            private boolean bSelected;
            private boolean bExpanded;
            private int level;
        }

        /**
         * A child row of the group dialog: the alias address and whether it is checked.
         */
        private class LevelTwoNode {
            private String title;
            private boolean bSelected;

            public LevelTwoNode() {

            }

            public LevelTwoNode(String title, boolean selected) {
                this.title = title;
                this.bSelected = selected;
            }
        }

        /**
         * Group rows come from domainList and child rows from groupMap, keyed by the same domain
         * strings; createGroupRecipientDialog fills both through the getters before setting the
         * adapter.
         */
        private class BaseExpandableBulletinListAdapter extends BaseExpandableListAdapter implements View.OnTouchListener {

            private List<String> domainList = new ArrayList<String>();
            private HashMap<String, List<LevelTwoNode>> groupMap = new HashMap<String, List<LevelTwoNode>>();

            public List<String> getDomainList() {
                return domainList;
            }

            public HashMap<String, List<LevelTwoNode>> getGroupMap() {
                return groupMap;
            }

            @Override
            public LevelTwoNode getChild(int groupPosition, int childPosition) {
                // Resolves the domain at groupPosition, then takes the child at childPosition from
                // that domain's list.
                return groupMap.get(getGroup(groupPosition)).get(childPosition);
            }

            @Override
            public long getChildId(int groupPosition, int childPosition) {
                return childPosition;
            }

            @Override
            public View getChildView(int groupPosition, int childPosition,
                                     boolean isLastChild, View convertView, ViewGroup parent) {
                ViewHolder vh = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_write_mail_append_bulletin_group_item, null);
                    vh = new ViewHolder();
                    vh.groupTV = (TextView) convertView.findViewById(R.id.write_mail_append_bulletin_group_name);
                    vh.chkSelect = (CheckBox) convertView.findViewById(R.id.write_mail_append_bulletin_checkBox);
                    convertView.setTag(vh);
                } else {
                    vh = (ViewHolder) convertView.getTag();
                }

                vh.groupTV.setText(getChild(groupPosition, childPosition).title);
                // The checkbox only shows state; making it non-clickable lets taps reach
                // onChildClick.
                vh.chkSelect.setClickable(false);
                vh.chkSelect.setChecked(getChild(groupPosition, childPosition).bSelected);
                vh.chkSelect.setVisibility(View.VISIBLE);
                return convertView;
            }

            @Override
            public int getChildrenCount(int groupPosition) {
                return groupMap.get(getGroup(groupPosition)).size();
            }

            @Override
            public String getGroup(int groupPosition) {
                return domainList.get(groupPosition);
            }

            @Override
            public int getGroupCount() {
                return domainList.size();
            }

            @Override
            public long getGroupId(int groupPosition) {
                return groupPosition;
            }

            @Override
            public View getGroupView(int groupPosition, boolean isExpanded,
                                     View convertView, ViewGroup parent) {
                ViewHolder vh = null;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context).inflate(R.layout.activity_write_mail_append_bulletin_group_item, null);
                    vh = new ViewHolder();
                    vh.groupTV = (TextView) convertView.findViewById(R.id.write_mail_append_bulletin_group_name);
                    vh.chkSelect = (CheckBox) convertView.findViewById(R.id.write_mail_append_bulletin_checkBox);
                    convertView.setTag(vh);
                } else {
                    vh = (ViewHolder) convertView.getTag();
                }

                vh.groupTV.setText(getGroup(groupPosition));
                // Domain rows reuse the child layout but hide the checkbox, since a whole domain
                // cannot be selected here.
                vh.chkSelect.setVisibility(View.GONE);
                return convertView;
            }

            @Override
            public boolean hasStableIds() {
                return false;
            }

            @Override
            public boolean isChildSelectable(int groupPosition, int childPosition) {
                return true;
            }

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        }

        /**
         * Draws the builder's nodes list. It owns the selection map (department id to name) and
         * the set of expanded ids, which both the row listener and the icon listener change.
         */
        private class BulletinDepListAdapter extends BaseAdapter {

            private HashMap<String, String> selectedMap;
            private HashSet<String> expendedSet = new HashSet<String>();

            public BulletinDepListAdapter() {
                selectedMap = new HashMap<String, String>();
            }

            /**
             * The given map is kept as the selection map itself; null falls back to an empty map.
             */
            public BulletinDepListAdapter(HashMap<String, String> selectedMap) {
                this.selectedMap = selectedMap;
                if (this.selectedMap == null) {
                    this.selectedMap = new HashMap<String, String>();
                }
            }

            public HashMap<String, String> getSelectedMap() {
                return selectedMap;
            }

            public HashSet<String> getExpendedSet() {
                return expendedSet;
            }

            @Override
            public int getCount() {
                return nodes.size();
            }

            @Override
            public TreeNode getItem(int position) {
                return nodes.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            @Override
            public View getView(final int position, View convertView, ViewGroup parent) {
                TreeViewHolder vh;
                if (convertView == null) {
                    convertView = LayoutInflater.from(context)
                            .inflate(R.layout.activity_write_mail_append_bulletin_dep_item, null);
                    vh = new TreeViewHolder();
                    vh.icon = (ImageView) convertView.findViewById(R.id.write_mail_append_bulletin_dep_node);
                    vh.depTV = (TextView) convertView.findViewById(R.id.write_mail_append_bulletin_dep_name);
                    vh.chkSelect = (CheckBox) convertView.findViewById(R.id.write_mail_append_bulletin_dep_checkBox);
                    convertView.setTag(vh);
                } else {
                    vh = (TreeViewHolder) convertView.getTag();
                }

                // Indents the icon by 25 px per level plus one: a level-0 row gets 25 and a
                // level-2 row gets 75.
                vh.icon.setPadding(25 * (getItem(position).level + 1), vh.icon.getPaddingTop(), 0, vh.icon.getPaddingBottom());
                vh.icon.setImageResource((getItem(position).bExpanded) ? R.drawable.expand : R.drawable.collapse);
                // INVISIBLE rather than GONE keeps the icon's space, so the titles of leaf rows
                // line up with those of their siblings.
                vh.icon.setVisibility((getItem(position).bHasChild) ? View.VISIBLE : View.INVISIBLE);
                vh.depTV.setText(getItem(position).title);
                // Only publishable departments show a checkbox; domain rows are never publishable,
                // so theirs is hidden.
                vh.chkSelect.setVisibility((getItem(position).bCanPublish) ? View.VISIBLE : View.GONE);
                vh.chkSelect.setChecked(getItem(position).bSelected);
                vh.chkSelect.setClickable(false);
                // The listener is set again on every bind, so the captured position matches the
                // row now shown. A node with children expands or collapses; a leaf toggles its
                // selection only if it is publishable.
                vh.icon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        TreeNode n = getItem(position);

                        if (n.bHasChild) {
                            if (n.bExpanded) {
                                n.bExpanded = false;
                                expendedSet.remove(n.id);

                                // drop all following nodes that are deeper than the collapsed one
                                int i = position + 1;
                                boolean loop = true;
                                while (loop && i < nodes.size()) {
                                    TreeNode rm = nodes.get(i);
                                    if (rm.level > n.level) {
                                        nodes.remove(i);
                                    } else {
                                        loop = false;
                                    }
                                }
                            } else {
                                n.bExpanded = true;
                                expendedSet.add(n.id);

                                if (n.level == 0) {
                                    nodes.addAll(position + 1, getChildTreeNode(
                                            true,
                                            n.id,
                                            depMaps.get(n.domain),
                                            0,
                                            expendedSet,
                                            selectedMap));
                                } else {
                                    nodes.addAll(position + 1, getChildTreeNode(
                                            false,
                                            n.id,
                                            depMaps.get(n.domain),
                                            n.level,
                                            expendedSet,
                                            selectedMap));
                                }
                            }
                        } else {
                            if (n.bCanPublish) {
                                if (n.bSelected) {
                                    // de-selected item
                                    n.bSelected = false;

                                    if (selectedMap.containsKey(n.id)) {
                                        selectedMap.remove(n.id);
                                    }
                                } else {
                                    selectedMap.put(n.id, n.title);

                                    n.bSelected = true;
                                }
                            }
                        }

                        // Redraws all rows, because expanding or collapsing shifts every row below
                        // this one.
                        notifyDataSetChanged();
                    }
                });
                return convertView;
            }
        }
    }

    /**
     * Reports the chosen send type by its index in the type list and its display text.
     */
    public interface OnSelectedDateTimeHandler {
        void onSelectedDateTimeEvent(int typeIndex, String typeText);
    }

    /**
     * onStart comes once before the onHandler calls for the checked departments, each with its id
     * and name.
     */
    public interface OnSelectedDepHandler {
        void onStart();

        void onHandler(int selectedId, String depName);
    }

    /**
     * onStart comes once before one onHandler call per checked group address.
     */
    public interface OnSelectedGroupHandler {
        void onStart();

        void onHandler(String selectedGroup);
    }
}
