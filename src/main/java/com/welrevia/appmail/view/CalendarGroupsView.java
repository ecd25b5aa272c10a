/*
 * Shows the account's calendar groups in a list and lets the user toggle each group's visibility
 * and pick its color, saving both changes to the database. initList splits the stored groups into
 * personal and shared lists and hands them to CalendarGroupAdapter. A checkbox change saves the
 * show flag. A group click opens a color dialog whose rows and buttons share the selected index
 * nPosition. After either change is saved, the calendar view is refreshed through
 * CalendarController.
 */
package com.welrevia.appmail.view;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.CompoundButton;
import android.widget.CompoundButton.OnCheckedChangeListener;
import android.widget.ListView;

import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.Color;
import com.welrevia.appmail.R;
import com.welrevia.appmail.adapter.CalendarGroupAdapter;
import com.welrevia.appmail.controller.CalendarController;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CalendarUtils;
import com.welrevia.appmail.utl.Config;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

public class CalendarGroupsView {
	final String TAG = "CalendarGroupsView";
	private Activity mActivity;
	private Config mConfig;
	private View mView;
	private CalendarController mController;
	private ListView groupList;
	private List<Color> mColorList;
	private List<CalendarGroup> mPersonalGroupList = new ArrayList<CalendarGroup>();
	private List<CalendarGroup> mSharedGroupList = new ArrayList<CalendarGroup>();
	
	private CalendarGroupAdapter groupAdapter;
	private ColorListAdapter colorlAdapter;
	/**
	 * Account row id passed in by the caller; when it is 0 the color dialog's OK button saves
	 * nothing.
	 */
	private long lMailId;
	/**
	 * Index into mColorList of the color checked in the open dialog. It is set when the dialog
	 * opens and on each row tap, and read by the OK button.
	 */
	private int nPosition;
	
	public CalendarGroupsView(Activity context, View view, long lMailId) {
		mActivity = context;
		mConfig = new Config(context);
		mView = view;
		this.lMailId = lMailId;
		
		// Must run before the adapter is built: the adapter gets these same list objects, and
		// later reloads refill them in place rather than replacing them.
		initList();
		
		groupList = (ListView) mView.findViewById(R.id.calendarGroups);
		groupAdapter = new CalendarGroupAdapter(mConfig, mActivity, mPersonalGroupList, mSharedGroupList, onCheckedChangeListener, onClickListener);
		groupList.setAdapter(groupAdapter);
		
		mController = CalendarController.getInstance(mActivity);
	}

