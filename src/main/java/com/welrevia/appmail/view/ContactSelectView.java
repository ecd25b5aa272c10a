/*
 * Shows a searchable contact list with sticky first-letter headers and checkboxes, and collects
 * the checked contacts into addedSet. setContactList supplies the full list; search narrows the
 * displayed list without changing which contacts are checked. doSelectAll switches every row bound
 * afterwards to checked or unchecked. getRecipientSet returns the collected set.
 */
package com.welrevia.appmail.view;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevia.appmail.ChipsItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.Config;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import java.util.ArrayList;
import java.util.HashSet;

public class ContactSelectView {

    /**
     * One row's views. isChecked mirrors whether the row's contact is in addedSet.
     */
    class ViewHolder {
        TextView name;
        TextView email;
        CheckBox checkbox;
        boolean isChecked;
        ChipsItem contact;
    }

    class HeaderViewHolder {
        TextView text;
    }

    public class ContactAdapter extends BaseAdapter implements
            StickyListHeadersAdapter {

        private LayoutInflater inflater;

        public ContactAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            if( contactList == null )
                return 0;
            return contactList.size();
        }

        @Override
        public Object getItem(int position) {
            if( contactList == null )
                return null;
            return contactList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.contact_select_row,
                        parent, false);
                holder.name = (TextView) convertView.findViewById(R.id.name);
                holder.email = (TextView) convertView.findViewById(R.id.email);

                holder.checkbox = (CheckBox) convertView
                        .findViewById(R.id.contact_group_checkbox);
                holder.checkbox
                        .setOnClickListener(onClickListener);
                holder.checkbox.setClickable(true);

                convertView.setOnClickListener(onClickListener);
                convertView.setClickable(true);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            ChipsItem contact = contactList.get(position);
            holder.name.setText(contact.getName());
            holder.email.setText(contact.getMail());

            // Rows are recycled, so the check state is restored from addedSet on every bind
            // instead of being carried over from the old row.
            holder.isChecked = addedSet.contains(contact);
            holder.checkbox.setChecked(holder.isChecked);

            // A pending select-all or deselect-all applies on every bind and adds or removes the
            // whole filtered list, not just this row. It stays in effect until doSelectAll is
            // called again.
            if (selectAll == SECELTALL) {
                holder.isChecked = true;
                holder.checkbox.setChecked(holder.isChecked);
                addedSet.addAll(contactList);
            } else if (selectAll == DESECELTALL) {
                holder.isChecked = false;
                holder.checkbox.setChecked(holder.isChecked);
                addedSet.removeAll(contactList);
            }

            holder.contact = contact;
            // Both the checkbox and the row carry the same holder, so the shared click listener
            // can toggle the row from either one.
            holder.checkbox.setTag(holder);

            return convertView;
        }

        @Override
        public View getHeaderView(int position, View convertView,
                ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null || convertView.getTag() == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.contact_select_header,
                        parent, false);
                holder.text = (TextView) convertView
                        .findViewById(R.id.text1);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            // set header text as first char in name
            if(!"".equals(contactList.get(position).getName())){
            String headerText = "" + contactList.get(position)
                    .getName().toUpperCase().subSequence(0, 1).charAt(0);
            holder.text.setText(headerText);
            } else {
                holder.text.setText("");
            }
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // the first character of the name is the header ID, since headers
            // are based upon it
        	if( contactList == null )
        		return 0;
        	// The id is the uppercased first character's code, so names starting with "a" and "A"
        	// share id 65. Empty names share id 0.
        	if("".equals(contactList.get(position).getName() ))
        		return 0;
            return contactList.get(position).getName()
                    .toUpperCase().subSequence(0, 1).charAt(0);
        }

    }

	/**
	 * The unfiltered list kept for search; contactList holds the current filtered view of it.
	 */
	private ArrayList<ChipsItem> oriContactList;
	private ArrayList<ChipsItem> contactList;
	private StickyListHeadersListView listView;
	private ContactAdapter adapter;

	private Activity mActivity;
	private HashSet<ChipsItem> addedSet = new HashSet<ChipsItem>();
	/**
	 * 0 means neither select-all nor deselect-all is pending.
	 */
	private int selectAll = 0;
	
	public static final int SECELTALL = 1;
	public static final int DESECELTALL = 2;

	public ContactSelectView(Activity activity, Config mConfig, View mainView) {
		mActivity = activity;
		listView = (StickyListHeadersListView)mainView.findViewById(R.id.select_list);

		adapter = new ContactAdapter(mActivity);
		listView.setAdapter(adapter);
		// Checked state is tracked in addedSet, not by the ListView.
		listView.setChoiceMode(ListView.CHOICE_MODE_NONE);
	}

	/**
	 * Matching is a case-sensitive substring test on address or name; a null or empty constraint
	 * keeps every contact. Returns the number shown, or 0 without changing anything before
	 * setContactList is called.
	 */
	public int search(CharSequence constraint) {
		if(oriContactList == null)
			return 0;
		ArrayList<ChipsItem> newContacts = new ArrayList<ChipsItem>();
		for (ChipsItem contact : oriContactList) {
			if (constraint == null || "".equals(constraint)
					|| contact.getMail().contains(constraint)
					|| contact.getName().contains(constraint))
				newContacts.add(contact);
		}
		this.contactList = newContacts;
		adapter.notifyDataSetChanged();
		return this.contactList.size();
	}

	/**
	 * Both fields point to the same list. The adapter is not refreshed here, so the caller should
	 * call notifyDataSetChanged.
	 */
	public void setContactList(ArrayList<ChipsItem> contactList) {
		this.oriContactList = contactList;
		this.contactList = contactList;
	}

	public void notifyDataSetChanged(){
	    adapter.notifyDataSetChanged();
	}
	
	/**
	 * Toggles using the holder's remembered state and keeps the checkbox and addedSet in step.
	 */
	private View.OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			ViewHolder holder = (ViewHolder) v.getTag();
			if (!holder.isChecked) {
				addedSet.add(holder.contact);
				holder.checkbox.setChecked(true);
				holder.isChecked = true;
			} else {
				addedSet.remove(holder.contact);
				holder.checkbox.setChecked(false);
				holder.isChecked = false;
			}

		}
	};
	
	/**
	 * Returns the live set, so later clicks keep changing what the caller holds.
	 */
	public HashSet<ChipsItem> getRecipientSet() {
		return this.addedSet;
	}
	
	public void doSelectAll(int action){
		selectAll = action;
		adapter.notifyDataSetChanged();
	}
}
