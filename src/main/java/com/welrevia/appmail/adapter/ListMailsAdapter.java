/*
 * Backs a mail list view with an ArrayList of MailItem built from MailInfo records, binds each row
 * through a view holder, and handles star toggles and multi-select actions. The hosting fragment
 * must implement OnListMailsAdapter; the adapter asks it for the activity, cache, command store,
 * box names and the selection maps, and forwards most ListMailsMultiChoice callbacks to it. Star
 * and delete actions change the local list, record a command through CmdSave, adjust box counts
 * with FolderNum and Utility.updListBoxesOffset, then call notifyDataSetChanged. Selection lives
 * in the fragment's TreeMap keyed by list position with the mail UID as value, and a row counts as
 * checked only when both match. set, setItem, remove and the star toggle raise bNeedSaveListMails.
 */
package com.welrevia.appmail.adapter;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.ActionMode;
import android.view.LayoutInflater;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevia.appmail.CacheData;
import com.welrevia.appmail.CmdSave;
import com.welrevia.appmail.FolderNum;
import com.welrevia.appmail.ListMailsViewHolder;
import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.R;
import com.welrevia.appmail.db._cmdTypeName;
import com.welrevia.appmail.fragments.MulitMailsOperDialog;
import com.welrevia.appmail.utl.Utility;
import com.welrevia.appmail.view.ListMailsMultiChoice;
import com.welrevia.appmail.view.ListMailsStarClick;
import com.belrodor.api.shared.EmailAddress;
import com.belrodor.api.shared.MailFlag;
import com.belrodor.api.shared.MailInfo;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * Besides supplying rows, receives star clicks from ListMailsStarClick and the action-mode
 * callbacks of ListMailsMultiChoice.
 */
