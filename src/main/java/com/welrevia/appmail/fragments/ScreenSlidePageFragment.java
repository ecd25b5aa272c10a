/*
 * Shows one mail as a page of a swipeable pager, with a footer page bar, a header that folds
 * between a summary and full form, the body in a WebView, attachments, a reply row for calendar
 * invites, and actions to load blocked images and save a long-pressed image. create stores the
 * host activity in a static field and the page number in the arguments; onCreate registers this
 * page with the host, and onCreateView inflates the layout and starts a LoadPageTask. LoadPageTask
 * reads the mail from the account cache or the server off the UI thread and then fills the views.
 * The footer-bar visibility is a static flag shared by every page, and the host relays changes so
 * the other pages follow.
 */
package com.welrevia.appmail.fragments;

import android.animation.Animator;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.DownloadListener;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.welrevia.appmail.MailItem;
import com.welrevia.appmail.OnPageFrag;
import com.welrevia.appmail.R;
import com.welrevia.appmail.activity.AppMail;
import com.welrevia.appmail.store.PkgAcc;
import com.welrevia.appmail.store.PkgAccBoxMail;
import com.welrevia.appmail.utl.CmdOper;
import com.welrevia.appmail.utl.Utility;
import com.welrevia.appmail.view.ContentView;
import com.welrevia.appmail.view.DownloadImgListener;
import com.welrevia.appmail.view.ScrollMailHeaderView;
import com.belrodor.api.shared.Attached;
import com.belrodor.api.shared.Mail;
import com.belrodor.api.shared.calendar.CalendarData;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

public class ScreenSlidePageFragment extends Fragment implements AppMail.OnListMailLoad {
	private static final String TAG = "ScreenSlidePageFragment";

	/**
	 * Callbacks the host invokes for each registered page, keyed by page position, when the
	 * selected page or the footer-bar visibility changes.
	 */
	public interface ScreenSlidePageFragmentListener {
        void onPageSelectedChangedEvent(int nPos);
        void onPageBarVisibleChangedEvent(int nPos);
    }
	
	/**
	 * Static, so the host set by the last create call serves every page;
	 * addPageSelectChangedListener falls back to the attached activity while it is still null.
	 */
	private static OnPageFrag mOnPageFrag;
    /**
     * Static and shared by all pages, so hiding the bar on one page hides it on the others once
     * the host relays the change.
     */
    private static boolean bShowFooterBar = true;
	private ViewGroup rootView;
	private ContentView wvBody;
	private ScrollMailHeaderView svHeader;
	private LinearLayout llHeader;
	private RelativeLayout llHeader_summary;
	private LinearLayout llShowPic;
	private LinearLayout llShowCalReply;
	private RelativeLayout rl_footerBar;
	private ImageView ivShowImg_summary;
	private ScreenSlidePageFragmentListener screenSlidePageFragmentListener;
	private Animator.AnimatorListener animatorListener;
	
	private int mPageNumber;
	private ProgressBar pgShowPc;
    /**
     * Set when a touch on the body moves more than 20 px, so the lifting finger is not taken as a
     * tap; cleared on the next touch down and when this page becomes the selected page.
     */
    private boolean skipClickEvent = false;
    /**
     * Source of the image last long-pressed in the body; SaveImage reads it and strips any file:
     * prefix.
     */
    private String imgurl = "";
    
