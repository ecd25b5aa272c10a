/*
 * Edits a bulletin in an Android activity and hands it back to the calling activity as a result.
 * onCreate reads publish info, a permission level, an optional bulletin and an append flag from
 * the intent extras, and a bulletin saved in instance state takes precedence over the intent's.
 * initView then fills the form and initListener wires the controls. The listeners change shared
 * state: the recipient type index currentRecipientItem, the three selection lists and the
 * begin/end dates. appendBulletin and savedBulletinInState read that state to build a Bulletin,
 * and appendBulletin validates it and returns either the bulletin or a delete request with
 * RESULT_OK.
 */
package com.welrevia.appmail.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevia.appmail.R;
import com.welrevia.appmail.dialog.BulletinRecipientDialog;
import com.welrevia.appmail.layout.AutomaticWrapLayout;
import com.welrevia.appmail.layout.DateTimePickerLayout;
import com.welrevia.appmail.utl.Utility;
import com.belrodor.api.shared.AliasGroup;
import com.belrodor.api.shared.Department;
import com.belrodor.api.shared.bulletin.Bulletin;
import com.belrodor.api.shared.servlet.GetBulletinPublishInfoResponseObject;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class WriteMailAppendBulletin extends Activity {

	
	private static final String TAG = "WriteMailAppendBulletin";
	
	private static final String DOMAIN = "domain";
	private static final String GROUP = "group";
	private static final String DEP = "dep";
	private static final String DEP_INT = "dep_int";
	private static final String CURRENT = "current";
	
	private CheckBox chk_important;
	private CheckBox chk_showOnWebmailLoginPage;

	private LinearLayout ll_period;
	private TextView tv_immediate;
	private TextView tv_period;
	private TextView tv_beginTime;
	private TextView tv_endTime;
	private TextView tv_sendTpye;
	private ImageView iv_selectDate;
	private ImageView iv_addRecipient;
	private EditText et_content;
	
	private AutomaticWrapLayout awl_domain;
	private AutomaticWrapLayout awl_dep;
	private AutomaticWrapLayout awl_group;
	
	/**
	 * The first 14 characters of this pattern are the date plus the hour and colon. initView
	 * relies on that width when it rounds the default times down to the hour.
	 */
	private SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
	
	
	/**
	 * Publish info from the intent. Its departments, domains and groups seed depMap, domainList
	 * and groupList, which are the choices the recipient pickers offer.
	 */
	private GetBulletinPublishInfoResponseObject response;
	
	/**
	 * True when the bulletin runs between beginDate and endDate. False means immediate, and
	 * appendBulletin then leaves the start and end dates unset.
	 */
	private boolean isPeriod;
	private Date beginDate;
	private Date endDate; 
	/**
	 * Working copies edited inside the date dialog. beginDate and endDate change only when OK
	 * passes the order check, so cancelling discards these.
	 */
	private Date tmpBeginDate;
	private Date tmpEndDate;
	/**
	 * Inside the date dialog, true while the pickers show the begin time and false while they show
	 * the end time.
	 */
	private boolean isSelectedStart;

	private Toast toast;

	private List<String> domainList;
	/**
	 * Each selected list is kept in the same order as the chips in its wrap layout, because a
	 * chip's delete button removes the list entry at the chip's child index.
	 */
	private ArrayList<String> selectedDomainList;
	/**
	 * The inner map goes from department id to Department. Lookups by id scan every inner map
	 * regardless of the outer key.
	 */
	private LinkedHashMap<String, LinkedHashMap<Integer, Department>> depMap;
	private ArrayList<Integer> selectDepIntList;
	private List<AliasGroup> groupList;
	private ArrayList<String> selectedGroupList;
	
	/**
	 * Permission level from the intent, 0 if absent. 1 allows every recipient type and the
	 * login-page option. 2 restricts the bulletin to departments and hides that option. Other
	 * values leave the type fixed at send-to-all.
	 */
	private int canPublishBulletin;
	/**
	 * Recipient type index shared by the type dialog, the add-recipient button, appendBulletin and
	 * savedBulletinInState: 0 all, 1 domains, 2 departments, 3 groups.
	 */
	private int currentRecipientItem;
	
	/**
	 * Append mode, from the intent. It keeps the first menu item visible and selects the
	 * append/edit title instead of the add title.
	 */
	private boolean isUsingAppend = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate:" + (savedInstanceState == null));
		
		Bulletin b = null;
		// Extras supply the response, the permission level, the bulletin to edit and the append
		// flag. The three recipient sources are taken from the response here.
		if (getIntent() != null && getIntent().getExtras() != null) {

			Bundle bundle = getIntent().getExtras();
			response = (GetBulletinPublishInfoResponseObject) bundle
					.getSerializable(Utility.BULLETIN_INFO_KEY);
			canPublishBulletin = bundle.getInt(Utility.BULLETIN_PERMISSION_KEY, 0);
			b = (Bulletin) bundle.getSerializable(Utility.BULLETIN_KEY);
			isUsingAppend = bundle.getBoolean(Utility.BULLETIN_FOR_APPENDMAIL_KEY, false);
			
			depMap = response.getDeps();
			domainList = response.getDomain();
			groupList = response.getGroups();

		}

		// A bulletin saved by onSaveInstanceState replaces the one from the intent, so edits
		// survive recreation. The permission level and recipient sources still come from the
		// intent.
		if (savedInstanceState != null) {
			Bulletin saved = (Bulletin) savedInstanceState.getSerializable("bulletin");
			if (saved != null) {
				b = saved;
			}
		}
		
		// The layout must be set before initView, whose findViewById calls need it. initListener
		// comes after because it uses the fields initView assigns.
		setContentView(R.layout.activity_write_mail_append_bulletin);
		// Show the Up button in the action bar.
		getActionBar().setDisplayHomeAsUpEnabled(true);
		initView(b);
		initListener();
		
	}
	
	@Override
	protected void onDestroy() {
		Log.i(TAG, "onDestroy");
		super.onDestroy();
	}
	
	@Override
	protected void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		// The whole form is packed into one Bulletin, which onCreate feeds back through initView
		// on recreation.
		outState.putSerializable("bulletin", savedBulletinInState());
		super.onSaveInstanceState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.activity_append_bulletin, menu);
		// Hides the first item of the inflated menu unless in append mode.
		if (!isUsingAppend) {
			menu.getItem(0).setVisible(false);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// OK returns the bulletin and delete returns only the delete flag. Up just finishes,
		// leaving the default canceled result.
		case R.id.menu_bulletin_ok:
			appendBulletin(false);
			return true;
		case R.id.menu_bulletin_delete:
			appendBulletin(true);
			return true;
		case android.R.id.home:
			this.finish();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}

	private void initView(Bulletin b) {
		
		// Fresh selection lists on every call. The loops below and the pickers fill them through
		// addRecipient.
		selectedDomainList = new ArrayList<String>();
		selectedGroupList = new ArrayList<String>();
		selectDepIntList = new ArrayList<Integer>();

		// The title is "append" or "edit" depending on whether the intent passed a bulletin in
		// append mode (a saved state always holds one), and "add" otherwise.
		getActionBar().setTitle(isUsingAppend ? (getIntent().getSerializableExtra(Utility.BULLETIN_KEY) == null ? R.string.append_bulletin: R.string.edit_bulletin) : R.string.add_bulletin);

		chk_important = (CheckBox) findViewById(R.id.bulletin_chk_important);
		chk_showOnWebmailLoginPage = (CheckBox) findViewById(R.id.bulletin_chk_display_login_page);

		ll_period = (LinearLayout) findViewById(R.id.bulletin_ll_period);

		tv_immediate = (TextView) findViewById(R.id.bulletin_tv_immediate);
		tv_period = (TextView) findViewById(R.id.bulletin_tv_period);
		tv_beginTime = (TextView) findViewById(R.id.bulletin_tv_begin_time);
		tv_endTime = (TextView) findViewById(R.id.bulletin_tv_end_time);
		tv_sendTpye = (TextView) findViewById(R.id.buletin_tv_recipient_type);
		
		iv_selectDate = (ImageView) findViewById(R.id.bulletin_iv_select_date);
		iv_addRecipient = (ImageView) findViewById(R.id.bulletin_iv_recipient_select);
		
		awl_domain = (AutomaticWrapLayout) findViewById(R.id.buletin_aw_attach_domain_recipient);
		awl_dep = (AutomaticWrapLayout) findViewById(R.id.buletin_aw_attach_dep_recipient);
		awl_group = (AutomaticWrapLayout) findViewById(R.id.buletin_aw_attach_group_recipient);
		
		et_content = (EditText) findViewById(R.id.bulletin_et_content);
		
		// 2: may only publish to departments
		if (canPublishBulletin == 2) {
			// Department-only publishers start on the department type, with its picker visible and
			// no login-page option. A bulletin below can keep this type but cannot switch to
			// another.
			currentRecipientItem = 2;
			chk_showOnWebmailLoginPage.setVisibility(View.GONE);
			awl_dep.setVisibility(View.VISIBLE);
			iv_addRecipient.setVisibility(View.VISIBLE);
			tv_sendTpye.setText(R.string.bulletin_send_department);
		}
		
		if (b != null) {
			
			chk_important.setChecked(b.isImportant());
			// The login-page flag is restored only for level 1 users; anyone else starts
			// unchecked.
			chk_showOnWebmailLoginPage.setChecked(canPublishBulletin==1?   b.isDisplayOnLoginPage():false);
			
			if (b.getContent() != null && b.getContent().length() > 0) {
				et_content.setText(b.getContent());
			}
			
			// Only a bulletin with both dates reopens in period mode. The tabs get the same look
			// that the period tab's click handler sets.
			if (b.getStartDate() != null && b.getEndDate() != null) {

				isPeriod = true;

				tv_immediate.setEnabled(true);
				tv_immediate.setTextColor(getResources().getColor(R.color.gray_1));
				tv_immediate.setBackgroundResource(R.drawable.app_mail_bulletin_left_button_selector);

				tv_period.setTextColor(getResources().getColor(R.color.white));
				tv_period.setBackgroundResource(R.drawable.app_mail_bulletin_right_button_pressed_shape);

				ll_period.setVisibility(View.VISIBLE);

				tv_beginTime.setText(dateFormat.format(b.getStartDate()));
				tv_endTime.setText(dateFormat.format(b.getEndDate()));

				beginDate = b.getStartDate();
				endDate = b.getEndDate();
			} 
				
			// A stored send type is applied only if the level allows it: level 1 accepts any type,
			// level 2 only departments. && binds tighter than ||, so the level 2 test and the type
			// test form one clause.
			if (b.getSendType() != null 
					&& (canPublishBulletin == 1 || canPublishBulletin == 2 && b.getSendType() == Bulletin.SendType.SENDBYDEP)) {
				
				
				
					switch (b.getSendType()) {
					case SENDBYDOMAIN:
						
						currentRecipientItem = 1;
						tv_sendTpye.setText(R.string.bulletin_send_domain);
						awl_domain.setVisibility(View.VISIBLE);
						iv_addRecipient.setVisibility(View.VISIBLE);
						if (b.getDomains() != null) {
							for (String s : b.getDomains()) {
								addRecipient(awl_domain, selectedDomainList, s);
							}
						}
						break;
					case SENDBYDEP:
						currentRecipientItem = 2;
						
						tv_sendTpye.setText(R.string.bulletin_send_department);
						awl_dep.setVisibility(View.VISIBLE);
						iv_addRecipient.setVisibility(View.VISIBLE);
						if (b.getDepartments() != null) {
							// Flattens depMap into id to Department so each stored id is looked up
							// once. Ids with no matching department are dropped, and an id found
							// under two outer keys keeps the later Department.
							Map<Integer, Department> map = new HashMap<Integer, Department>();
							for (String s : depMap.keySet()) {
								map.putAll(depMap.get(s));
							}
							for (int i : b.getDepartments()) {
								if (map.containsKey(i)) {
									addRecipient(awl_dep, selectDepIntList, i, map.get(i).getName());
								}
							}
						}
						break;
					case SENDBYGROUP:
						
						currentRecipientItem = 3;
						
						tv_sendTpye.setText(R.string.bulletin_send_group);
						awl_group.setVisibility(View.VISIBLE);
						iv_addRecipient.setVisibility(View.VISIBLE);
						
						if (b.getGroupAccounts() != null) {
							for (String s : b.getGroupAccounts()) {
								addRecipient(awl_group, selectedGroupList, s);
							}
						}
						
						break;
					default:
						break;
					}
					
					
			} 
		} 
		
		
		// With no stored period, the default range runs from the current hour to the next. The
		// first 14 characters end with the hour and colon, and "00" replaces the minutes: at 09:47
		// the texts read 09:00 and 10:00, and at 23:47 the end moves to 00:00 of the next day.
		// Parsing the texts back makes beginDate and endDate match what is shown.
		// createSelectDateDialog needs beginDate to be set.
		if (beginDate == null) {
			long c = new Date().getTime();
			tv_beginTime.setText(dateFormat.format(c).subSequence(0, 14) + "00");
			tv_endTime.setText(dateFormat.format(c + 60 * 60 * 1000).subSequence(0, 14) + "00");
			try {
				beginDate = dateFormat.parse(tv_beginTime.getText().toString());
				endDate = dateFormat.parse(tv_endTime.getText().toString());
			} catch (Exception e) {
				Log.w(TAG, e.getMessage());
			}
		}
	}

	private void initListener() {

		tv_immediate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Ignored when already immediate. Switching keeps beginDate and endDate, so
				// returning to the period tab restores the last chosen range.
				if (!isPeriod) {
					return;
				}

				isPeriod = false;

				tv_period.setEnabled(true);

				tv_immediate.setTextColor(getResources().getColor(R.color.white));
				tv_immediate.setBackgroundResource(R.drawable.app_mail_bulletin_left_button_pressed_shape);

				tv_period.setTextColor(getResources().getColor(R.color.gray_1));
				tv_period.setBackgroundResource(R.drawable.app_mail_bulletin_right_button_selector);

				ll_period.setVisibility(View.GONE);

			}
		});

		// While one tab is held down, the other is disabled, and it is re-enabled on release or
		// cancel. Returning false passes the event on, so the click listener still fires.
		tv_immediate.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tv_period.setEnabled(false);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					tv_period.setEnabled(true);
					break;
				default:
					break;
				}
				return false;
			}
		});

		tv_period.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				if (isPeriod) {
					return;
				}

				isPeriod = true;

				tv_immediate.setEnabled(true);

				tv_immediate.setTextColor(getResources().getColor(R.color.gray_1));
				tv_immediate.setBackgroundResource(R.drawable.app_mail_bulletin_left_button_selector);

				tv_period.setTextColor(getResources().getColor(R.color.white));
				tv_period.setBackgroundResource(R.drawable.app_mail_bulletin_right_button_pressed_shape);

				ll_period.setVisibility(View.VISIBLE);
			}
		});

		tv_period.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
					tv_immediate.setEnabled(false);
					break;
				case MotionEvent.ACTION_UP:
				case MotionEvent.ACTION_CANCEL:
					tv_immediate.setEnabled(true);
					break;
				default:
					break;
				}
				return false;
			}
		});
		
		
		// 1: may publish to every recipient type
		if (canPublishBulletin == 1) {
		
			// Only level 1 users can change the recipient type; for others the type label has no
			// click handler.
			tv_sendTpye.setOnClickListener(new View.OnClickListener() {

				

				@Override
				public void onClick(View v) {
					new BulletinRecipientDialog.BulletinRecipientBuilder(WriteMailAppendBulletin.this).createSendTypeDialog(tv_sendTpye.getText(), new BulletinRecipientDialog.OnSelectedDateTimeHandler() {
		
						
						@Override
						public void onSelectedDateTimeEvent(int index, String value) {
							// Re-choosing the current type does nothing. Switching hides the other
							// types' chips but does not clear their lists; only the list for the
							// current type is used when saving.
							if (currentRecipientItem == index) {
								return;
							} 
								currentRecipientItem = index;
								tv_sendTpye.setText(value);
								// Index 0, send to all, needs no recipients. The picker button and
								// all chip layouts are hidden and the login-page option comes
								// back.
								if (currentRecipientItem == 0) {
								
									iv_addRecipient.setVisibility(View.GONE);
									awl_domain.setVisibility(View.GONE);
									awl_dep.setVisibility(View.GONE);
									awl_group.setVisibility(View.GONE);
									
									chk_showOnWebmailLoginPage.setVisibility(View.VISIBLE);
								} else {
									
									if (currentRecipientItem == 1) {
										awl_domain.setVisibility(View.VISIBLE);
										awl_dep.setVisibility(View.GONE);
										awl_group.setVisibility(View.GONE);
									} else if (currentRecipientItem == 2) {
										awl_domain.setVisibility(View.GONE);
										awl_dep.setVisibility(View.VISIBLE);
										awl_group.setVisibility(View.GONE);
									} else if (currentRecipientItem == 3) {
										awl_domain.setVisibility(View.GONE);
										awl_dep.setVisibility(View.GONE);
										awl_group.setVisibility(View.VISIBLE);
									}
									
									iv_addRecipient.setVisibility(View.VISIBLE);
									// Opens the picker for the new type at once, through the same
									// listener that a tap on the button runs.
									iv_addRecipient.callOnClick();
									
									chk_showOnWebmailLoginPage.setVisibility(View.GONE);
								}
							
						}
					}).show();
					
					
				}
	
			});
		
		
			
		}

		iv_selectDate.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				createSelectDateDialog();
			}
		});

		iv_addRecipient.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Opens the picker matching currentRecipientItem; index 0 has no picker.
				if (currentRecipientItem == 1) {

					// With no domains to choose from, no dialog opens.
					if (domainList == null || !(domainList.size() > 0)) {
						return;
					}

					// isCheckedArray starts from the current selection and tracks ticks while the
					// dialog is open. The selection is rebuilt from it only on OK, so cancel
					// leaves it untouched.
					final String[] domains = domainList.toArray(new String[domainList.size()]);
					final boolean[] isCheckedArray = new boolean[domainList.size()];
					for (int i = 0; i < domains.length; i++) {
						isCheckedArray[i] = selectedDomainList.contains(domains[i]);
					}

					Dialog mDialog;
					AlertDialog.Builder builder = new AlertDialog.Builder(
							WriteMailAppendBulletin.this)
							.setMultiChoiceItems(domains, isCheckedArray,
									new DialogInterface.OnMultiChoiceClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int which, boolean isChecked) {
											isCheckedArray[which] = isChecked;
										}
									});

					
					builder.setTitle(R.string.bulletin_send_domain);
					builder.setPositiveButton(getText(R.string.btn_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									// Rebuilds the list and the chips together in domain order,
									// keeping the index pairing that chip deletion relies on.
									selectedDomainList.clear();
									awl_domain.removeAllViews();

									for (int i = 0; i < isCheckedArray.length; i++) {
										if (isCheckedArray[i]) {
											addRecipient(awl_domain,
													selectedDomainList, domains[i]);
										}
									}

									dialog.dismiss();
								}
							});

					builder.setNegativeButton(getText(R.string.btn_cancel),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int id) {
									dialog.dismiss();
								}
							});

					mDialog = builder.create();
					mDialog.show();

				} else if (currentRecipientItem == 2) {

					BulletinRecipientDialog.BulletinRecipientBuilder builder = new BulletinRecipientDialog.BulletinRecipientBuilder(WriteMailAppendBulletin.this);
					builder.setDepMaps(depMap);
					// onStart empties the list and the chips together, and each onHandler call
					// appends one department id with its chip, so both stay in step.
					builder.createDepRecipientDialog(selectDepIntList, new BulletinRecipientDialog.OnSelectedDepHandler() {
						
						@Override
						public void onStart() {
							
							selectDepIntList.clear();
							awl_dep.removeAllViews();
						}
						
						@Override
						public void onHandler(int key, String value) {
							addRecipient(awl_dep, selectDepIntList, key, value);
						}
					}).show();

				} else if (currentRecipientItem == 3) {

					BulletinRecipientDialog.BulletinRecipientBuilder builder = new BulletinRecipientDialog.BulletinRecipientBuilder(WriteMailAppendBulletin.this);
					builder.setGroupList(groupList);
					// Same scheme as departments: onStart clears the group list and chips, and
					// each onHandler call adds one group account.
					builder.createGroupRecipientDialog(selectedGroupList, new BulletinRecipientDialog.OnSelectedGroupHandler() {
						
						@Override
						public void onHandler(String groupAccount) {
							addRecipient(awl_group, selectedGroupList, groupAccount);
						}
						
						@Override
						public void onStart() {
							selectedGroupList.clear();
							awl_group.removeAllViews();
						}
					}).show();

				}

			}

		});

	}

	/**
	 * Adds a chip showing value to awl and appends value to list in the same step, so the n-th
	 * chip always matches the n-th entry. The delete button removes the entry at the chip's
	 * current child index, not by value, which keeps duplicates apart: with chips a, b, a,
	 * deleting the third removes index 2 only.
	 */
	private void addRecipient(final AutomaticWrapLayout awl, final List<String> list, String value) {

		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.add_bulletin_recipient, null);
		((TextView) layout.findViewById(R.id.write_mail_add_bulletin_recipient_name)).setText(value);
		ImageView iv = (ImageView) layout.findViewById(R.id.write_mail_delete_bulletin_recipient);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				int index = awl.indexOfChild(layout);
				if (index != -1) {
					list.remove(index);
				}
				awl.removeView(layout);
			}
		});
		list.add(value);
		awl.addView(layout);

	}

	/**
	 * Integer variant for department ids, with value as the shown name. Here list.remove(index)
	 * resolves to the remove(int) overload, which removes by position and keeps the chip pairing.
	 */
	private void addRecipient(final AutomaticWrapLayout awl, final List<Integer> list, final int key, String value) {

		LayoutInflater inflater = (LayoutInflater) getBaseContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.add_bulletin_recipient, null);
		((TextView) layout.findViewById(R.id.write_mail_add_bulletin_recipient_name)).setText(value);
		ImageView iv = (ImageView) layout.findViewById(R.id.write_mail_delete_bulletin_recipient);
		iv.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				
				int index = awl.indexOfChild(layout);
				if (index != -1) {
					list.remove(index);
				}
				awl.removeView(layout);
			}
		});
		list.add(key);
		awl.addView(layout);

	}
	
	/**
	 * bDelete true asks the caller to delete. The result then holds only bulletin_del and no bulletin,
	 * and skips all validation. Both paths finish with RESULT_OK.
	 */
	private void appendBulletin(boolean bDelete) {
		
		Intent data = new Intent();
		
		Bundle bundle = new Bundle();
		
		
		// The flag is written on both paths, so the caller can always read it. The bulletin is
		// added only when not deleting.
		bundle.putBoolean(Utility.BULLETIN_DEL_KEY, bDelete);
		
		if (!bDelete) {

			// Empty content stops here without returning anything: the keyboard is hidden, a
			// message is shown and the activity stays open.
			if (et_content.getText() == null || et_content.getText().toString() == null || et_content.getText().toString().length() == 0) {
				clearSoftInputAndFocus();
				toastMessage(R.string.bulletin_content_can_not_empty);
				return;
			}
			
			Bulletin bulletin = new Bulletin();
			if (isUsingAppend) {
				bulletin.setAppendMail(true);
			} else {
				bulletin.setAppendMail(false);
			}
			
			// Each type sets its own recipients and forces the login-page flag off, except
			// send-to-all, where level 2 users still get false. A type whose list is empty aborts
			// with a message.
			switch (currentRecipientItem) {
			case 0:
				bulletin.setSendType(Bulletin.SendType.SENDALL);
				bulletin.setDisplayOnLoginPage(canPublishBulletin == 2? false:chk_showOnWebmailLoginPage.isChecked());
				break;
			case 1:
				bulletin.setSendType(Bulletin.SendType.SENDBYDOMAIN);
				bulletin.setDisplayOnLoginPage(false);
				
				if (selectedDomainList.size() == 0) {
				
					clearSoftInputAndFocus();
					toastMessage(R.string.bulletin_recipient_domain_can_not_empty);
					return;
				}
				
				bulletin.setDomains(selectedDomainList);
				break;
			case 2:
				bulletin.setSendType(Bulletin.SendType.SENDBYDEP);
				bulletin.setDisplayOnLoginPage(false);
				
				if (selectDepIntList.size() == 0) {
				
					clearSoftInputAndFocus();
					toastMessage(R.string.bulletin_recipient_dep_can_not_empty);
					return;
				}
				
				bulletin.setDepartments(selectDepIntList);
				
				// Builds the display text. Names A and B in domain x give "A( x ), B( x )",
				// because p is empty before the first entry and ", " after it. Ids with no
				// Department are skipped.
				StringBuilder s = new StringBuilder();
				
				String p = "";
				for (int i : selectDepIntList) {
					Department d = getDepartment(i);
					if (d != null) {
						@SuppressWarnings("unused")
						LinkedHashMap<Integer, Department> map = depMap.get(i);
						s.append(p).append(d.getName()).append("( ").append(d.getDomain()).append(" )");
						p = ", ";
					}
				}
				bulletin.setDepartmentsName(s.toString());
				break;
			case 3:
				bulletin.setSendType(Bulletin.SendType.SENDBYGROUP);
				bulletin.setDisplayOnLoginPage(false);
				
				if (selectedGroupList.size() == 0) {
					clearSoftInputAndFocus();
					toastMessage(R.string.bulletin_recipient_group_can_not_empty);
					return;
				}
				
				bulletin.setGroupAccounts(selectedGroupList);
				break;
			}
			// The publish time is the moment of confirmation. Dates are attached only in period
			// mode, so an immediate bulletin has no start or end.
			bulletin.setPublishDate(new Date());
			
			if (isPeriod) {
				bulletin.setStartDate(beginDate);
				bulletin.setEndDate(endDate);
			}
			
			bulletin.setContent(et_content.getText().toString());
			bulletin.setImportant(chk_important.isChecked());
			
			bundle.putSerializable(Utility.BULLETIN_KEY, bulletin);
			
		} 
		
		data.putExtras(bundle);
		this.setResult(Activity.RESULT_OK, data);
		this.finish();
	
	}

	/**
	 * Linear scan of every inner map that returns the first Department whose id equals key, or
	 * null. The Integer key is unboxed for ==, so values are compared.
	 */
	private Department getDepartment(int key) {
		for (Map.Entry<String, LinkedHashMap<Integer, Department>> lhMapEntry : depMap.entrySet()) {
			for (Map.Entry<Integer, Department> departmentEntry : lhMapEntry.getValue().entrySet()) {
				if (departmentEntry.getKey() == key) {
					return departmentEntry.getValue();
				}
			}
		}
		return null;
	}
	
	
	/**
	 * Snapshot of the form for onSaveInstanceState. Unlike appendBulletin, it skips all validation
	 * and always marks the bulletin as append mail. Domain and group lists are set only when
	 * non-empty, while the department list is set whenever it exists.
	 */
	private Bulletin savedBulletinInState() {
		
		Bulletin bulletin = new Bulletin();
		bulletin.setAppendMail(true);
		
		switch (currentRecipientItem) {
		case 0:
			bulletin.setSendType(Bulletin.SendType.SENDALL);
			break;
		case 1:
			bulletin.setSendType(Bulletin.SendType.SENDBYDOMAIN);
			if (selectedDomainList != null && selectedDomainList.size() > 0) {
				bulletin.setDomains(selectedDomainList);
			}
			break;
		case 2:
			bulletin.setSendType(Bulletin.SendType.SENDBYDEP);
			if (selectDepIntList != null && selectDepIntList.size() >= 0) {
				bulletin.setDepartments(selectDepIntList);
			}
			break;
		case 3:
			bulletin.setSendType(Bulletin.SendType.SENDBYGROUP);
			if (selectedGroupList != null && selectedGroupList.size() > 0) {
				bulletin.setGroupAccounts(selectedGroupList);
			}
			break;
		}
		bulletin.setPublishDate(new Date());
		
		if (isPeriod) {
			bulletin.setStartDate(beginDate);
			bulletin.setEndDate(endDate);
		}
		
		// Content falls back to an empty string when the field or its text is null.
		bulletin.setContent(et_content != null && et_content.getText() != null? et_content.getText().toString() : "");
		bulletin.setImportant(chk_important.isChecked());
		bulletin.setDisplayOnLoginPage(canPublishBulletin == 2? false:chk_showOnWebmailLoginPage.isChecked());
		
		return bulletin;
	}

	/**
	 * Cancels the previous toast so a new message replaces it instead of waiting behind it.
	 */
	private void toastMessage(int value) {
		if (toast != null) {
			toast.cancel();
		}
		toast = Toast.makeText(getApplicationContext(), value,
				Toast.LENGTH_SHORT);
		toast.show();
	}

	/**
	 * Opens a dialog whose one date picker and one time picker are shared by the begin and end
	 * values. The tabs swap which value the pickers show, parking the other in tmpBeginDate or
	 * tmpEndDate. OK commits only when begin is strictly before end.
	 */
	private void createSelectDateDialog() {

		final Dialog dialog = new Dialog(this);
		View rootView = LayoutInflater.from(this).inflate(R.layout.bulletin_select_date, null);
		final DateTimePickerLayout dtLayout = (DateTimePickerLayout) rootView.findViewById(R.id.bulletin_select_date_date_time_layout);
		final Calendar c = Calendar.getInstance();
		final TextView tv_form = (TextView) rootView.findViewById(R.id.bulletin_select_date_from);
		final TextView tv_to = (TextView) rootView.findViewById(R.id.bulletin_select_date_to);
		final TextView tv_ok = (TextView) rootView.findViewById(R.id.bulletin_select_date_ok);
		final TextView tv_cancel = (TextView) rootView.findViewById(R.id.bulletin_select_date_cancel);

		// Starts from the committed range on the begin tab. beginDate must be non-null here for
		// Calendar.setTime.
		tmpBeginDate = beginDate;
		tmpEndDate = endDate;
		isSelectedStart = true;

		c.setTime(tmpBeginDate);

		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

		dtLayout.getDatePicker().updateDate(c.get(Calendar.YEAR),
				c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
		
		dtLayout.getTimePicker().setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
		dtLayout.getTimePicker().setCurrentMinute(c.get(Calendar.MINUTE));

		tv_form.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// On the begin tab already, nothing happens. Otherwise the pickers hold the end
				// value, so it is saved into tmpEndDate before tmpBeginDate is loaded.
				if (isSelectedStart) {
					return;
				}

				isSelectedStart = true;

				c.set(dtLayout.getDatePicker().getYear(),
						dtLayout.getDatePicker().getMonth(),
						dtLayout.getDatePicker().getDayOfMonth(),
						dtLayout.getTimePicker().getCurrentHour(),
						dtLayout.getTimePicker().getCurrentMinute());

				tmpEndDate = c.getTime();

				c.setTime(tmpBeginDate);

				dtLayout.getDatePicker().updateDate(c.get(Calendar.YEAR),
						c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));

				dtLayout.getTimePicker().setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				dtLayout.getTimePicker().setCurrentMinute(c.get(Calendar.MINUTE));

				tv_to.setEnabled(true);

				tv_form.setTextColor(getResources().getColor(R.color.white));
				tv_form.setBackgroundResource(R.drawable.app_mail_bulletin_left_button_pressed_shape);

				tv_to.setTextColor(getResources().getColor(R.color.Bulletin_notice_button));
				tv_to.setBackgroundResource(R.drawable.app_mail_bulletin_right_button_selector);

			}
		});

		tv_to.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Mirror of the begin tab: the visible begin value is saved into tmpBeginDate
				// before tmpEndDate is loaded into the pickers.
				if (!isSelectedStart) {
					return;
				}

				isSelectedStart = false;

				c.set(dtLayout.getDatePicker().getYear(),
						dtLayout.getDatePicker().getMonth(),
						dtLayout.getDatePicker().getDayOfMonth(),
						dtLayout.getTimePicker().getCurrentHour(),
						dtLayout.getTimePicker().getCurrentMinute());

				tmpBeginDate = c.getTime();

				c.setTime(tmpEndDate);

				dtLayout.getDatePicker().updateDate(c.get(Calendar.YEAR),
						c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
				dtLayout.getTimePicker().setCurrentHour(c.get(Calendar.HOUR_OF_DAY));
				dtLayout.getTimePicker().setCurrentMinute(c.get(Calendar.MINUTE));

				tv_form.setEnabled(true);

				tv_form.setTextColor(getResources().getColor(R.color.Bulletin_notice_button));
				tv_form.setBackgroundResource(R.drawable.app_mail_bulletin_left_button_selector);

				tv_to.setTextColor(getResources().getColor(R.color.white));
				tv_to.setBackgroundResource(R.drawable.app_mail_bulletin_right_button_pressed_shape);

			}
		});

		tv_ok.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				// Reads the visible pickers as the value of the active tab and pairs it with the
				// stored other value. Equal times fail before(), so a zero-length period is
				// rejected: the dialog stays open with a message. On success the toast is
				// cancelled, the range is committed and both labels are updated.
				c.set(dtLayout.getDatePicker().getYear(),
						dtLayout.getDatePicker().getMonth(),
						dtLayout.getDatePicker().getDayOfMonth(),
						dtLayout.getTimePicker().getCurrentHour(),
						dtLayout.getTimePicker().getCurrentMinute());

				Date date1;
				Date date2;
				if (isSelectedStart) {
					date1 = c.getTime();
					date2 = tmpEndDate;
				} else {
					date1 = tmpBeginDate;
					date2 = c.getTime();
				}

				if (date1.before(date2)) {

					if (toast != null) {
						toast.cancel();
					}

					beginDate = date1;
					endDate = date2;
					tv_beginTime.setText(dateFormat.format(date1));
					tv_endTime.setText(dateFormat.format(date2));

					dialog.dismiss();

				} else {

					toastMessage(R.string.invalidDateMessage);

				}

			}
		});

		// Cancel discards tmpBeginDate and tmpEndDate; the committed range and its labels stay
		// unchanged.
		tv_cancel.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});

		dialog.setContentView(rootView);
		dialog.setCancelable(true);
		dialog.getWindow().setGravity(Gravity.CENTER);
		dialog.show();

	}
	
	/**
	 * Drops focus from the content field and hides the soft keyboard; every validation failure in
	 * appendBulletin calls this before its message.
	 */
	private void clearSoftInputAndFocus(){
		et_content.clearFocus();
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
	    imm.hideSoftInputFromWindow(et_content.getWindowToken(), 0);
	}
	

}
