/*
 * Shows the stored recent login records in a list, lets the user pick one, delete one or delete
 * several, and hands a picked record back to the caller as the activity result. The adapter reads
 * the records from RecentLoginPref on every call, so removals made through RecentLoginPref appear
 * on the next notifyDataSetChanged. A touch listener tracks horizontal swipes on a row and sets
 * shared flags (selectedItemIndex, itemSwitch, disableClickOnce). getView reads those flags to
 * reveal a per-row delete button, and the click listener reads them to skip the click that follows
 * a swipe. The edit menu item starts a contextual action mode in which rows show checkboxes and
 * the adapter counts selections.
 */
package com.welrevia.appmail.activity;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.util.SparseBooleanArray;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.TextView;

import com.welrevia.appmail.R;
import com.welrevia.appmail.RecentLoginInfo;
import com.welrevia.appmail.RecentLoginPref;

/**
 * @brief 最近登入紀錄畫面
 */
public class RecentLogin extends Activity
{
    /// Tag for this class
    private static final String TAG = RecentLogin.class.getSimpleName();
    /// 用來指定選取最近登入紀錄資訊傳遞時，Bundle物件的Key值
	public static final String RECENT_LOGIN = "recent";
	/// RecentLoginAdapter物件
	private RecentLoginAdapter recentLoginAdapter;
	/// 最近登入記錄的顯示列表
	private ListView view_recentRecord;
	/// 紀錄被選取到的項目位置
	private int selectedItemIndex;
	/// 是否移動過最近登入紀錄條目
	private boolean itemSwitch;
	/// 在點選條目移動後，抑制在 **ACTION_UP** 時，原本 onItemClick 事件的正常動作
	private boolean disableClickOnce;
	/// 在 AutoSave 狀態有被變更時，決定是否需要更新到 PREFERENCE 中
	private boolean needUpdate;
	/// Contextual Action Mode物件
	private ActionMode actionMode;
	/// Contextual Action Mode 的 Callback 物件
	private ActionMode.Callback actionMode_callback;
	/// 決定是否顯示Checkbox圖示
	private boolean showCheckbox;
	
	/**
	 * Sets up the Up arrow and clears the edit and pending-save flags. It then builds the list
	 * before attaching listeners, because setListeners uses the view_recentRecord that initView
	 * creates.
	 */
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		ActionBar actBar = getActionBar();
		actBar.setDisplayHomeAsUpEnabled(true);
		actBar.setTitle(R.string.recent_login_action_bar_title);

		needUpdate = false;
		showCheckbox = false;

		Log.d(TAG, "onCreate");