public class ListMailsAdapter extends BaseAdapter
  implements
  ListMailsStarClick.OnListMailsStarClick
  , ListMailsMultiChoice.OnListMailsMultiChoice
{

 private final static String TAG = "ListMailsAdapter";

 /**
  * Reassigned on every getView call, so it holds the holder of the row bound last, not one per
  * row.
  */
 protected ListMailsViewHolder viewHolder = new ListMailsViewHolder();

  public LayoutInflater layoutInflater;
  public ListMailsMultiChoice lmMultiChoice;

  public OnListMailsAdapter mOnListMailsAdapter;
  private ArrayList<MailItem> _alMailInfo = new ArrayList<MailItem>();
  /**
   * Raised by set, setItem, remove and the star toggle outside search; nothing in this class
   * resets it.
   */
  public boolean bNeedSaveListMails = false;

  /**
   * Refreshed from the cache only when getView inflates a new row view.
   */
  boolean bSearch = false;


  public interface OnListMailsAdapter {
    FragmentActivity getAct();

    long getBoxTotalNum();

    Drawable getBgDrawable(boolean bRead);
    boolean isTrashDirs();
    CacheData getCache();
    String getBoxes();
    boolean isSearch();
    boolean isHideSummary();
    CmdSave getCmdSave();

    MenuInflater getActMenuInflater();
    void finishActMode();
    FragmentManager getActFragmentManager();
    CharSequence getFullBoxName(String boxName);
    MulitMailsOperDialog getMulitMailsOperDialog(int type);
    void downloadMail(ArrayList<String> boxFullNames);

    //multi mail select
    ActionMode getActMode();
    void setActMode(ActionMode actMode);

    TreeMap<Integer, Long> getMultiSelectItem();
    TreeMap<Integer, Long> getSelectedItems();
    void putSelectedItem(int nPos, long UID);
    void adapterStartActionMode(ListMailsMultiChoice lmActMul);
    void clearSelectedItems();
    CharSequence getSelectedNumString(int resId);
    void setActionBar_MultiSelectedNum(ActionMode actMode);
    void removeSelectedItem(int nPos);
  }
  /**
   * The fragment must implement OnListMailsAdapter; a failed cast is rethrown with a message
   * naming the fragment. getAct must already return an activity here, because the inflater is
   * taken from it.
   */
  public ListMailsAdapter(Fragment fragment) {
    try {
      mOnListMailsAdapter = (OnListMailsAdapter) fragment;
    }
    catch (ClassCastException e) {
      throw new ClassCastException(fragment.toString()
        + " must implement mOnListMailsAdapter");
    }
    layoutInflater = (LayoutInflater) mOnListMailsAdapter.getAct().
      getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    lmMultiChoice = new ListMailsMultiChoice(this);

  }

  public ArrayList<MailItem> getItems() {
    return _alMailInfo;
  }

  public void addItems(ArrayList<MailItem> al) {
    // Replaces the list reference instead of appending, so the caller's list becomes the adapter's
    // storage; no flag is raised and no refresh happens.
    _alMailInfo = al;
  }

  /**
   * A null sender leaves address and name empty, and null address or name parts also become empty
   * strings, so the later split and comparisons work on non-null text.
   */
  public static MailItem MailInfoToMailItem(MailInfo oMailInfo, int nPos) {
    MailItem oMailItem = new MailItem();
    String sAddress = "";
    String sPersonal = "";
    String sDate = "";
    String sSubject = "";
    Set<MailFlag> oFlags;
    EmailAddress oFrom = oMailInfo.getSender();
    if (oFrom != null) {
      sAddress = oFrom.getAddress();
      if (sAddress == null)
        sAddress = "";
      sPersonal = oFrom.getName();
      if (sPersonal == null)
        sPersonal = "";
    }
    oFlags = oMailInfo.getSystemFlags();
    String MAIL_ID_DATE = oMailInfo.getSendDate();
    oMailItem.DATE_RAW = MAIL_ID_DATE;
    sDate = Utility.getDate(MAIL_ID_DATE);
    sSubject = oMailInfo.getSubject();

    // Read, star, attachment and reply/forward state come only from the system flags and
    // isAttachment.
    if (oFlags.contains(MailFlag.SEEN))
      oMailItem.setRead();
    else
      oMailItem.setUnread();

    if (oFlags.contains(MailFlag.FLAGGED))
      oMailItem.setStar();
     else
      oMailItem.setUnStar();

    boolean bAtt = oMailInfo.isAttachment();
    if (bAtt)
      oMailItem.setAtt();
     else
      oMailItem.setUnAtt();

    oMailItem.setReFwState(
      oFlags.contains(MailFlag.ANSWERED), oFlags.contains(MailFlag.FORWARDED));

    oMailItem.SUBJECT = sSubject;

    oMailItem.FROM_MAIL = sAddress;
    //without a distinct sender name, show the local part of the address
    if (!"".equals(sPersonal) && !sPersonal.equals(sAddress)) {
      oMailItem.FROM_NAME = sPersonal;
    } else {
      String[] _sUserHost = sAddress.split("@");
      oMailItem.FROM_NAME = _sUserHost[0];
    }

    oMailItem.DATE = sDate;
    int nLen = sDate.length();
    // A formatted date of exactly 16 characters keeps its first 10 for the list column; any other
    // length is used whole.
    String sDate_list_mail = (16 == nLen) ? sDate.substring(0, 10) : sDate;
    oMailItem.DATE_list_mail = sDate_list_mail;

    // Kept so draft and sent boxes can show recipients in the sender slot.
    oMailItem.TO_SHOW_summary = oMailInfo.getRecipients();

    oMailItem.UID = oMailInfo.getUid();
    oMailItem.nPos = nPos;

    oMailItem.FOLDER = oMailInfo.getFolder();

    //message-id may be null
    String sMSG_ID = oMailInfo.getMessageId();
    if (null == sMSG_ID) {
      sMSG_ID = "";
    }
    oMailItem.MSG_ID = sMSG_ID;

    // Unlike the message id, the in-reply-to id is stored as returned, null included.
    String sIRT_ID = oMailInfo.getInReplyToId();
    oMailItem.IRT_ID= sIRT_ID;

    oMailItem.summary = oMailInfo.getSummary();
    return oMailItem;
  }

  public void addItem(MailInfo oMailInfo, int nPos) {
    _alMailInfo.add(MailInfoToMailItem(oMailInfo, nPos));
  }

  public void add(MailItem oMailItem) {
    _alMailInfo.add(oMailItem);
  }

  /**
   * Returns false only for indices at or past the end, leaving list and flag untouched.
   */
  public boolean setItem(int nPos, MailItem oMailItem) {
    boolean bRes = true;
    if (nPos >= _alMailInfo.size()) {
      return !bRes;
    }
    _alMailInfo.set(nPos, oMailItem);
    bNeedSaveListMails = true;
    return bRes;
  }

  public int getCount() {
    return _alMailInfo.size();
  }

  @Override
  public View getView(final int position, View view, final ViewGroup parent) {
    // Any exception while binding is printed and the view is still returned, possibly only partly
    // filled.
    try {

      // Box-dependent flags, search state and today's date are computed only when a row view is
      // created; a recycled view keeps the values it got then.
      if (view == null) {
        view = layoutInflater.inflate(R.layout.activity_list_mails_item, null);
        viewHolder = new ListMailsViewHolder();
        viewHolder.rlMailItems = (RelativeLayout) view.findViewById(R.id.mailItems);
        viewHolder.vClick_CheckBox = view.findViewById(R.id.vClick_CheckBox);
        viewHolder.vClick_Star = view.findViewById(R.id.vClick_Star);
        viewHolder.ivCheckItem = (ImageView) view.findViewById(R.id.checkItemImg);
        viewHolder.ivState = (ImageView) view.findViewById(R.id.state);
        viewHolder.tvSender = (TextView) view.findViewById(R.id.sender);
        viewHolder.ivAtt = (ImageView) view.findViewById(R.id.att);
        viewHolder.tvRecDate = (TextView) view.findViewById(R.id.recDate);
        viewHolder.tvSubject = (TextView) view.findViewById(R.id.subject);
        viewHolder.tvSummary = (TextView) view.findViewById(R.id.mail_summary);
        viewHolder.tvFolder = (TextView) view.findViewById(R.id.folder);

        viewHolder.ivStar = (ImageView) view.findViewById(R.id.star);

        //draft and sent boxes show the recipients instead of the sender
        String sDirs = mOnListMailsAdapter.getBoxes();
        boolean bShowTo = Utility.isDraftDirs(sDirs) || Utility.isSentDirs(sDirs);
        viewHolder.bShowTo = bShowTo;

        // Virtual boxes collect mail from several folders, so their rows show each mail's folder
        // name.
        boolean bVirtual = (sDirs.equals(".Star") || sDirs.equals(".Unread"));
        viewHolder.bVirtual = bVirtual;

        bSearch = mOnListMailsAdapter.getCache().isSearch();

        view.setTag(viewHolder);

        //Get today's date
        String sNowDate;
        // Uses the default locale and time zone; the result is compared with the first five
        // characters of the list date.
        SimpleDateFormat formatter = new SimpleDateFormat("MM/dd");
        Date curDate = new Date();
        sNowDate = formatter.format(curDate);
        viewHolder.sNowDate = sNowDate;
      } else {
        viewHolder = (ListMailsViewHolder) view.getTag();
      }

      final MailItem oMailItem = _alMailInfo.get(position);
      // Records the current position in the item, which isItemChecked and the star toggle rely on.
      oMailItem.nPos = position;
      _alMailInfo.set(position, oMailItem);

      viewHolder.rlMailItems.setBackgroundDrawable(mOnListMailsAdapter.getBgDrawable(oMailItem.isRead()));

      TreeMap<Integer, Long> oJoeyTreeMap = mOnListMailsAdapter.getMultiSelectItem();
      // Example: selection map {3 → 1207}; the item at position 3 with UID 1207 is checked, while
      // a different mail now at position 3 is not.
      boolean bItemChecked = isItemChecked(oJoeyTreeMap, oMailItem);

      int nCheckedRes = bItemChecked ? MailItem.getCheckedImg(): oMailItem.getCheckedRes();
      viewHolder.ivCheckItem.setImageResource(nCheckedRes);

      // The listener captures this row's position and item, so a recycled view gets a fresh
      // listener on each bind.
      viewHolder.vClick_CheckBox.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (mOnListMailsAdapter.getActMode() == null) {
            Log.i(TAG, "onClick::startActionMode");
            mOnListMailsAdapter.adapterStartActionMode(lmMultiChoice);
          }

          Log.d(TAG, "onClick::ivCheckItem::onClick::position = " + position);

          final boolean bItemChecked = isItemChecked(
            mOnListMailsAdapter.getMultiSelectItem(),
            oMailItem
          );

          // Passes position + 1 as the id argument and the inverse of the current checked state,
          // so each tap toggles the row.
          lmMultiChoice.onItemCheckedStateChanged(
            mOnListMailsAdapter.getActMode(),
            position + 1,
            position,
            !bItemChecked);
        }
      });

      viewHolder.ivState.setImageResource(oMailItem.getReFwState());

      String sSender = viewHolder.bShowTo ? oMailItem.TO_SHOW_summary : oMailItem.FROM_NAME;
      viewHolder.tvSender.setText(sSender);

      final int nAttRes = oMailItem.isAtt() ? View.VISIBLE : View.GONE;
      viewHolder.ivAtt.setVisibility(nAttRes);

      String sDateToday;
      // The first 5 characters are compared with today's "MM/dd". On a match they are replaced by
      // the "today" string and the rest is kept; a shorter date is shown as it is.
      if (oMailItem.DATE_list_mail.startsWith(viewHolder.sNowDate)){
        // Example: today "03/14" and list date "03/14 09:30" give the today string followed by "
        // 09:30".
        sDateToday = mOnListMailsAdapter.getAct().getString(R.string.today)
          + oMailItem.DATE_list_mail.substring(5);
      } else {
        sDateToday = oMailItem.DATE_list_mail;
      }
      viewHolder.tvRecDate.setText(sDateToday);

      viewHolder.tvSubject.setText(oMailItem.SUBJECT);

      boolean bHideSummary = mOnListMailsAdapter.isHideSummary();
      String sSummary = (!bHideSummary && oMailItem.summary != null) ? oMailItem.summary : "";

      int nFolderRes;
      // Only virtual boxes and search results set the folder line; otherwise its text and
      // visibility are left as they were.
      if (viewHolder.bVirtual) {
        CharSequence strOut = "";
        String sFolder = oMailItem.FOLDER;
        strOut = mOnListMailsAdapter.getFullBoxName(sFolder);
        nFolderRes = View.VISIBLE;
        viewHolder.tvFolder.setText(strOut);
        viewHolder.tvFolder.setVisibility(nFolderRes);
      } else if (bSearch) {
        CharSequence strOut = "";
        String sFolder = oMailItem.FOLDER;
        strOut = mOnListMailsAdapter.getFullBoxName(sFolder);

        nFolderRes = View.VISIBLE;
        viewHolder.tvFolder.setText(strOut);
        viewHolder.tvFolder.setVisibility(nFolderRes);
      }
      viewHolder.tvSummary.setText(sSummary);


      final int nStarRes = oMailItem.getStar();
      viewHolder.ivStar.setImageResource(nStarRes);

      viewHolder.position = position;
      // A star tap calls back OnListMailsStartClick on this adapter with the bound item.
      viewHolder.vClick_Star.setOnClickListener(new ListMailsStarClick(oMailItem, this));

    } catch (Exception e) {
      e.printStackTrace();
    }
    return view;
  }

  //an item is checked when the selection map holds its UID at its position
  public static boolean isItemChecked(TreeMap<Integer, Long> oJoeyTreeMap, MailItem oMailItem) {
    // A position missing from the map yields 0, which is then compared with the item's UID.
    long UID = (null == oJoeyTreeMap.get(oMailItem.nPos)) ? 0 : oJoeyTreeMap.get(oMailItem.nPos);
    boolean bItemChecked = (UID == oMailItem.UID) ? true : false;
    return bItemChecked;
  }

  public MailItem getItem(int position) {
    // Returns null for positions at or past the end, which onMultiChoiceItemCheckedStateChanged
    // treats as the header row.
    return _alMailInfo.size() <= position ? null : _alMailInfo.get(position);
  }

  public long getItemId(int position) {
    return position;
  }

  public MailItem set(int nPos, MailItem oMailItem) {
    // Rejects -1 and indices past the end with a warning and null; otherwise returns the replaced
    // item and raises the save flag.
    if (-1 == nPos || nPos > _alMailInfo.size() - 1) {
      Log.w("ListMailsAdapter", "IndexOutOfBoundsException::position = " + nPos
        + "; llMails.size() = " + _alMailInfo.size());
      return null;
    }
    bNeedSaveListMails = true;
    return _alMailInfo.set(nPos, oMailItem);
  }

  public MailItem remove(int nPos) {
    Log.i(TAG, "remove::position = " + nPos);

    bNeedSaveListMails = true;
    // The flag is raised before removal, and an invalid index makes ArrayList.remove throw.
    return _alMailInfo.remove(nPos);
  }

  /**
   * Does not raise the save flag or refresh the view.
   */
  public void clear() {
    Log.i(TAG, "clear::alMail");
    _alMailInfo.clear();
  }

  /**
   * The save flag is raised only outside search. The star state is flipped, the change is counted
   * against the current box, and a STAR or UN_STAR command with folder, UID and raw date is stored
   * before counts and the row are refreshed.
   */
  @Override
  public void OnListMailsStartClick(MailItem oMailItem) {
    if (!mOnListMailsAdapter.isSearch()) {
      bNeedSaveListMails = true;
    }

    CmdSave oCmdSave = mOnListMailsAdapter.getCmdSave();

    FolderNum oFolderNum = new FolderNum();
    Log.d(TAG,"mailItem.FOLDER = "+oMailItem.FOLDER);
    if( oMailItem.isStar() ){
      oMailItem.setUnStar();
      oFolderNum.setUnStar( mOnListMailsAdapter.getCache().box.BOXES );
      oCmdSave.saveCmdInfoData(
        _cmdTypeName.UN_STAR, oMailItem.FOLDER, oMailItem.UID, oMailItem.DATE_RAW);
    } else{
      oMailItem.setStar();
      oFolderNum.setStar( mOnListMailsAdapter.getCache().box.BOXES );
      oCmdSave.saveCmdInfoData(
        _cmdTypeName.STAR, oMailItem.FOLDER, oMailItem.UID, oMailItem.DATE_RAW);
    }

    Utility.updListBoxesOffset( oFolderNum.getResult() , mOnListMailsAdapter.getAct() );

    Log.i(TAG, "onClick::startService");

    // Writes the item back at the position recorded during binding, which also raises the save
    // flag.
    this.set(oMailItem.nPos, oMailItem);

    notifyDataSetChanged();
  }

  //ListMailsMultiChoice callbacks
  @Override
  public ActionMode getActMode() {
    return mOnListMailsAdapter.getActMode();
  }
  @Override
  public MenuInflater getActMenuInflater() {
    return mOnListMailsAdapter.getActMenuInflater();
  }

  @Override
  public boolean isTrashDirs() {
    return mOnListMailsAdapter.isTrashDirs();
  }

  @Override
  public void setMode(ActionMode actMode) {
    actMode = mOnListMailsAdapter.getActMode();
  }

  @Override
  public FragmentActivity getAct() {
    return mOnListMailsAdapter.getAct();
  }

  @Override
  public FragmentManager getActFragmentManager() {
    return mOnListMailsAdapter.getActFragmentManager();
  }

  @Override
  public CharSequence getSelectedNumString(int resId) {
    return mOnListMailsAdapter.getSelectedNumString(resId);
  }

  @Override
  public String getSelectedMailSubject() {
    // Walks the selection in ascending position order and joins subjects with newlines, with none
    // after the last; positions 2 and 5 with subjects "A" and "B" give "A\nB".
    TreeMap<Integer, Long> oJoeyTreeMap = mOnListMailsAdapter.getSelectedItems();
    int nLast = oJoeyTreeMap.size() - 1;
    String sel_mail_subject = "";
    int nJoey = 0;
    for (Map.Entry<Integer, Long> entry : oJoeyTreeMap.entrySet()) {
      MailItem mailItem = this.getItem(entry.getKey());
      String sNewLine = (nLast == nJoey) ? mailItem.SUBJECT : mailItem.SUBJECT + "\n";
      sel_mail_subject += sNewLine;
      nJoey++;
    }
    return sel_mail_subject;
  }

  @Override
  public void onMultiChoiceDestroyActionMode() {
    // Selection is cleared before the refresh so every row redraws unchecked, then the host
    // forgets the action mode.
    mOnListMailsAdapter.clearSelectedItems();
    this.notifyDataSetChanged();
    mOnListMailsAdapter.setActMode(null);
  }


  @Override
  public void onMultiChoiceItemCheckedStateChanged(ActionMode actMode,
                                          int position, boolean checked) {
    // A null item means the position lies past the list, so the action mode is closed and the
    // selection left unchanged.
    final MailItem oMailItem = this.getItem(position);
    if (null == oMailItem) {
      mOnListMailsAdapter.finishActMode();
      Log.i(TAG, "click ListMails's header(pull and load more) line");
      return;
    }
    oMailItem.nPos = position;
    this.set(position, oMailItem);
    notifyDataSetChanged();

    // The selection map stores position and UID together, the pair isItemChecked compares.
    if (checked) {
      mOnListMailsAdapter.putSelectedItem(position, oMailItem.UID);
    } else {
      mOnListMailsAdapter.removeSelectedItem(position);
    }
    mOnListMailsAdapter.setActionBar_MultiSelectedNum(actMode);
  }


  @Override
  public void onClickMultiChoiceDeleteMail() {
    Log.d(TAG,"deleteMail::onClick");
    FragmentActivity oAct = mOnListMailsAdapter.getAct();

    mOnListMailsAdapter.isSearch();

    CmdSave cmdSave = mOnListMailsAdapter.getCmdSave();
    TreeMap<Integer, Long> mSelectedItems = mOnListMailsAdapter.getSelectedItems();

    FolderNum oFNum = new FolderNum();

    boolean bDeleteForever = false;
    // Positions are handled from highest to lowest so each removal leaves lower keys valid; with
    // {1, 4} selected, removing 1 first would shift the mail at 4 to 3.
    for (Map.Entry<Integer, Long> entry : mSelectedItems.descendingMap().entrySet()) {
      int nPos = entry.getKey();
      long UID = entry.getValue();
      MailItem delMailItem = this.getItem(nPos);
      delMailItem.nPos = nPos;
      bDeleteForever = Utility.isTrashDirs(delMailItem.FOLDER);
      // Mail in a trash folder gets DELETE; mail elsewhere gets DELETE_AUTO.
      final String sCmd = bDeleteForever ? _cmdTypeName.DELETE : _cmdTypeName.DELETE_AUTO;
      cmdSave.saveCmdInfoData(sCmd, delMailItem.FOLDER, UID, delMailItem.DATE_RAW);

      // Box counts are adjusted per mail by folder and read state before the item leaves the list.
      oFNum.del(mOnListMailsAdapter.getCache().box.BOXES,
        delMailItem.FOLDER, delMailItem.isRead());
      remove(nPos);

      String sDeleteMessage = "";
      if (bDeleteForever) {
        sDeleteMessage += "delete forever";
      } else {
        sDeleteMessage += "delete auto";
      }
      sDeleteMessage += ("nPos = " + nPos +"; " + "UID = " + UID);
      Log.d(TAG, sDeleteMessage);
    }

    Utility.updListBoxesOffset(oFNum.getResult(), mOnListMailsAdapter.getAct());

    // bDeleteForever holds the value for the last entry handled, the lowest selected position, and
    // the count is the selection size, since the map is not cleared here.
    String sDeleteRps = bDeleteForever
      ? oAct.getString(R.string.msg_delete_multi_notice, mSelectedItems.size())
      : oAct.getString(R.string.msg_delete_auto_multi_notice, mSelectedItems.size());
    Toast.makeText(
      oAct,
      sDeleteRps,
      Toast.LENGTH_LONG
    ).show();

    this.notifyDataSetChanged();
  }

  @Override
  public CacheData getCache() {
    return mOnListMailsAdapter.getCache();
  }

  @Override
  public void finishActMode() {
    mOnListMailsAdapter.finishActMode();
  }

  @Override
  public TreeMap<Integer, Long> getSelectedItems() {
    return mOnListMailsAdapter.getSelectedItems();
  }

  @Override
  public void clearSelectedItems() {
    mOnListMailsAdapter.clearSelectedItems();
  }
  @Override
  public void updAdapter() {
    this.notifyDataSetChanged();
  }
  /**
   * Goes through remove, so the save flag is raised as well.
   */
  @Override
  public void removeAdapterItem(int nPos) {
    this.remove(nPos);
  }
  @Override
  public int getAdapterCount() {
    return this.getCount();
  }
  @Override
  public void setAdapterItem(int nPos, MailItem oMailItem) {
    this.set(nPos, oMailItem);
  }

  @Override
  public MailItem getAdapterItem(int nPos) {
    return    this.getItem(nPos);
  }

  @Override
  public void downloadMail(ArrayList<String> boxFullNames) {
    mOnListMailsAdapter.downloadMail(boxFullNames);
  }

  @Override
  public long getBoxTotalNum() {
    return mOnListMailsAdapter.getBoxTotalNum();
  }

  @Override
  public MulitMailsOperDialog getMulitMailsOperDialog(int type) {
    return mOnListMailsAdapter.getMulitMailsOperDialog(type);
  }
}