	private void initList() {
		mPersonalGroupList.clear();
		mSharedGroupList.clear();
		mColorList = CalendarUtils.getColorList(mActivity.getResources());
		
		// A null map leaves both lists empty. Groups keep the map's iteration order.
		Map<Long, CalendarGroup> calGroups = CalendarUtils.getDbCalGroups(mActivity, lMailId, mConfig.getEmail());
		if (calGroups == null) { return; }
		
		Iterator<Entry<Long, CalendarGroup>> iterator = calGroups.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Long, CalendarGroup> entry = iterator.next();
			CalendarGroup calendarGroup = entry.getValue();
			// A group is personal only when its owner equals the configured email; any other
			// owner, including null, makes it shared.
			if (mConfig.getEmail().equals(calendarGroup.getOwner())) {
				mPersonalGroupList.add(calendarGroup);
			} else {
				mSharedGroupList.add(calendarGroup);
			}
		}
	}
	
	/**
	 * Lists the palette for the color dialog. Exactly one row is checked: the one whose index
	 * equals nPosition.
	 */
	private class ColorListAdapter extends BaseAdapter {

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ColorHolder holder;
			if (convertView == null) {
				convertView = LayoutInflater.from(mActivity.getApplicationContext())
						.inflate(R.layout.calendar_color_list, null);
				holder = new ColorHolder();
				convertView.setTag(holder);
			} else {
				holder = (ColorHolder) convertView.getTag();
			}
			
			Color color = mColorList.get(position);
			
			holder.name = (CheckedTextView) convertView.findViewById(R.id.calendar_color_list_name);
			holder.name.setText(color.name);
			
			if (nPosition == position) {
				holder.name.setChecked(true);
			} else {
				holder.name.setChecked(false);
			}
			
			holder.img = convertView.findViewById(R.id.calendar_color_list_img);
			// The stored color is a hex string parsed through Long so that 8-digit values with the
			// top bit set fit; for example "FF3366CC" becomes 4281624268, which the int cast turns
			// into the ARGB int -13408564.
			holder.img.setBackgroundColor((int) Long.parseLong(color.color, 16));
			
			holder.position = position;
			
			// Row taps are handled here instead of by the dialog's item listener, so that tapping
			// only moves the check mark and the dialog stays open.
			convertView.setOnClickListener(onColorClickListener);
			
			return convertView;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public Object getItem(int position) {
			if (mColorList.size() > 0) {
				return mColorList.get(position);
			} else {
				return null;
			}
		}

		@Override
		public int getCount() {
			return mColorList.size();
		}

	}
	
	private class ColorHolder {
		private View img;
		private CheckedTextView name;
		private int position;
	}

	/**
	 * Opens the color dialog for the tapped group, whose view tag is a
	 * CalendarGroupAdapter.ViewHolder.
	 */
	private OnClickListener onClickListener = new View.OnClickListener() {
		public void onClick(View v) {
			final Resources resources = mActivity.getResources();
			AlertDialog.Builder builder = new AlertDialog.Builder(mActivity);
			final CalendarGroupAdapter.ViewHolder holder = (CalendarGroupAdapter.ViewHolder) v.getTag();
			if( holder == null ) return;
			
			final CalendarGroup group = holder.group;
			// Preselects the group's current color, or the first palette entry if no palette color
			// matches.
			nPosition = getColorPosition(group.getColor());
			
			builder.setTitle(resources.getString(R.string.selectColor))
			.setCancelable(true)
			.setNegativeButton(resources.getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			})
			.setPositiveButton(resources.getString(R.string.btn_ok), new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					Color color = mColorList.get(nPosition);
					
					if (lMailId != 0) {
						try {
							// The local group, lists and calendar are updated only when the
							// database reports at least one changed row. The database is closed in
							// finally whether or not the update succeeds.
							int nCnt = BaseApp.getInstance(mActivity).updateGroupColor(lMailId, group.getGroupId(), color.color);
							if (nCnt > 0) {
								group.setColor((int) Long.parseLong(color.color, 16));
								initList();
								groupAdapter.notifyDataSetChanged();
								mController.refreshCurrentView(mConfig, false);
							}
						} catch (Exception e) {
							Log.w(CalendarGroupsView.class.getSimpleName(), "ERROR", e);
						} finally {
							BaseApp.closeDb();
						}
					}
				}
			});
			
			// Kept in a field so onColorClickListener can redraw the rows of the dialog that is
			// currently open.
			colorlAdapter = new ColorListAdapter();
			
			builder.setAdapter(colorlAdapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int position) {
				}
	        });
			
			AlertDialog dialog = builder.create();
	        dialog.show();
	        
		}
	};
	
	/**
	 * Moves the check mark to the tapped palette row. Nothing is saved until OK is pressed.
	 */
	private OnClickListener onColorClickListener = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			ColorHolder colorHolder = (ColorHolder) v.getTag();
			nPosition = colorHolder.position;
			colorlAdapter.notifyDataSetChanged();
		}
	};
	
	/**
	 * Saves a group's visibility. The group comes from the checkbox tag, and the account id is
	 * looked up again by the configured email rather than taken from the field.
	 */
	private OnCheckedChangeListener onCheckedChangeListener = new OnCheckedChangeListener() {
		
		@Override
		public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
			CalendarGroup calendarGroup = (CalendarGroup) buttonView.getTag();

			if( calendarGroup == null ) return;
			
			SQLiteAccount db = BaseApp.getInstance(mActivity);
			long lMailId = db.getMailId(mConfig.getEmail());
			if(lMailId==0) return;
			//==儲存CalendarGroup進DB
			long nRet = db.updateGroupShow(lMailId, calendarGroup.getGroupId(), isChecked);
			
			// The in-memory flag and the calendar change only if the database row was updated.
			if( nRet > 0 ){
				calendarGroup.setShow(isChecked);
				mController.refreshCurrentView(mConfig, false);
			}
		}
	};
	
	/**
	 * Converts each palette entry the same way the saved color is converted and returns the first
	 * index that matches, or 0 when none does.
	 */
	private int getColorPosition(int color) {
		int position = 0;
		for (int i = 0; i < mColorList.size(); i++) {
			if ( (int) Long.parseLong(mColorList.get(i).color, 16) == color) {
				position = i;
				break;
			}
		}
		return position;
	}
	
}
