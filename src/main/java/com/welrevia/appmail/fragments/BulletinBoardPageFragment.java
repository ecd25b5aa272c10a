/*
 * Shows one page of bulletins in a pull-to-refresh list whose rows expand to reveal details. On
 * the first onStart, a ReciveBulletinTask reads the local cache and publishes it. It then chains a
 * second task that fetches from the server, stores the result and republishes only when new
 * records arrived; if the cache is empty, a plain server fetch runs instead. Pull-to-refresh and
 * the empty-view button each cancel the current task and start a server fetch. Every task
 * publishes through onProgressUpdate, which swaps bulletinLists and redraws the adapter, while an
 * empty publish shows the empty view's spinner instead.
 */
package com.welrevia.appmail.fragments;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevia.appmail.R;
import com.welrevia.appmail.db.SQLiteAccount;
import com.welrevia.appmail.utl.BaseApp;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Config;
import com.welrevia.pull_refresh_loadmore.PullAndLoadListView;
import com.welrevia.pull_refresh_loadmore.PullToRefreshListView;
import com.belrodor.api.shared.bulletin.Bulletin;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;

public class BulletinBoardPageFragment extends Fragment
{
    /**
     * Read from the "page" argument in onCreate; page 1 sets the task's bDelete flag.
     */
    private int mPageNumber;

    /**
     * Replaced whole by each list a ReciveBulletinTask publishes and read by the adapter;
     * addBulletin appends to whichever list is current at the time.
     */
    private List<Bulletin> bulletinLists = new ArrayList<Bulletin>();
    private PullAndLoadListView lV_bulletin;
    private BulletinListAdapter bulletinListAdapter;

    /**
     * Adapter position of the row whose detail panel is open, or -1 for none; reset to -1 whenever
     * a new list is published.
     */
    private int expendPosition = -1;

    private Config cfg;

    /**
     * Account id from the "lMailId" argument; cache reads and writes run only when it is above
     * zero.
     */
    private long lMailId = 0;

    private ProgressBar progress_empty;
    private TextView view_empty;
    private Button button_emptyRefresh;

    /**
     * Holds the most recently started load; onDestroy cancels whatever it references, and the
     * chained loads in onPostExecute overwrite it.
     */
    private ReciveBulletinTask reciveBulletinTask;

    /**
     * Makes onStart launch the cache-then-sync load once per fragment instance, not on every
     * return to the foreground.
     */
    private boolean bFirstReceiveBulletin = false;

    public void setConfig(Config config)
    {
        this.cfg = config;
    }

    public BulletinBoardPageFragment()
    {
    }

    /**
     * Config travels through the setter, not the arguments bundle, so a fragment recreated by the
     * system starts with a null cfg and onActivityCreated builds a new one.
     */
    public static BulletinBoardPageFragment create(int pageNumber, long lMailId, Config config)
    {
        BulletinBoardPageFragment bulletinBoardPageFragment = new BulletinBoardPageFragment();
        bulletinBoardPageFragment.setConfig(config);
        Bundle args = new Bundle();
        args.putInt("page", pageNumber);
        args.putLong("lMailId", lMailId);
        bulletinBoardPageFragment.setArguments(args);
        return bulletinBoardPageFragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        mPageNumber = getArguments().getInt("page");
        lMailId = getArguments().getLong("lMailId");
    }

    @Override
    public void onDestroy()
    {
        // Cancelling here keeps onPostExecute from running, so no chained task is started after
        // the fragment is destroyed.
        if(reciveBulletinTask != null)
        {
            reciveBulletinTask.cancel(true);
            reciveBulletinTask = null;
        }
        cfg = null;
        super.onDestroy();
    }