		setContentView(R.layout.activity_app_recent_login);
		initView();
		setListeners();
	}

	protected void onDestroy()
	{
		Log.i(TAG, "onDestroy");

		super.onDestroy();
	}

	protected void onPause()
	{
		super.onPause();

		// The auto-save choice made through the menu is written out only here, and only when it
		// was toggled at least once on this screen.
		if (needUpdate)
		{
			RecentLoginPref.updateAutoSaveRecord(this);
		}
	}

	/**
	* @brief 初始化View與物件
	*/
	private void initView()
	{
		recentLoginAdapter = new RecentLoginAdapter();
		view_recentRecord = (ListView) this.findViewById(R.id.recentRecord);
		view_recentRecord.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
		view_recentRecord.setAdapter(recentLoginAdapter);
	}

	/**
	* @brief 設定事件監聽處理
	*/
	private void setListeners()
	{
		// For Select Item Click, Start Edit Click
		view_recentRecord.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id)
			{
				// In edit mode a tap flips the row's checked state, and the action mode title is
				// refreshed from the adapter's selection count.
				if (showCheckbox)
				{
					recentLoginAdapter.setPositionClicked(position, !recentLoginAdapter.isPositionClicked(position));
					recentLoginAdapter.notifyDataSetChanged();
					setActionModeTitle(actionMode);
				}
				else
				{
					// 條目被左右滑動過時，ACTION_UP 後仍會執行到這一段，需略過一次點選
					if (disableClickOnce)
					{
						disableClickOnce = false;
						return;
					}

					// The chosen record is returned serialized under RECENT_LOGIN with RESULT_OK,
					// and the screen closes.
					Intent intent = new Intent();
					Bundle bundle = new Bundle();
					bundle.putSerializable(RECENT_LOGIN,
							(RecentLoginInfo) recentLoginAdapter.getItem(position));
					intent.putExtras(bundle);
					setResult(RESULT_OK, intent);
					Log.d(TAG, "finish");
					finish();
				}
			}
		});

		// For Left, Right translate
		view_recentRecord.setOnTouchListener(new View.OnTouchListener()
		{
			// Gesture state kept between events: the last anchor point, and whether the finger has
			// left the row it went down on.
			float old_x, new_x;
			float old_y, new_y;
			boolean outsideClick;

			public boolean onTouch(View view, MotionEvent event)
			{
				switch (event.getAction())
				{
					case MotionEvent.ACTION_DOWN:
					if (!showCheckbox)
					{
						outsideClick = false;
						disableClickOnce = false;
						old_x = event.getX();
						old_y = event.getY();

						// pointToPosition gives ListView.INVALID_POSITION when no row is under the
						// finger; then no row in getView matches and no delete button appears.
						selectedItemIndex = ((ListView) view).pointToPosition((int) old_x, (int) old_y);
					}
					break;

					case MotionEvent.ACTION_MOVE:
					if (!showCheckbox && !outsideClick)
					{
						new_x = event.getX();
						new_y = event.getY();

						// Once the finger leaves its starting row, tracking stops for the rest of
						// the gesture and the click suppression is dropped.
						if (selectedItemIndex != ((ListView) view).pointToPosition((int) new_x, (int) new_y))
						{
							outsideClick = true;
							disableClickOnce = false;
							Log.d(TAG, "selectedItemIndex:" + selectedItemIndex + ";old_x:" + old_x + ";new_x:" + new_x);

							break;
						}

						// A move of more than 20 pixels left of the anchor counts as a swipe that
						// shows the delete button, and the anchor moves to the current point.
						// Example: down at x=100, move to x=75 gives 25 > 20, so itemSwitch
						// becomes true and old_x becomes 75.
						if ((old_x - new_x) > 20)
						{
							old_x = new_x;
							old_y = new_y;
							itemSwitch = true;
							disableClickOnce = true;
							recentLoginAdapter.notifyDataSetChanged();
						}
						else if ((new_x - old_x) > 20)
						{
							// A move of more than 20 pixels to the right counts as a swipe that
							// hides the delete button again.
							old_x = new_x;
							old_y = new_y;
							itemSwitch = false;
							disableClickOnce = true;
							recentLoginAdapter.notifyDataSetChanged();
						}
					}
					break;

					case MotionEvent.ACTION_UP:
						// Clears the swipe flags but leaves disableClickOnce set, so the item
						// click delivered after this ACTION_UP is still skipped.
						outsideClick = false;
						itemSwitch = false;
						break;

					default:
					break;
				}
				// Returning false leaves the event unconsumed, so the ListView still scrolls and
				// fires its item click.
				return false;
			}
		});
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		super.onCreateOptionsMenu(menu);

		MenuInflater inflater = getMenuInflater();
		// After inflating, the auto-save item is checked when saving is on, and its title offers
		// the opposite action, matching what onOptionsItemSelected sets on each toggle.
		inflater.inflate(R.menu.activity_recent_login, menu);

		// 依據設定初始化時，需要依據AutoSave的設定來標記選項及設定文字
		menu
				.findItem(R.id.menu_recent_auto_save).setChecked(
						RecentLoginPref.isAutoSaveRecord(this))
				.setTitle(
						RecentLoginPref.isAutoSaveRecord(this) ?
								R.string.menu_auto_save_disable :
								R.string.menu_auto_save);

		return true;
	}

	/**
	* @brief 取得 Contextual Action Mode Call Back 物件
	* @return ActionMode.Callback 物件
	*/
	private ActionMode.Callback getActionModeCallback()
	{
		// Built once and reused for every edit session started from onOptionsItemSelected.
		if (null == actionMode_callback)
		{
			actionMode_callback = new ActionMode.Callback()
			{

				public void onDestroyActionMode(ActionMode mode)
				{
					// Leaving the action mode hides the checkboxes on redraw and clears
					// actionMode, so setActionModeTitle stops updating it.
					showCheckbox = false;
					recentLoginAdapter.notifyDataSetChanged();
					actionMode = null;
				}

				public boolean onCreateActionMode(ActionMode mode, Menu menu)
				{
					MenuInflater inflater = getMenuInflater();
					inflater.inflate(R.menu.activity_recent_login_selected, menu);
					setActionModeTitle(mode);
					return true;
				}

				public boolean onActionItemClicked(ActionMode mode, MenuItem item)
				{
					switch (item.getItemId())
					{
						// Delete select items
						case R.id.menu_recent_delete:
						deleteSelect();
						setActionModeTitle(mode);
						break;

						// Deselect all items
						case R.id.menu_recent_deselectAll:
						deselectAll();
						setActionModeTitle(mode);
						break;

						// Select all item
						case R.id.menu_recent_selectAll:
						selectAll();
						setActionModeTitle(mode);
						break;
					}
					return false;
				}

				public boolean onPrepareActionMode(ActionMode mode, Menu menu)
				{
					return false;
				}
			};
		}

		return actionMode_callback;
	}

	/**
	* @brief 設定 Contextual Action Bar 的標題文字
	* @param mode - ActionMode 物件
	*/
	private void setActionModeTitle(ActionMode mode)
	{
		if (mode != null)
		{
			// With nothing checked the title is cleared; otherwise it shows the count, for example
			// 3 for three checked rows.
			mode.setTitle(recentLoginAdapter.getCheckedCount() == 0 ? null : getString(R.string.multiSelectedRecentRecord, recentLoginAdapter.getCheckedCount()));
		}
	}

	/**
	* @brief 取消選取所有項目
	*/
	private void deselectAll()
	{
		for (int i=0; i<recentLoginAdapter.getCount(); i++)
		{
			recentLoginAdapter.setPositionClicked(i, false);
		}
		recentLoginAdapter.notifyDataSetChanged();
	}

	/**
	* @brief 選取所有項目
	*/
	private void selectAll()
	{
		for (int i=0; i<recentLoginAdapter.getCount(); i++)
		{
			recentLoginAdapter.setPositionClicked(i, true);
		}
		recentLoginAdapter.notifyDataSetChanged();
	}

	/**
	* @brief 刪除所有被選到的項目
	*/
	private void deleteSelect()
	{
		// Walks from the last position down, so removing a record never shifts positions still to
		// be checked. With rows 0..4 and rows 1 and 3 checked, 3 goes first and position 1 still
		// names the same record.
		for (int i=recentLoginAdapter.getCount()-1; i>=0; i--)
		{
			if (recentLoginAdapter.isPositionClicked(i))
			{
				recentLoginAdapter.removeItem(i);
			}
		}
		recentLoginAdapter.notifyDataSetChanged();
	}

	/**
	* @brief ActionBar Menu 點選選項處理
	* @param item - 被選到的MenuItem物件
	* @return boolean 是否進行點選處理
	*/
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		switch (item.getItemId()) {
			case android.R.id.home:
			finish();
			return true;

			case R.id.menu_recent_edit:
			showCheckbox = true;
			// Resets the selection before the action mode starts, because onCreateActionMode sets
			// the title from the count.
			recentLoginAdapter.onClickEdit();
			actionMode = view_recentRecord.startActionMode(getActionModeCallback());
			recentLoginAdapter.notifyDataSetChanged();
			return true;

			case R.id.menu_recent_auto_save:
			if (item.isChecked())
			{
				RecentLoginPref.setAutoSaveRecord(false);
				item.setChecked(false).setTitle(R.string.menu_auto_save);
			}
			else
			{
				RecentLoginPref.setAutoSaveRecord(true);
				item.setChecked(true).setTitle(R.string.menu_auto_save_disable);
			}
			// Marks the toggle so onPause calls updateAutoSaveRecord.
			needUpdate = true;
			return true;

			default:
			return super.onOptionsItemSelected(item);
		}
	}

	/**
	* @brief 最近登入紀錄ListView的Adapter處理物件
	*/
	private class RecentLoginAdapter extends BaseAdapter
	{
		/// 用來紀錄marked狀態
		private SparseBooleanArray checkedItemPositions;
		/// 被選取記錄的個數
		private int selectCount;

		/**
		* @brief Constructor
		*/
		public RecentLoginAdapter()
		{
			// Initial MarkedItem list
			checkedItemPositions = new SparseBooleanArray();
		}

		/**
		* @brief  當按下Edit後要進行的初始化事項
		*/
		public void onClickEdit()
		{
			// Each edit session starts with a zero count and one unchecked entry per record, keyed
			// 0 to getCount()-1, so map indexes match list positions.
			selectCount = 0;
			checkedItemPositions.clear();

			for (int i=0; i<getCount(); i++)
			{
				checkedItemPositions.put(i, false);
			}
		}

		/**
		* @brief  該位置是否有被選到
		* @param position - 列表上的位置資訊
		* @return true - 有作記錄, false - 無作記錄
		*/
		public boolean isPositionClicked(int position)
		{
			// Looks up by index rather than key, so it relies on the map having one entry per row,
			// as built by onClickEdit and trimmed by removeItem.
			return checkedItemPositions.valueAt(position);
		}

		/**
		* @brief 設定列表上被選取位置的是否被選取狀態
		* @param position - 列表上的位置資訊
		* @param clicked - 是否標記
		*/
		public void setPositionClicked(int position, boolean clicked)
		{
			// Acts only when the stored state differs from the requested one, so repeated calls
			// never skew the count. Selecting all 3 rows twice leaves selectCount at 3.
			if (checkedItemPositions.valueAt(position) ^ clicked == true)
			{
				selectCount += clicked ? 1:-1;

				checkedItemPositions.put(checkedItemPositions.keyAt(position), clicked);
			}
		}

		/**
		* @brief  被選取記錄的個數
		* @return int - 被選取記錄的個數
		*/
		public int getCheckedCount()
		{
			return selectCount;
		}

		public int getCount()
		{
			// Positions are indexes into the record array from RecentLoginPref, which is fetched
			// again on each call.
			return RecentLoginPref.getRecentLoginSparseArray(RecentLogin.this).size();
		}

		public Object getItem(int position)
		{
			return RecentLoginPref.getRecentLoginSparseArray(RecentLogin.this).valueAt(position);
		}

		public long getItemId(int position)
		{
			// The record's own getId, which removeItem passes to RecentLoginPref to delete it.
			return RecentLoginPref.getRecentLoginSparseArray(RecentLogin.this).valueAt(position).getId();
		}

		/**
		* @brief 依據位置刪除項目
		*/
		public void removeItem(int position)
		{
			if (showCheckbox)
			{
				// In edit mode the row's selection entry is dropped too, keeping map indexes
				// aligned with the shrinking record list.
				checkedItemPositions.delete(checkedItemPositions.keyAt(position));
				selectCount--;
			}

			RecentLoginPref.removeRecentLoginInfo(RecentLogin.this, (int)getItemId(position));
		}

		/*
		* RecentLogin中要使用到的Item物件
		* <br>Layout: activity_app_recent_login_record.xml
		*/
		public View getView(int position, View view, ViewGroup viewGroup)
		{
			ViewHolder holder ;
			// New rows are inflated once and given a delete listener; recycled rows reuse the
			// holder stored as the view's tag.
			if (view == null)
			{
				view = LayoutInflater.from(RecentLogin.this).inflate(R.layout.activity_app_recent_login_record, null);
				holder = new ViewHolder();
				holder.view_Address = (TextView) view.findViewById(R.id.recentAddress);
				holder.view_UserName = (TextView) view.findViewById(R.id.recentUsername);
				holder.button_Delete = (Button) view.findViewById(R.id.recentDelete);
				holder.checkBox_waitDel = (CheckBox) view.findViewById(R.id.recentCheckBox);
				final ViewHolder clickHolder = holder;
				holder.button_Delete.setOnClickListener(new View.OnClickListener()
				{
				    public void onClick(View v)
				    {
				    	// Reads holder.position at click time, and getView updates it on each
				    	// bind, so a recycled row deletes the record it currently shows.
				    	RecentLoginAdapter.this.removeItem(clickHolder.position);
				    	RecentLoginAdapter.this.notifyDataSetChanged();
				    }
				});

				view.setTag(holder);
			}
			else
			{
				holder = (ViewHolder) view.getTag();
			}

			RecentLoginInfo temp = (RecentLoginInfo) getItem(position);
			holder.position = position;
			holder.view_Address.setText(temp.getHost() + ":" + temp.getPort());
			holder.view_UserName.setText(temp.getEmail());
			holder.checkBox_waitDel.setVisibility(showCheckbox ? View.VISIBLE : View.GONE);
			if (showCheckbox)
			{
				holder.checkBox_waitDel.setChecked(checkedItemPositions.valueAt(position));
			}
			// Only the row the gesture started on animates its delete button, sliding it in on a
			// left swipe and out on a right swipe. The visibility checks keep each redraw from
			// replaying the animation.
			if (position == selectedItemIndex)
			{
				if (!itemSwitch && holder.button_Delete.getVisibility() == View.VISIBLE)
				{
					holder.button_Delete.setVisibility(View.GONE);
					holder.button_Delete.startAnimation(AnimationUtils.loadAnimation(RecentLogin.this, R.anim.out_to_right));
				}
				else if (itemSwitch && holder.button_Delete.getVisibility() == View.GONE)
				{
					holder.button_Delete.setVisibility(View.VISIBLE);
					holder.button_Delete.startAnimation(AnimationUtils.loadAnimation(RecentLogin.this, R.anim.in_from_right));
				}
			}
			else if (holder.button_Delete.getVisibility() == View.VISIBLE)
			{
				// Any other row still showing a delete button hides it without animation, so at
				// most one row offers deletion.
				holder.button_Delete.setVisibility(View.GONE);
			}
			return view;
		}

		/**
		* @brief ListView Item中要使用到的物件
		*/
		private class ViewHolder
		{
			/// 目前項目所在的位置資訊
			private int position;
			/// 電子郵件地址(HOST:PORT)
			private TextView view_Address;
			/// 電子郵件信箱
			private TextView view_UserName;
			/// 刪除按鈕
			private Button button_Delete;
			/// 勾選處理Checkbox
			private CheckBox checkBox_waitDel;
        }
	}
}
