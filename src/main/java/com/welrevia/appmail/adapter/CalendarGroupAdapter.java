/*
 * Flattens two lists of calendar groups, personal and shared, into one list view with a header row
 * before each section and an empty-placeholder row when a section has no groups. The constructor
 * stores the lists and listeners and calls init. init maps each row position to a ShowType holding
 * the row kind and an index into its source list. getCount returns the number of mapped rows.
 * getView looks up the position and inflates the matching layout, filling group rows with name,
 * owner, colour, checkbox state and default marker.
 */
package com.welrevia.appmail.adapter;

import android.app.Activity;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.welrevia.appmail.CalendarGroup;
import com.welrevia.appmail.R;
import com.welrevia.appmail.utl.Config;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CalendarGroupAdapter  extends BaseAdapter {
	private enum Type {
		PersonlHeader,
		PersonalList,
		SharedHeader,
		SharedList,
		Empty
	}
	
	/**
	 * listIndex is set only for PersonalList and SharedList rows; header and Empty rows leave it
	 * at 0.
	 */
	private class ShowType {
		public int listIndex;
		public Type type;
	}
	
	public class ViewHolder {
		public CalendarGroup group;
		private TextView name;
		private TextView owner;
		private TextView defaults;
		private View groupImg;
		private CheckBox checkbox;
	}
	
	private Config mConfig;
	private Activity mActivity;
	private int total = 0;
	private List<CalendarGroup> mPersonalGroupList;
	private List<CalendarGroup> mSharedGroupList;
	private boolean showPersonalEmpty = false;
	private boolean showSharedEmpty = false;
	/**
	 * Keys run from 0 to total - 1, one per row, and getView reads row kinds from here.
	 */
	private Map<Integer, ShowType> map = new HashMap<Integer, ShowType>();
	private CompoundButton.OnCheckedChangeListener onCheckedChangeListener = null;
	private View.OnClickListener onClickListener;
    private LayoutInflater inflater;
	
	public CalendarGroupAdapter(Config config, Activity activity, List<CalendarGroup> personalGroupList, List<CalendarGroup> sharedGroupList, CompoundButton.OnCheckedChangeListener onCheckedChangeListener, View.OnClickListener onClickListener ) {
		mConfig = config;
		mActivity = activity;
		mPersonalGroupList = personalGroupList;
		mSharedGroupList = sharedGroupList;
		this.onCheckedChangeListener = onCheckedChangeListener;
		this.onClickListener = onClickListener;
		inflater = LayoutInflater.from(mActivity.getApplicationContext());
		
		init();
	}
	
	/**
	 * Example: two personal groups and a null shared list give 0 PersonlHeader, 1 PersonalList(0),
	 * 2 PersonalList(1), 3 SharedHeader, 4 Empty, so total is 5.
	 */
	public void init(){
		int count = 0;
		if(mPersonalGroupList==null || mPersonalGroupList.size() == 0 ){
			showPersonalEmpty = true;
		}
		if(mSharedGroupList==null || mSharedGroupList.size() == 0 ){
			showSharedEmpty = true;
		}
		
		// add personal header
		ShowType s = new ShowType();
		s.type = Type.PersonlHeader;
		map.put(count++, s);
		 
		if(showPersonalEmpty){
			s = new ShowType();
			s.type = Type.Empty;
			map.put(count++, s);
		}else{
			for(int i=0;i<mPersonalGroupList.size();i++){
				s = new ShowType();
				s.listIndex = i;
				s.type = Type.PersonalList;
				map.put(count++, s);
			}
		}
		
		// add shared header
		s = new ShowType();
		s.type = Type.SharedHeader;
		map.put(count++, s); 
		if(showSharedEmpty){
			s = new ShowType();
			s.type = Type.Empty;
			map.put(count++, s);
		}else{
			for(int i=0;i<mSharedGroupList.size();i++){
				s = new ShowType();
				s.listIndex = i;
				s.type = Type.SharedList;
				map.put(count++, s);
			}
		}
		
		total = count;
	};
	
	@Override
	public int getCount() {
		return total;
	}

	@Override
	public Object getItem(int position) {

		// No item object is returned; a row's group is reached through its ViewHolder tag or the
		// checkbox tag instead.
		return null;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {

		// A new view is inflated on every call and convertView is never reused, so no state
		// carries over from an earlier row.
		ShowType s = map.get(position);
		View v = null;
		
		if(s.type == Type.PersonlHeader){
			Resources res = mConfig.context.getResources();
			v = inflater.inflate(R.layout.calendar_group_header, null);
			TextView tv = (TextView) v.findViewById(R.id.groupHeader);
			tv.setText(res.getString(R.string.personalGroup));
		}else if(s.type == Type.SharedHeader){
			Resources res = mConfig.context.getResources();
			v = inflater.inflate(R.layout.calendar_group_header, null);
			TextView tv = (TextView) v.findViewById(R.id.groupHeader);
			tv.setText(res.getString(R.string.sharedGroup));
		} else if (s.type == Type.Empty) {
			v = inflater.inflate(R.layout.calendar_group_empty, null);
		} else {

			v = inflater.inflate(R.layout.calendar_group_list, null);
			
			ViewHolder holder = new ViewHolder();
			v.setTag(holder);
			
			holder.name = (TextView) v.findViewById(R.id.calendar_group_list_name);
			holder.owner = (TextView) v.findViewById(R.id.calendar_group_list_owner);
			holder.defaults = (TextView) v.findViewById(R.id.calendar_group_list_default);
			holder.groupImg = v.findViewById(R.id.calendar_group_list_img);
			holder.checkbox = (CheckBox) v.findViewById(R.id.calendar_group_list_checkbox);
			// The checkbox is shown only when a change listener was given; otherwise it keeps the
			// visibility set in the layout.
			if (onCheckedChangeListener != null){
				holder.checkbox.setVisibility(View.VISIBLE);
				holder.checkbox.setOnCheckedChangeListener(onCheckedChangeListener);
			}
					
			CalendarGroup calendarGroup = null;
			if(s.type ==  Type.PersonalList ){
				calendarGroup = mPersonalGroupList.get(s.listIndex);
			}else{
				calendarGroup =  mSharedGroupList.get(s.listIndex);
			}
			
			holder.group = calendarGroup;
			holder.name.setText(calendarGroup.getGroupName());
			holder.owner.setText(calendarGroup.getOwner());
			holder.groupImg.setBackgroundColor(calendarGroup.getColor());
			holder.checkbox.setChecked(calendarGroup.isShow());
			// Tagging the checkbox with its group lets a change listener read the toggled group
			// from the button it receives.
			holder.checkbox.setTag(calendarGroup);
			// The default marker is only ever made visible; because each row view is new, it never
			// has to be hidden again.
			if(calendarGroup.isDefaultCalendar()){
				holder.defaults.setVisibility(View.VISIBLE);
			}
			
			if(onClickListener!=null){
				v.setOnClickListener(onClickListener);
			}
		}
		
		return v;
	}
}