    private LoadPageTask loadPageTask;
    private CalendarReplyTask calendarReplyTask;
    /**
     * True while a calendar reply is in flight, so further taps only show a toast; cleared in
     * CalendarReplyTask.onPostExecute.
     */
    private boolean lockReplyInvite;
    private Toast replyToast;
	/**
	 * The position goes into the arguments under "page" so onCreate can read it back; the activity
	 * must implement OnPageFrag or the cast throws.
	 */
	public static ScreenSlidePageFragment create(int nPos, Activity p) {
		
		ScreenSlidePageFragment fragment = new ScreenSlidePageFragment();
		mOnPageFrag = (OnPageFrag) p;
		Bundle args = new Bundle();
		args.putInt("page", nPos);
		Log.i(TAG, "create::pageNumber = " + nPos);
		fragment.setArguments(args);
		return fragment;
	}	
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
		Log.i(TAG, "onCreate");
		super.onCreate(savedInstanceState);
		Utility.setNetwork();
		// The page number must be known before onCreateView, since updateRootView and the listener
		// both key on mPageNumber.
		addPageSelectChangedListener(getArguments().getInt("page"));
	}
	
	@Override
    public void onDestroy() {
		Log.i(TAG, "onDestroy");
		// Both tasks are cancelled so they do not post results into views of a destroyed fragment.
		if (calendarReplyTask != null) {
			calendarReplyTask.cancel(true);
			calendarReplyTask = null;
		}
		if (loadPageTask != null && !loadPageTask.isCancelled()) {
			Log.d(TAG, "onDestroy::loadPageTask.cancel");
			loadPageTask.cancel(true);
		}
		// Unregisters under the same position that onCreate registered, so the host drops this
		// page's listener.
		removePageSelectChangedListener(mPageNumber);
		super.onDestroy();
	}
	
	@Override
    public void onSaveInstanceState(Bundle outState) {
		Log.i(TAG, "onSaveInstanceState");
		// Stores the host's current page rather than this fragment's own position.
		outState.putInt("page", mOnPageFrag.getCurrentPage());
        super.onSaveInstanceState(outState);
	}
	
	@Override
    public void onStart() {
		Log.i(TAG, "onStart::"+mPageNumber);
        super.onStart();
	}
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");
        rootView = (ViewGroup) inflater.inflate(R.layout.activity_screen_slide, container, false);
        updateRootView();
        return rootView;
    }
	
	/**
	 * Fills the summary header at once from the list item, then loads the full mail in the
	 * background. An AsyncTask can run only once, so each call makes a new LoadPageTask and
	 * cancels one still running; reloadPage therefore replaces an earlier load instead of waiting
	 * for it.
	 */
	private void updateRootView() {
		PageData data = new PageData();
        data.rootView = rootView;
		data.mailItem = mOnPageFrag.getMailItem(mPageNumber);
        wvBody = (ContentView) rootView.findViewById(R.id.body);
        wvBody.setVisibility(View.VISIBLE);
        TextView tv = (TextView) rootView.findViewById(R.id.subject_summary);
        tv.setText(data.mailItem.SUBJECT);
        tv = (TextView) rootView.findViewById(R.id.from_summary);
        tv.setText(getString(R.string.from) + " " + data.mailItem.FROM_NAME);
        tv = (TextView) rootView.findViewById(R.id.date_summary);
        tv.setText(data.mailItem.DATE);
        // The total count decides which of the older and newer buttons appear in setPageBar.
        int totalCount = mOnPageFrag.getCacheBoxNumTotal();
        setPageBar(rootView, totalCount);
		if(loadPageTask == null){
			loadPageTask = new LoadPageTask();
		}
		else{
			if(!loadPageTask.isCancelled()){
	        	loadPageTask.cancel(true);
	        }
			loadPageTask = new LoadPageTask();
		}
		loadPageTask.executeOnExecutor(Utility.getExecutor(), data);
	}
	
  /**
   * Fills the footer bar: page label, and the navigation buttons chosen from the 1-based position
   * against the total. With 5 mails, page index 0 gives currentPage 1 and only older, index 4
   * gives 5 and only newer, and index 2 gives both.
   */
  private void setPageBar(ViewGroup rootView, int totalCount) {
  	int currentPage = mPageNumber + 1;
  	rl_footerBar = (RelativeLayout)rootView.findViewById(R.id.footer_bar);
  	// A page created while the shared flag is off starts with its bar hidden.
  	if(!bShowFooterBar) {
      rl_footerBar.setVisibility(View.INVISIBLE);
  	}

  	animatorListener = new Animator.AnimatorListener(){
      @Override
      public void onAnimationStart(android.animation.Animator animator) {
      }
      @Override
      public void onAnimationCancel(android.animation.Animator animator) {
      }
      @Override
      public void onAnimationRepeat(android.animation.Animator animator) {
      }
      @Override
      public void onAnimationEnd(android.animation.Animator animator) {
        // Once the fade-out ends, the bar is hidden and its alpha restored to 1, so that
        // onPageBarVisibleChangedEvent, which only switches visibility, shows it opaque again.
        rl_footerBar.setVisibility(View.INVISIBLE);
        rl_footerBar.setAlpha(1f);
      }
    };
  	
    LinearLayout llPage = (LinearLayout)rootView.findViewById(R.id.llPage);
    llPage.setVisibility(View.VISIBLE);
    TextView pages = (TextView)rootView.findViewById(R.id.page);
    pages.setText(mOnPageFrag.getPage(currentPage));
    if(1 == currentPage && currentPage == totalCount) {
    	// single page: no navigation buttons
    } else if(1 == currentPage) {
  	// older moves to the next position (bNext true) and newer to the previous one.
  	setVisible(rootView, R.id.older, true);
    } else if(currentPage == totalCount) {
  	setVisible(rootView, R.id.newer, false);
    } else {
  	setVisible(rootView, R.id.older, true);
  	setVisible(rootView, R.id.newer, false);
    }
  }

  /**
   * Fades the bar out over 300 ms; animatorListener then makes it invisible.
   */
  private void hidePageBar() {
    rl_footerBar.animate().alpha(0f).setDuration(300).setListener(animatorListener);
  }

  /**
   * Starts from alpha 0 so the bar fades in, and clears the listener so the end of this animation
   * does not hide the bar again.
   */
  private void showPageBar() {
    rl_footerBar.setAlpha(0f);
    rl_footerBar.setVisibility(View.VISIBLE);
    rl_footerBar.animate().alpha(1f).setDuration(300).setListener(null);
  }
	
  /**
   * Shows a navigation button and binds its click: with the bar shown it moves the host one page
   * in the direction given by bNext, and with the bar hidden it only shows the bar again and tells
   * the host.
   */
  private void setVisible(ViewGroup rootView, int id, final boolean bNext) {
    LinearLayout layout = (LinearLayout)rootView.findViewById(id);
    layout.setVisibility(View.VISIBLE);
    layout.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          if (bShowFooterBar) {
            mOnPageFrag.setCurrentPage(bNext ? mPageNumber + 1 : mPageNumber - 1);
          } else {
            bShowFooterBar = true;
            showPageBar();
            // The host passes the change on to the other pages so their bars follow the shared
            // flag.
            mOnPageFrag.onPageBarVisibleChanged(mPageNumber);
          }
        }
    });
  }
  
	/**
	 * Wraps the mail body in a UTF-8 page whose viewport matches the device width, scales images
	 * down to the screen width, and breaks long words inside a 12 px padded block; with a null
	 * base URL, relative links have no base to resolve against.
	 */
	private void setBody(String body){
		wvBody.loadDataWithBaseURL(null,
				"<html><head><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\" /><meta name=\"viewport\" content=\"width=device-width \" /><style type=\"text/css\">img{max-width:100%;height:auto;}</style></head><body><div style=\"word-wrap: break-word; word-break: normal; padding:12px;\"> "
				+ body + "</div></body></html>", "text/html", "utf-8",null);
	}

	/**
	 * Returns the last dot-separated part with a leading dot and four trailing spaces, as a prefix
	 * for the size text. Example: "report.v2.pdf" gives ".pdf    ", while "README" and "notes."
	 * both give "" because split drops trailing empty parts and leaves one element.
	 */
	private String getExtension(String originalName){
        String extension = "";
        String[] dot = originalName.split("\\.");
        if (1 != dot.length){
        	extension = "." + dot[dot.length - 1];
        	extension += "    ";
        }
        return extension;
  }
	
	/**
	 * Records the position and registers a listener with the host under it; onDestroy removes it
	 * under the same key.
	 */
	private void addPageSelectChangedListener(int pageNumber) {
		mPageNumber = pageNumber;
		Log.d(TAG, "addPageSelectChangedListener::mPageNumber = " + mPageNumber);
		if(mOnPageFrag == null){
	        mOnPageFrag = (OnPageFrag)getActivity();
		}
        screenSlidePageFragmentListener = new ScreenSlidePageFragmentListener() {
            @Override
            public void onPageSelectedChangedEvent(int nPos) {
                // Only the page that became selected resets its tap-tracking flag.
                if(mPageNumber == nPos) {
                	skipClickEvent = false;
                }
            }
            
            @Override
            public void onPageBarVisibleChangedEvent(int nPos) {
              // The page that raised the change has already animated its own bar, so only the
              // other pages copy the shared flag, without animation.
              if(mPageNumber != nPos) {
                rl_footerBar.setVisibility(bShowFooterBar ? View.VISIBLE : View.INVISIBLE);
              }
            }
        };
        mOnPageFrag.addPageSelectChangedListener(mPageNumber, screenSlidePageFragmentListener);
    }
	
	private void removePageSelectChangedListener(int pageNumber) {
		mOnPageFrag.removePageSelectChangedListener(pageNumber);
        screenSlidePageFragmentListener = null;
	}
	
	/**
	 * Binds the three invite answers. Each click sends its reply state, and each touch listener
	 * shows the pressed button while turning the other two off, so only one answer can be touched
	 * at a time.
	 */
	private void setCalReplyListeners(ViewGroup rootView, final String calendarId) {
		final TextView tvReplyAccept = (TextView) rootView.findViewById(R.id.cal_reply_accept);
		final TextView tvReplyDeny = (TextView) rootView.findViewById(R.id.cal_reply_deny);
		final TextView tvReplyMaybe = (TextView) rootView.findViewById(R.id.cal_reply_maybe);
		
		tvReplyAccept.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replyCalendarInvite(calendarId, CalendarData.ReplyStat.ACCEPTED);
			}
		});
		tvReplyAccept.setOnTouchListener(new CalendarReplyOnTouchListener() {

			@Override
			void setDisableView() {
				setPressed(true, tvReplyAccept);
				ScreenSlidePageFragment.this.setDisableView(tvReplyMaybe, tvReplyDeny);
			}

			@Override
			void setEnableView() {
				setPressed(false, tvReplyAccept);
				ScreenSlidePageFragment.this.setEnableView(tvReplyMaybe, tvReplyDeny);
			}
		});
		
		tvReplyDeny.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replyCalendarInvite(calendarId, CalendarData.ReplyStat.DECLINED);
			}
		});
		tvReplyDeny.setOnTouchListener(new CalendarReplyOnTouchListener() {

			@Override
			void setDisableView() {
				setPressed(true, tvReplyDeny);
				ScreenSlidePageFragment.this.setDisableView(tvReplyAccept, tvReplyMaybe);
			}

			@Override
			void setEnableView() {
				setPressed(false, tvReplyDeny);
				ScreenSlidePageFragment.this.setEnableView(tvReplyAccept, tvReplyMaybe);
			}
			
		});
		
		tvReplyMaybe.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				replyCalendarInvite(calendarId, CalendarData.ReplyStat.MAYBE);
			}
		});
		tvReplyMaybe.setOnTouchListener(new CalendarReplyOnTouchListener() {
			@Override
			void setDisableView() {
				setPressed(true, tvReplyMaybe);
				ScreenSlidePageFragment.this.setDisableView(tvReplyAccept, tvReplyDeny);
			}

			@Override
			void setEnableView() {
				setPressed(false, tvReplyMaybe);
				ScreenSlidePageFragment.this.setEnableView(tvReplyAccept, tvReplyDeny);
			}
			
		});
	}
	
	/**
	 * Varargs helpers: turn off, or back on, every view given.
	 */
	private void setDisableView(TextView ... views) {
		if (views != null) {
			for (TextView tv : views) {
				tv.setEnabled(false);
			}
		}
	}

	private void setEnableView(TextView ... views) {
		if (views != null) {
			for (TextView tv : views) {
				tv.setEnabled(true);
			}
		}
	}
	
	/**
	 * Drives the pressed look of one reply button. Touch down presses it and turns the others off,
	 * up or cancel restores them, and a vertical drag beyond 40 px restores them once, since bSkip
	 * stops a repeat during the same gesture. It returns false so the button's click listener
	 * still receives the gesture.
	 */
	private abstract class CalendarReplyOnTouchListener implements View.OnTouchListener {
		int	mLastMotionY;
		boolean bSkip;

		abstract void setDisableView();
		abstract void setEnableView();

		@Override
		public boolean onTouch(View view, MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				setDisableView();
				bSkip = false;
				mLastMotionY = (int) event.getY();
	        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
				setEnableView();
	        } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
				if (!bSkip && Math.abs(mLastMotionY - event.getY()) > 40) {
					bSkip = true;
					setEnableView();
				}
			}

			return false;
		}
	}

	/**
	 * Switches a reply button between its pressed look (pressed shape, white text) and its normal
	 * look (normal shape, black text).
	 */
	private void setPressed(boolean pressed, TextView tv) {
		if (pressed) {
			tv.setBackgroundResource(R.drawable.app_mail_callendar_reply_pressed_shape);
			tv.setTextColor(getResources().getColor(R.color.white));
		} else {
			tv.setBackgroundResource(R.drawable.app_mail_callendar_reply_shape);
			tv.setTextColor(getResources().getColor(R.color.black));
		}
	}
	
	/**
	 * Runs at most one reply at a time; a tap while a reply is running only shows the
	 * reply_processing toast.
	 */
	private void replyCalendarInvite(String calendarId, CalendarData.ReplyStat replyStat) {
		if (!lockReplyInvite) {
			lockReplyInvite = true;
			calendarReplyTask = new CalendarReplyTask(calendarId, replyStat);
			calendarReplyTask.executeOnExecutor(Utility.getExecutor());
		} else {
			toastReplyCalMessage(R.string.reply_processing);
		}
	}
	
	/**
	 * Sends one invite reply in the background and reports the outcome in a toast.
	 */
	private class CalendarReplyTask extends AsyncTask<Void, String, Boolean>{
		
		private String calendarId;
		private CalendarData.ReplyStat replyStat;

		public CalendarReplyTask() {
		}

		public CalendarReplyTask(String calendarId, CalendarData.ReplyStat replyStat) {
			this.calendarId = calendarId;
			this.replyStat = replyStat;
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// The network check comes first, so no request is made without a connection and the
			// reply counts as failed.
			return Utility.isNetworkConnected(getActivity()) && CmdOper.replyCalendarInvite(mOnPageFrag.getKey(), calendarId, replyStat);
		}
		
		protected void onPostExecute(Boolean result) {
			// Picks the label of the chosen answer and puts it into the success or failure
			// message.
			String stat = getActivity().getString(replyStat == CalendarData.ReplyStat.ACCEPTED ? R.string.reply_accept
				: (replyStat == CalendarData.ReplyStat.DECLINED ? R.string.reply_deny : R.string.reply_maybe));
			if (result != null && result.booleanValue()) {
				toastReplyCalMessage(getActivity().getString(R.string.reply_reponse_success, stat));
			}else{
				toastReplyCalMessage(getActivity().getString(R.string.reply_reponse_failed, stat));
			}
			// Releases the lock whatever the result, so the user can try again.
			lockReplyInvite = false;
			super.onPostExecute(result);
		}
	}

	/**
	 * Takes either a message string or a string resource id, and cancels the previous toast so
	 * rapid replies replace one another instead of queueing.
	 */
	private void toastReplyCalMessage(Object msg) {
		if (replyToast != null) {
			replyToast.cancel();
		}
		if (msg instanceof String) {
			replyToast = Toast.makeText(getActivity(), (String)msg, Toast.LENGTH_SHORT);
		} else if (msg instanceof Integer) {
			replyToast = Toast.makeText(getActivity(), ((Integer) msg).intValue(), Toast.LENGTH_SHORT);
		}
		replyToast.show();
	}
	
	/**
	 * Async Task that copies the long-pressed image into the public Downloads directory
	 * */
	private class SaveImage extends AsyncTask<String, Void, String>{
	  @Override
	  protected String doInBackground(String... args) {
	  	String retStr = "";
	  	try{
	  		// Output goes to the shared Downloads directory, created when it does not exist yet.
	  		String root = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).toString();
	  		File myDir = new File(root);
	  		if(!myDir.exists()){
	  			myDir.mkdirs();
	  		}

	  		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd-HHmmss", Locale.TAIWAN);
	  		// A WebView image source like "file:/path/img.png" becomes "/path/img.png" by dropping
	  		// its five-character prefix.
	  		imgurl = imgurl.startsWith("file:") ? imgurl.substring(5) : imgurl;

	  		// input 圖: only a file of this account's mail cache, where the mail's images are kept
	  		File fin = new File(imgurl);
	  		// Both sides are canonical paths, so ".." parts and links resolve first, and the added
	  		// "/" means a sibling folder whose name only begins with the account folder's name
	  		// does not count.
	  		if (fin.isFile()==false || !fin.getCanonicalPath().startsWith(new File(new PkgAcc(getActivity(), mOnPageFrag.getMailId()).getAccountDir()).getCanonicalPath() + "/")){
	  			return getString(R.string.save_failed) + " No File.";
	  		}
	  		// output 圖
	  		String file_name = sdf.format(new Date()) + ".png";
	  		// The name comes from the save time in the yyyyMMdd-HHmmss pattern, so two saves
	  		// within the same second write the same file.
	  		final File fout = new File(myDir + "/" + file_name);
	  		Log.i(TAG, "SaveImage input:" + fin + " output:" + fout);

	  		// 執行存圖
	  		try (FileInputStream isin = new FileInputStream(fin);
	  				OutputStream osout = new FileOutputStream(fout);) {
	  		    byte[] buffer = new byte[1024];
	  		    int read;
	  		    // Copies in 1024-byte chunks until read returns -1 at end of stream;
	  		    // try-with-resources closes both streams even when a step throws.
	  		    while ((read = isin.read(buffer)) > 0) {
	  		    	osout.write(buffer, 0, read);
	  		    }
	  		    retStr = getString(R.string.save_to) + " " + fout.getAbsolutePath();
	  		}
        } catch (Exception e) {
			// Any failure, such as a missing Downloads directory or a storage error, becomes a
			// save_failed message instead of reaching the UI thread.
			retStr = getString(R.string.save_failed) + " " + e.getLocalizedMessage();
		}

	  	return retStr;
	  }

	  @Override
	  protected void onPostExecute(String ret) {
          // Shows whichever message doInBackground returned, success or failure.
          Toast.makeText(getActivity(), ret, Toast.LENGTH_LONG).show();
			Log.i(TAG, ret);
      }
	}

	/**
	 * Loads the mail with its images after the user asks for blocked images: the cached
	 * with-images copy if one exists, otherwise a fresh download whose image links are rewritten
	 * and whose images are fetched and cached.
	 */
	class LoadMailImgTask extends AsyncTask<MailItem, String, Boolean> {
		/**
		 * Shared between doInBackground, the download callbacks and onPostExecute.
		 */
		Mail mail;
		@Override
		protected Boolean doInBackground(MailItem... args) {
			// Download File.
			MailItem mailItem = args[0];
			PkgAccBoxMail cacheMail = new PkgAccBoxMail(getActivity(), mOnPageFrag.getMailId(), mailItem.FOLDER, mailItem.UID);
			String mailstring = cacheMail.getLocalFileHaveImg();
			if (mailstring==null) {
				Log.d(TAG, "showImg::load mail with images from server");
				// The last argument is false here, whereas LoadPageTask passes true when fetching
				// a mail that is not cached.
				mail = CmdOper.getMail(mOnPageFrag.getKey(), mailItem.FOLDER, mailItem.UID, false);
				if (null != mail) {
					// 需要下載圖片
					boolean outOfMaxSize = cacheMail.isOutOfMaxSize();
					// Images are fetched only while the cache is within its size limit; over the
					// limit the downloaded mail is still shown but neither images nor the
					// with-images copy are saved.
					if (!outOfMaxSize) {
						boolean ret = Utility.dealImg(cacheMail, mail.getContent(), new DownloadImgListener() {
							@Override
							public void onFinishReplaceURL(String html) {
								// A single progress value carries the rewritten body so the page
								// can redraw before every image is in.
								publishProgress(html);
								mail.setContent(html);
							}

							@Override
							public void onFinishDownload(String img) {
								// Two values mark one finished image; onProgressUpdate ignores
								// them.
								publishProgress(img, "");
							}

							@Override
							public void onFinishDownloadAllImg() {
								// The with-images copy is saved only after every image is in, so a
								// later open of the page finds it complete.
								cacheMail.saveHaveImg(mail, Utility.getMailItemDate(mailItem.DATE_RAW));
							}
						});
						// When dealImg returns false, the mail is saved straight away.
						if (!ret) {
							cacheMail.saveHaveImg(mail, Utility.getMailItemDate(mailItem.DATE_RAW));
						}
					}
				}
			} else {
				Log.d(TAG, "showImg::get mail with images from local");
				mail = Utility.fromJson(mailstring, Mail.class);
			}
			// Success means a mail is available, whether images were fetched or not.
			return (mail!=null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// On success the show-pictures row and its icon go away and the body is redrawn; on
			// failure the row stays so the user can retry.
			if(result) {
				llShowPic.setVisibility(View.GONE);
				ivShowImg_summary.setVisibility(View.GONE);
				setBody(mail.getContent());
			}
			// Always re-enabled and the spinner hidden, because the click handler turned the row
			// off while loading.
			llShowPic.setEnabled(true);
			pgShowPc.setVisibility(View.GONE);
		}

		@Override
		protected void onProgressUpdate(String... progress) {
			// a single value is the rewritten body; two values report one downloaded image
			if (progress.length == 1) {
				// Redraws the page with the rewritten body.
				setBody(progress[0]);
			}
			super.onProgressUpdate(progress);
		}
	}

	/**
	 * Called by the host when the list of mails is loaded; skipped before onCreateView has built
	 * the views and while the fragment is not attached to an activity.
	 */
	@Override
	public void reloadPage() {
		if (rootView == null) {
			return;
		}
		if (isAdded()) {
			updateRootView();
		} else {
			Log.w(TAG, "fragment not be added::mPageNumber = " + mPageNumber);
		}
	}

	/**
	 * Loads the full mail for one page off the UI thread, then fills the header, body, attachments
	 * and action rows. A null mail in the result makes onPostExecute do nothing, leaving only the
	 * summary shown.
	 */
	private class LoadPageTask extends AsyncTask<PageData, Void, PageData>{

		@Override
		protected void onCancelled() {
			Log.i(TAG, "LoadPageTask::onCancelled");
			super.onCancelled();
		}

		@Override
		protected PageData doInBackground(PageData... params) {
			Log.i(TAG, "LoadPageTask::doInBackground");
			PageData data = params[0];
			// A position of -1 returns with no mail, so nothing beyond the summary is drawn.
			if (-1 == data.mailItem.nPos) {
				return data;
			}
			// When the item's stored position differs from this page, the item is realigned and
			// the host's list is updated.
			if (data.mailItem.nPos != mPageNumber) {
				data.mailItem.nPos = mPageNumber;
				mOnPageFrag.pageFragUpdList(data.mailItem);
			}
			// An item with no folder cannot be looked up, so the page stays at its summary.
			if (data.mailItem.FOLDER == null) {
				return data;
			}
			PkgAccBoxMail cacheMail = mOnPageFrag.getPkgAccBoxMail(data.mailItem.FOLDER, data.mailItem.UID);
			String mailstring = cacheMail.getLocalFileHaveImg();
			// A missing with-images copy means the page will show the plain copy or a server
			// fetch, whose images may still be blocked.
			boolean bLoadMailHaveImage = (mailstring == null);
			if (bLoadMailHaveImage) {
				mailstring = cacheMail.getLocalFile();
			}

			// A cached copy that fails to parse ends the load with no mail.
			if (mailstring != null) {
				data.mail = Utility.fromJson(mailstring, Mail.class);
				if (data.mail == null) {
					return data;
				}
			}else {
				// Nothing cached: fetch from the server and save it, so the next open reads it
				// locally.
				data.mail = CmdOper.getMail(mOnPageFrag.getKey(), data.mailItem.FOLDER, data.mailItem.UID, true);
				if (data.mail == null) {
					return data;
				}
				cacheMail.save(data.mail, Utility.getMailItemDate(data.mailItem.DATE_RAW));
			}
			// Lets the host know whether the cache now needs clearing.
			mOnPageFrag.setNeedClearCache(cacheMail.isNeedClearCache());
			data.mailItem.TO = Utility.getNameMail(data.mail.getTo(), "\n");
			data.mailItem.CC = Utility.getNameMail(data.mail.getCc(), "\n");
			data.mailItem.BCC = Utility.getNameMail(data.mail.getBcc(), "\n");
			// Blocked images matter only when the page is not showing the with-images copy; that
			// copy already holds its images, so the show-pictures row stays hidden.
			data.mailItem.haveBlockImageContent = bLoadMailHaveImage ? data.mail.haveBlockImageContent() : false;
			return data;
		}
		
		@Override
		protected void onPostExecute(PageData data) {
			Log.i(TAG, "LoadPageTask::onPostExecute");
			if (data.mail == null) {
				return;
			}
			mOnPageFrag.updMailItem(data.mailItem);
			ViewGroup rootView = data.rootView;
			MailItem mailItem = data.mailItem;
			Mail mail = data.mail == null ? new Mail() : data.mail;
			(rootView.findViewById(R.id.show_pic_progress_layout)).setVisibility(View.GONE);
			// Wide viewport plus pinch zoom with no on-screen zoom buttons.
			wvBody.getSettings().setUseWideViewPort(true);
			wvBody.getSettings().setBuiltInZoomControls(true);
			wvBody.getSettings().setDisplayZoomControls(false);
			setBody(mail.getContent());
			wvBody.setWebViewClient(new WebViewClient() {
				@Override
				public boolean shouldOverrideUrlLoading(WebView view, String url) {
					// Web links open in an outside viewer; other schemes return false so the
					// WebView handles them itself.
					if (url != null && (url.startsWith("http://") || url.startsWith("https://"))) {
						view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
						return true;
					} else {
						return false;
					}
				}
			});

			// A tap flips the shared footer-bar flag with a fade, then tells the host so the other
			// pages follow; the touch listener below and the header rows call this click directly.
			wvBody.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					if (bShowFooterBar) {
						bShowFooterBar = false;
						hidePageBar();
					} else {
						bShowFooterBar = true;
						showPageBar();
					}
					mOnPageFrag.onPageBarVisibleChanged(mPageNumber);
				}
			});

			// A long press on an image, plain or inside a link, offers one save action; the source
			// is kept in imgurl for SaveImage. Any other hit type returns false and keeps the
			// WebView's default handling.
			wvBody.setOnLongClickListener(new View.OnLongClickListener() {
				@Override
				public boolean onLongClick(View v) {
					WebView.HitTestResult result = ((WebView) v).getHitTestResult();
					if (null == result) {
						return false;
					}
					int type = result.getType();
					Log.i(TAG, "OnLongClickListener Type " + type);
					switch (type) {
					case WebView.HitTestResult.IMAGE_TYPE:
					case WebView.HitTestResult.SRC_IMAGE_ANCHOR_TYPE:
						// 当这个view可以点击, 并且是一张图片时. 增加一个按钮, 调出 [保存图片
						try {
							imgurl = result.getExtra();
							Log.i(TAG, "imgurl " + imgurl);
							final CharSequence[] items = { getString(R.string.save_image) };
							final AlertDialog dlg = new AlertDialog.Builder(
									getActivity()).setTitle("").setItems(items,
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog,
												int item) {
											// Index 0 is the only entry in items, the save action.
											if( item == 0 ) {
												// 開執行緒載圖.儲存.
												new SaveImage().execute();
											}
										}
									}).show();
							dlg.setCanceledOnTouchOutside(true);
						} catch (Exception ex) {
							Log.e(TAG, ex.getMessage());
						}
						return true;
					default:
						break;
					}
					return false;
				}
			});

			// Turns a short, still touch into a click: an up within 300 ms of the down, with no
			// move beyond 20 px on either axis, calls the click above. Returning false lets the
			// WebView keep scrolling, zooming and long-press handling.
			wvBody.setOnTouchListener(new View.OnTouchListener() {
				int mLastMotionY;
				int mLastMotionX;
				long actionDownTime = 0;

				@Override
				public boolean onTouch(View view, MotionEvent event) {
					int action = event.getAction();
					if(MotionEvent.ACTION_DOWN==action) {
						actionDownTime = System.currentTimeMillis();
						mLastMotionY = (int) event.getY();
						mLastMotionX = (int) event.getX();
						skipClickEvent = false;
					} else if(MotionEvent.ACTION_MOVE==action) {
						// Once a drag has been seen, the rest of the gesture is ignored until the
						// next down.
						if (skipClickEvent) {
						} else if (Math.abs(mLastMotionY - event.getY()) > 20 || Math.abs(mLastMotionX - event.getX()) > 20) {
							skipClickEvent = true;
						}
					} else if(MotionEvent.ACTION_UP==action) {
						if(skipClickEvent) {
							skipClickEvent = false;
						} else if((System.currentTimeMillis() - actionDownTime) < 300) {
							wvBody.callOnClick();
						}
					}
					return false;
				}
			});

			// A download link in the body is handed to an outside app as a view intent, not
			// downloaded here.
			wvBody.setDownloadListener(new DownloadListener(){
				@Override
				public void onDownloadStart(String url,
											String userAgent,
											String contentDisposition,
											String mimetype,
											long contentLength){
					Intent intent = new Intent(Intent.ACTION_VIEW);
					intent.setData(Uri.parse(url));
					startActivity(intent);
				}
			});

			TextView tv;

			tv = (TextView)rootView.findViewById(R.id.header_Subject);
			tv.setText(mailItem.SUBJECT);

			// The header has two forms: tapping the summary shows the full header and tapping the
			// full header folds it back.
			llHeader = (LinearLayout) rootView.findViewById(R.id.llHeader);
			llHeader_summary = (RelativeLayout) rootView.findViewById(R.id.llHeader_summary);
			llHeader_summary.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					llHeader.setVisibility(View.VISIBLE);
					llHeader_summary.setVisibility(View.GONE);
					// also toggle the footer bar as a body tap does
					wvBody.callOnClick();
				}
			});
			llHeader.setOnClickListener(new View.OnClickListener(){
				@Override
				public void onClick(View v) {
					llHeader.setVisibility(View.GONE);
					llHeader_summary.setVisibility(View.VISIBLE);
					// also toggle the footer bar as a body tap does
					wvBody.callOnClick();
				}
			});

			// Forwards header touches to the full-header layout so its click still works inside
			// the scroll view. When the view is scrolled and the finger moves beyond 20 px, it
			// sends a CANCEL first so the layout drops the pending click, then restores MOVE for
			// the scroll view; events after that are not forwarded until the next down.
			svHeader = (ScrollMailHeaderView) rootView.findViewById(R.id.header_srcoll);
			svHeader.setOnTouchListener(new View.OnTouchListener() {
				private boolean cancelClick;
				private int lastY;

				@Override
				public boolean onTouch(View v, MotionEvent event) {
					if(event.getAction() == MotionEvent.ACTION_DOWN) {
						cancelClick =false;
						lastY = (int) event.getY();
					} else if (!cancelClick && event.getAction() == MotionEvent.ACTION_MOVE) {
						int y = (int) event.getY();
						if(svHeader.getScrollY() != 0 && Math.abs(lastY -y) > 20) {
							cancelClick = true;
							event.setAction(MotionEvent.ACTION_CANCEL);
							llHeader.onTouchEvent(event);
							event.setAction(MotionEvent.ACTION_MOVE);
						}
					}
					if(!cancelClick) {
						llHeader.onTouchEvent(event);
					}
					// Returns false so the scroll view still scrolls.
					return false;
				}
			});

			((ImageView)rootView.findViewById(R.id.ivExpand)).setVisibility(View.VISIBLE);
			List<Attached> listAttached = mail.getAttacheds();
			// The attachment row shows when the list item is flagged or the mail lists
			// attachments; the icons can appear even when the list is empty.
			if(mailItem.isAtt() || (listAttached!=null && listAttached.size()>0)) {
				LinearLayout llAtt = (LinearLayout) rootView.findViewById(R.id.att_list);
				LayoutInflater inflater = mOnPageFrag.getPageFragSystemService();
				ImageView ivAtt = (ImageView) rootView.findViewById(R.id.ivAtt);
				ivAtt.setVisibility(View.VISIBLE);
				ImageView ivAtt_summary = (ImageView) rootView.findViewById(R.id.ivAtt_summary);
				ivAtt_summary.setVisibility(View.VISIBLE);
				LinearLayout show_att_row = (LinearLayout) rootView.findViewById(R.id.show_att_row);
				show_att_row.setVisibility(View.VISIBLE);
				// a reload fills the same view again
				llAtt.removeAllViews();
				for (int i = 0; listAttached != null && i < listAttached.size(); i++) {
					Attached attached = listAttached.get(i);
					View partView = inflater.inflate(R.layout.attachment_item, null);

					TextView att_file_name = (TextView) partView.findViewById(R.id.att_file_name);
					final String filename = attached.getInfo().getFilename();
					att_file_name.setText(filename);

					TextView att_file_size = (TextView) partView.findViewById(R.id.att_file_size);
					att_file_size.setText(getExtension(filename) + Utility.humanSize(attached.getInfo().getSize()));

					final String url = attached.getUrl();
					// The index is copied into a final local for the click listeners.
					final int c = i;

					TableLayout AttView = (TableLayout)partView.findViewById(R.id.AttView);
					AttView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// A tap on the row passes false as the last argument, while the
							// download icon below passes true.
							mOnPageFrag.doDownloadFile(c, mailItem.FOLDER, mailItem.UID, url, filename, false);
						}
					});

					ImageView download_file = (ImageView) partView.findViewById(R.id.download_file);
					download_file.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							mOnPageFrag.doDownloadFile(c, mailItem.FOLDER, mailItem.UID, url, filename, true);
						}
					});

					llAtt.addView(partView);
				}
			}

			tv = (TextView)rootView.findViewById(R.id.c_date);
			tv.setText(mailItem.DATE);

			tv = (TextView)rootView.findViewById(R.id.c_from);
			tv.setText(Utility.getShowNameMail(mailItem.FROM_NAME, mailItem.FROM_MAIL));

			tv = (TextView)rootView.findViewById(R.id.c_to);
			tv.setText(mailItem.TO);

			String addCC = mailItem.CC;
			// The CC row shows only when there is at least one CC address.
			if(addCC!=null && !addCC.equals("")){
				TableRow llCC = (TableRow)rootView.findViewById(R.id.cc_row);
				llCC.setVisibility(View.VISIBLE);
				tv = (TextView)rootView.findViewById(R.id.c_cc);
				tv.setText(addCC);
			}

			// Offered only when LoadPageTask found blocked images.
			if(mailItem.haveBlockImageContent) {
				ivShowImg_summary = (ImageView) rootView.findViewById(R.id.ivShowImg_summary);
				ivShowImg_summary.setVisibility(View.VISIBLE);
				llShowPic = (LinearLayout) rootView.findViewById(R.id.show_pic_row);
				llShowPic.setBackgroundDrawable(mOnPageFrag.getClickedBgDrawable());
				llShowPic.setVisibility(View.VISIBLE);
				pgShowPc = (ProgressBar) rootView.findViewById(R.id.show_pic_progress);
				llShowPic.setOnClickListener(new View.OnClickListener(){
					@Override
					public void onClick(View v) {
						// Turned off so repeated taps do not start more loads; LoadMailImgTask
						// turns it back on when done.
						llShowPic.setEnabled(false);
						pgShowPc.setVisibility(View.VISIBLE);
						new LoadMailImgTask().executeOnExecutor(Utility.getExecutor(), new MailItem[]{mailItem});
					}
				});
			}

			// The invite reply row shows only for mails carrying a calendar reply, and its answers
			// are sent with the mail's calendar id.
			if (mail.getCalendarReply() != null) {
				llShowCalReply = (LinearLayout) rootView.findViewById(R.id.show_cal_reply);
				llShowCalReply.setVisibility(View.VISIBLE);
				setCalReplyListeners(rootView, mail.getCalendarID());
			}
			super.onPostExecute(data);
		}
	}
	
	/**
	 * Passed from the UI thread to LoadPageTask and back: the page's views, its list item, and the
	 * loaded mail, which stays null when nothing could be loaded.
	 */
	private class PageData{
		MailItem mailItem;
		Mail mail;
		ViewGroup rootView;
	}
	
	/**
	 * Sets the shared flag for every page; pages read it when their bar is built or when a
	 * visibility change is relayed.
	 */
	public static void setShowFooterBar(boolean b) {
	    bShowFooterBar = b;
	}
}