    // 生成页面
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Views are bound and listeners set here, before onStart starts the first task, because
        // the task touches lV_bulletin and the empty-view widgets.
        View rootView = inflater.inflate(R.layout.activity_bulletin, container, false);
        initViews((ViewGroup) rootView);
        setListener();
        return rootView;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState)
    {
        // Covers a fragment that was never given a Config through create(); onPreExecute reads
        // cfg, so it has to be set before onStart runs.
        if(cfg == null)
        {
            cfg = new Config(getActivity());
        }
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onStart()
    {
        if(!bFirstReceiveBulletin)
        {
            // Arguments true, true: show the cache first, then treat the chained server sync as a
            // first load.
            reciveBulletinTask = new ReciveBulletinTask(true, true);
            reciveBulletinTask.execute();
            bFirstReceiveBulletin = true;
        }
        super.onStart();
    }

    private class BulletinListAdapter extends BaseAdapter implements View.OnTouchListener
    {
        /**
         * These fields are captured once when the adapter is built, so "today" and the current
         * year come from creation time, not from each redraw. In the pattern yyyy/MM/dd HH:mm,
         * characters 0-4 hold the year and 5-10 hold MM/dd.
         */
        SimpleDateFormat sDateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm");
        String nowString = sDateFormat.format(new Date());
        String nowYear = nowString.substring(0, 4);
        String nowMonthAndDay = nowString.substring(5, 10);

        @Override
        public int getCount()
        {
            return bulletinLists.size();
        }

        @Override
        public Bulletin getItem(int position)
        {
            // Returns null on an empty list so that getView skips filling the row.
            if(bulletinLists.size() > 0)
            {
                return bulletinLists.get(position);
            }
            return null;
        }

        @Override
        public long getItemId(int position)
        {
            if(bulletinLists.size() > 0)
            {
                return bulletinLists.get(position).getId();
            }
            return -1;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent)
        {
            ViewHolder holder;
            // Rows are recycled: a new row is inflated and its child views cached in a ViewHolder
            // tag only when no convertView is offered.
            if(convertView == null)
            {
                convertView = LayoutInflater.from(getActivity().getApplicationContext()).inflate(R.layout.activity_list_bulletins, null);
                holder = new ViewHolder();
                holder.title = (TextView) convertView.findViewById(R.id.list_bulletin_title);
                holder.publisher = (TextView) convertView.findViewById(R.id.list_bulletin_publisher);
                holder.time = (TextView) convertView.findViewById(R.id.list_bulletin_time);
                holder.content = (TextView) convertView.findViewById(R.id.list_bulletin_detail_content);
                // The content and period text views both route their touches to onTouch below.
                holder.content.setOnTouchListener(this);
                holder.type = (TextView) convertView.findViewById(R.id.list_bulletin_type);
                holder.detailLayout = (LinearLayout) convertView.findViewById(R.id.list_bulletin_detail);
                holder.period = (TextView) convertView.findViewById(R.id.list_bulletin_detail_period);
                holder.recivers = (TextView) convertView.findViewById(R.id.list_bulletin_recivers);
                holder.period.setOnTouchListener(this);
                holder.expandIcon = (ImageView) convertView.findViewById(R.id.list_bulletin_expand);
                holder.importantImg = (ImageView) convertView.findViewById(R.id.list_bulletin_important);
                holder.mailImg = (ImageView) convertView.findViewById(R.id.list_bulletin_mail);
                holder.periodImg = (ImageView) convertView.findViewById(R.id.list_bulletin_period);
                convertView.setTag(holder);
            }
            else
            {
                holder = (ViewHolder) convertView.getTag();
            }
            Bulletin bulletin = getItem(position);
            // Even and odd positions use different background selectors, which shades the rows
            // alternately.
            convertView.setBackgroundResource(position % 2 == 0 ? R.drawable.bulletin_list_item_selector : R.drawable.bulletin_list_item_second_selector);
            if(bulletin != null)
            {
                // The HTML content is flattened to plain text; its first line becomes the title
                // when the bulletin has no subject.
                String contentToString = Html.fromHtml(bulletin.getContent()).toString();
                int escIndex = contentToString.indexOf("\n");
                boolean hasPeriod = bulletin.getStartDate() != null && bulletin.getEndDate() != null;
                StringBuilder content = new StringBuilder();
                if(bulletin.getPublisherName() == null || bulletin.getPublisherName().length() == 0)
                {
                    content.append(bulletin.getPublisherMail());
                }
                else
                {
                    // With a name, the header reads Name< address> followed by " :" and the body;
                    // with no name, only the address is shown.
                    content.append(bulletin.getPublisherName()).append("< ").append(bulletin.getPublisherMail()).append('>');
                }
                content.append(" :\n\n ").append(contentToString);
                if(hasPeriod)
                {
                    holder.period.setText(sDateFormat.format(bulletin.getStartDate()) + " ~ " + sDateFormat.format(bulletin.getEndDate()));
                    holder.period.setVisibility(View.VISIBLE);
                }
                else
                {
                    holder.period.setVisibility(View.GONE);
                }
                if(bulletin.getSubject() != null && bulletin.getSubject().length() > 0)
                {
                    holder.title.setText(bulletin.getSubject());
                }
                else
                {
                    // escIndex > 0 takes the text before the first newline; with no newline (-1)
                    // or a leading one (0), the whole text is used.
                    holder.title.setText(escIndex > 0 ? contentToString.substring(0, escIndex) : contentToString);
                }
                holder.publisher.setText(bulletin.getPublisherName() == null || bulletin.getPublisherName().length() == 0 ? bulletin.getPublisherMail()
                        : bulletin.getPublisherName());
                String publishDate = sDateFormat.format(bulletin.getPublishDate());
                // For text in the form yyyy/MM/dd HH:mm, the same day shows the today string plus
                // " HH:mm" (substring 10 keeps the leading space), the same year shows "MM/dd
                // HH:mm", and any other year shows the full text.
                if(publishDate.substring(0, 4).equals(nowYear))
                {
                    if(publishDate.substring(5, 10).equals(nowMonthAndDay))
                    {
                        holder.time.setText(getActivity().getString(R.string.today) + publishDate.substring(10));
                    }
                    else
                    {
                        holder.time.setText(publishDate.substring(5));
                    }
                }
                else
                {
                    holder.time.setText(publishDate);
                }
                holder.content.setText(content.toString());

                // bulletin Icon
                holder.importantImg.setVisibility(bulletin.isImportant() ? View.VISIBLE : View.INVISIBLE);
                holder.mailImg.setVisibility(bulletin.isAppendMail() ? View.VISIBLE : View.INVISIBLE);
                holder.periodImg.setVisibility(hasPeriod ? View.VISIBLE : View.INVISIBLE);
                // Only the row at expendPosition shows its panel; recycled rows are reset on every
                // bind, so an open panel does not carry over to other items.
                setDetailLayoutExpand(holder, expendPosition == position ? true : false);
                StringBuilder tempStrBuilder = new StringBuilder();
                switch(bulletin.getSendType())
                {
                    case SENDALL :
                        holder.type.setText(R.string.bulletin_send_all);
                        holder.recivers.setText(tempStrBuilder.toString());
                        break;
                    case SENDBYDOMAIN :
                        if(bulletin.getDomains() != null && bulletin.getDomains().size() > 0)
                        {
                            for(int i=0; i<bulletin.getDomains().size(); i++)
                            {
                                // At most four names are listed; a fifth or later one appends "
                                // ..." and stops, so domains a, b, c, d, e give "a , b , c , d
                                // ...".
                                if(i > 3)
                                {
                                    tempStrBuilder.append(" ...");
                                    break;
                                }
                                tempStrBuilder.append(i > 0 ? " , " : "").append(bulletin.getDomains().get(i));
                            }
                        }
                        holder.type.setText(R.string.bulletin_send_domain);
                        holder.recivers.setText(tempStrBuilder.toString());
                        break;
                    case SENDBYGROUP :
                        if(bulletin.getGroupAccounts() != null && bulletin.getGroupAccounts().size() > 0)
                        {
                            // Group accounts follow the same four-name limit as domains.
                            for(int i=0; i<bulletin.getGroupAccounts().size(); i++)
                            {
                                if(i > 3)
                                {
                                    tempStrBuilder.append(" ...");
                                    break;
                                }
                                tempStrBuilder.append(i > 0 ? " , " : "").append(bulletin.getGroupAccounts().get(i));
                            }
                        }
                        holder.recivers.setText(tempStrBuilder.toString());
                        holder.type.setText(R.string.bulletin_send_group);
                        break;
                    case SENDBYDEP :
                        // Departments are shown as the single name string the bulletin holds,
                        // without truncation.
                        holder.recivers.setText(tempStrBuilder.append(bulletin.getDepartmentsName()).toString());
                        holder.type.setText(R.string.bulletin_send_department);
                        break;
                    default :
                        break;
                }
            }
            return convertView;
        }

        public void removeItem(int position)
        {
        }

        /**
         * Switches the panel's visibility and the expand/collapse icon together, so the two stay
         * in step.
         */
        private void setDetailLayoutExpand(ViewHolder holder, boolean isExpand)
        {
            if(isExpand)
            {
                holder.detailLayout.setVisibility(View.VISIBLE);
                holder.expandIcon.setImageDrawable(getResources().getDrawable(R.drawable.collapse));
            }
            else
            {
                holder.detailLayout.setVisibility(View.GONE);
                holder.expandIcon.setImageDrawable(getResources().getDrawable(R.drawable.expand));
            }
        }

        @Override
        public boolean onTouch(View v, MotionEvent event)
        {
            // Every path returns true, so each touch on the two text views is consumed there,
            // whichever id matches.
            switch(v.getId())
            {
                case R.id.list_bulletin_detail_content :
                    return true;
                case R.id.list_bulletin_detail_period :
                    return true;
            }
            return true;
        }

    }

    private class ViewHolder
    {
        private TextView title;
        private TextView publisher;
        private TextView time;
        private TextView content;
        private TextView period;
        private TextView type;
        private TextView recivers;
        private LinearLayout detailLayout;
        private ImageView expandIcon;
        private ImageView importantImg;
        private ImageView mailImg;
        private ImageView periodImg;
    }

    private class ReciveBulletinTask extends AsyncTask<Boolean, ArrayList<Bulletin>, Boolean>
    {

        long uid;
        String sKey;
        Config config;
        /**
         * Set by the server path when insertBulletins reports new rows; it drives the late
         * republish and the toast.
         */
        boolean bHaveNewRecord;
        boolean bDelete;
        /**
         * True reads the local cache only; false fetches from the server.
         */
        boolean bShowCache;
        /**
         * Marks the automatic load started from onStart; a server sync with this flag set waits to
         * publish until it knows new records arrived.
         */
        boolean bFirstLoad;

        public ReciveBulletinTask(boolean bShowCache, boolean bFirstLoad)
        {
            this.bShowCache = bShowCache;
            this.bFirstLoad = bFirstLoad;
        }

        /**
         * Plain server fetch, used by the refresh actions and when the cache is empty.
         */
        public ReciveBulletinTask()
        {
            this(false, false);
        }

        @Override
        protected void onPreExecute()
        {
            // Fragment state is copied here on the UI thread, so doInBackground does not read cfg,
            // which onDestroy sets to null.
            uid = lMailId;
            sKey = cfg.get(Config.Type.KEY, "");
            config = cfg;

            // Page 1 sets the flag passed to both the cache and server queries; the flag is also
            // stored as sync-time slot 1 rather than 0.
            bDelete = mPageNumber == 1;
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Boolean... isshowProgress)
        {
            boolean result = false;
            // Only the empty-view button passes true; execute() with no arguments gives an empty
            // array, so pull-to-refresh shows no empty-view spinner.
            boolean showProgress = isshowProgress == null || isshowProgress.length <= 0 ? false : isshowProgress[0];
            if(bShowCache || showProgress)
            {
                // An empty varargs array reaches onProgressUpdate with length 0, which switches
                // the empty view to its spinner.
                publishProgress(new ArrayList[0]);
            }
            // After cancellation, onCancelled runs instead of onPostExecute, so the null result is
            // not inspected.
            if(isCancelled())
            {
                return null;
            }

            if(bShowCache)
            {
                if(uid > 0)
                {
                    ArrayList<Bulletin> list = null;
                    try
                    {
                        SQLiteAccount base = BaseApp.getInstance(getActivity().getApplicationContext());
                        // An exception from the cache read leaves list null, which is treated like
                        // an empty cache; the database is closed in every case.
                        list = base.getBulletins(uid, bDelete);
                    }
                    catch(Exception ex)
                    {
                    }
                    finally
                    {
                        BaseApp.closeDb();
                    }
                    // A non-empty cache is shown and reported as success, which makes
                    // onPostExecute chain the server sync; any other outcome returns false and
                    // triggers a plain fetch.
                    if(!isCancelled() && list != null && list.size() > 0)
                    {
                        publishProgress(list);
                        return true;
                    }
                }
            }
            else
            {
                if(sKey != null)
                {
                    // The stored key is replaced by a fresh login key before the fetch.
                    sKey = CmdOper.getLoginKey(config);
                    // A null result skips both publishing and caching and falls through to return
                    // false.
                    LinkedHashMap bulletins = CmdOper.getBulletin(sKey, bDelete, 0, 0);
                    if(!isCancelled() && bulletins != null)
                    {
                        // A non-first load shows server data at once; a first load already shows
                        // the cache, so it waits until the store reports new records.
                        if(!bFirstLoad)
                        {
                            publishProgress(new ArrayList(bulletins.values()));
                        }
                        if(lMailId > 0)
                        {
                            try
                            {
                                SQLiteAccount base = BaseApp.getInstance(getActivity().getApplicationContext());
                                // The previous sync time is read first and passed to
                                // insertBulletins, then replaced with the time of this sync.
                                Date date = base.getLastSyncTime(lMailId, bDelete ? 1 : 0);
                                bHaveNewRecord = base.insertBulletins(lMailId, bulletins, bDelete, date);
                                base.insertLastSyncTime(lMailId, bDelete ? 1 : 0);
                            }
                            catch(Exception ex)
                            {
                                // A storage failure is logged and leaves bHaveNewRecord false, but
                                // the fetch still counts as a success.
                                Log.d(BulletinBoardPageFragment.class.getSimpleName(), "ERROR", ex);
                            }
                            finally
                            {
                                BaseApp.closeDb();
                            }
                        }
                        if(!isCancelled() && bFirstLoad && bHaveNewRecord)
                        {
                            publishProgress(new ArrayList(bulletins.values()));
                        }
                        return true;
                    }
                }
            }
            return result;
        }

        @Override
        protected void onProgressUpdate(ArrayList<Bulletin>... params)
        {
            // A non-empty update makes the published list the data and closes any open panel. The
            // empty-view text and button become visible but appear only while the adapter is
            // empty, because the list shows its empty view only then.
            if(params != null && params.length > 0)
            {
                bulletinLists = params[0];
                expendPosition = -1;
                bulletinListAdapter.notifyDataSetChanged();
                button_emptyRefresh.setVisibility(View.VISIBLE);
                view_empty.setVisibility(View.VISIBLE);
                progress_empty.setVisibility(View.GONE);
            }
            else
            {
                button_emptyRefresh.setVisibility(View.GONE);
                view_empty.setVisibility(View.GONE);
                progress_empty.setVisibility(View.VISIBLE);
            }
            super.onProgressUpdate(params);
        }

        @Override
        protected void onPostExecute(Boolean result)
        {
            if(result != null && result)
            {
                // After a cache load, the refresh header closes without a timestamp; on a first
                // load, the server sync is chained next.
                if(bShowCache)
                {
                    lV_bulletin.onRefreshComplete();
                    if(bFirstLoad)
                    {
                        //show cache then sync data
                        reciveBulletinTask = new ReciveBulletinTask(false, true);
                        reciveBulletinTask.execute();
                    }
                }
                else
                {
                    // A server load stamps the refresh header with the current time through the
                    // last-update string.
                    lV_bulletin.onRefreshComplete(getString(R.string.lastUpdTime, new SimpleDateFormat("yyyy/MM/dd HH:mm").format(new Date())));
                }
                // The new-bulletin toast appears only for the automatic sync of a page other than
                // 1 that stored new records.
                if(!bDelete && bHaveNewRecord && bFirstLoad)
                {
                    Toast.makeText(getActivity(), R.string.bulletin_new_ticker, Toast.LENGTH_SHORT).show();
                }
            }
            else
            {
                // No cached data: fall back to a plain server fetch, which publishes its result
                // immediately.
                if(bShowCache)
                {
                    //nothing in cache
                    reciveBulletinTask = new ReciveBulletinTask();
                    reciveBulletinTask.execute();
                }
                else if(!bFirstLoad)
                {
                    // A failed refresh fetch closes the header and puts the empty view's text and
                    // button back in place of the spinner.
                    lV_bulletin.onRefreshComplete();
                    button_emptyRefresh.setVisibility(View.VISIBLE);
                    view_empty.setVisibility(View.VISIBLE);
                    progress_empty.setVisibility(View.GONE);
                }
            }
            super.onPostExecute(result);
        }

        @Override
        protected void onCancelled()
        {
            // Ends the refresh animation when a task is cancelled by a refresh, the empty-view
            // button or onDestroy.
            lV_bulletin.onRefreshComplete();
        };
    }

    public int getPageNumber()
    {
        return mPageNumber;
    }

    private void initViews(ViewGroup rootView)
    {
        lV_bulletin = (PullAndLoadListView) rootView.findViewById(android.R.id.list);
        // Starts the list in its finished-refresh state.
        lV_bulletin.onRefreshComplete();

        bulletinListAdapter = new BulletinListAdapter();
        // The list shows the bulletin_empty view only while the adapter has no rows.
        lV_bulletin.setEmptyView(rootView.findViewById(R.id.bulletin_empty));
        lV_bulletin.setAdapter(bulletinListAdapter);
        button_emptyRefresh = (Button) rootView.findViewById(R.id.bulletin_empty_refresh);
        view_empty = (TextView) rootView.findViewById(R.id.bulletin_empty_text);
        progress_empty = (ProgressBar) rootView.findViewById(R.id.bulletin_empty_pic_progress);
    }

    private void setListener()
    {
        lV_bulletin.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id)
            {
                // Click positions run one above adapter positions, so one is subtracted, and
                // clicking the open row closes it; a click at position 3 opens row 2, and a second
                // click sets -1.
                expendPosition = expendPosition == position - 1 ? -1 : position - 1;
                bulletinListAdapter.notifyDataSetChanged();
            }
        });

        lV_bulletin.setOnRefreshListener(new PullToRefreshListView.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // the load still running is replaced, so onDestroy can cancel the one that runs
                if(reciveBulletinTask != null)
                {
                    reciveBulletinTask.cancel(true);
                }
                reciveBulletinTask = new ReciveBulletinTask();
                reciveBulletinTask.execute();
            }
        });
        button_emptyRefresh.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if(reciveBulletinTask != null)
                {
                    reciveBulletinTask.cancel(true);
                }
                reciveBulletinTask = new ReciveBulletinTask();
                // Passing true makes doInBackground publish an empty update first, so the empty
                // view shows its spinner during the fetch.
                reciveBulletinTask.execute(true);
            }
        });
    }

    /**
     * Appends and re-sorts without redrawing; call notifyDataSetChanged afterwards to show the
     * change.
     */
    public void addBulletin(Bulletin bulletin)
    {
        bulletinLists.add(bulletin);
        sortBulletins(bulletinLists);
    }

    /**
     * Sorts in place, newest publish date first; equal dates keep their relative order because
     * Collections.sort is stable.
     */
    public static void sortBulletins(List<Bulletin> bulletinList)
    {
        Collections.sort(bulletinList, new Comparator()
        {
            public int compare(Object b1, Object b2)
            {
                Bulletin bulletin1 = (Bulletin) b1;
                Bulletin bulletin2 = (Bulletin) b2;
                long date1 = bulletin1.getPublishDate().getTime();
                long date2 = bulletin2.getPublishDate().getTime();
                if(date1 > date2)
                {
                    return -1;
                }
                else if(date1 < date2)
                {
                    return 1;
                }
                else
                {
                    return 0;
                }
            }
        });
    }

    /**
     * Lets the host redraw the list after changing it through addBulletin.
     */
    public void notifyDataSetChanged()
    {
        bulletinListAdapter.notifyDataSetChanged();
    }
}
