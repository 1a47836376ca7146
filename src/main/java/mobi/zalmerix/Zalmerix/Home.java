package mobi.zalmerix.Zalmerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.SlidingDrawer;
import android.widget.TextView;

import androidx.viewpager.widget.ViewPager;

import com.lanrovo.cmp.manager.ConsentManager;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class Home extends SkLoggedActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {
	public static int NUM_PAGER_FRAGMENTS = 4;

	private static final int REQUEST_MY_NETWORKS = 201;
	private static final int SHOW_VOTE_FOR_EVERY = 7;// display vote for dialog after each x start of the application
	private static final String STAT_GROUP = "Home";
	private static final String STAT_PAGE_EDITO = "Edito_home";
	private static final String STAT_PAGE_BLOG = "Home_blog";
	private static final String STAT_PAGE_PROFIL = "Home_profil";
	private static final String STAT_PAGE_SHORTCUTS = "Shortcuts";
	private static final String STAT_GROUP_NEWSFEED = "Account";
	private static final String STAT_PAGE_NEWSFEED = "tableau_de_bord";

	public static final int PUSH_TYPE_FOLLOW = 8;

	private int mStarHeight, mStarWidth;
	private Button mBtnSearch;
	private ViewPager mPager;
	private WebView mWvNewsfeed;
	private ProgressBar mPrgNewsfeed;
	private HomePagerAdapter mPagerAdapter;
	private SlidingDrawer mSlidingDrawer;

	private Intent mCreateIntent;
	private int mPosition;

	private ArrayList<View> mUnreadMessages = new ArrayList<View>();
	private ArrayList<View> mUnreadRequests = new ArrayList<View>();
	private ArrayList<ImageView> mNewsfeedBtn = new ArrayList<ImageView>();

	private boolean mReloadBanner = false;

	public Home() {
		super(false, false, STAT_GROUP, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		DisplayMetrics metrics = getResources().getDisplayMetrics();
		int height = metrics.heightPixels;
		height -= Util.dpToPx(this, 120);// remove header and footer height
		mStarHeight = height;
		mStarWidth = (int) Math.round(mStarHeight * 1.82);

		mCreateIntent = getIntent();
		mPosition = 1;

		setContentView(R.layout.home);

		mBtnSearch = findViewById(R.id.btnSearchHome);
		mBtnSearch.setOnClickListener(this);

		mPager = findViewById(R.id.pgrHome);
		mPagerAdapter = new HomePagerAdapter(getSupportFragmentManager(), mPager);
		mPager.setAdapter(mPagerAdapter);
		mPager.setOnPageChangeListener(this);

		if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE)
			mPager.getLayoutParams().width = LayoutParams.MATCH_PARENT;
		else
			mPager.getLayoutParams().width = mStarWidth;

		if (savedInstanceState == null)
			mPager.setCurrentItem(1);

		mPrgNewsfeed = new ProgressBar(this);
		mWvNewsfeed = new WebView(this);
		mWvNewsfeed.setWebViewClient(new SkWebViewClient(this, mWvNewsfeed, mPrgNewsfeed, this, true));
		mWvNewsfeed.setWebChromeClient(new SkWebChromeClient(this));
		SkWebActivity.setWebViewSettings(mWvNewsfeed);

        ConsentManager.sharedInstance.showCMP(this, getApp());
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (mWvNewsfeed != null) {
			mWvNewsfeed.reload();
		}

		if (mReloadBanner) {
			showBanner();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mReloadBanner = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		if (mSlidingDrawer != null) {
			mSlidingDrawer.setOnDrawerOpenListener(null);
			mSlidingDrawer.setOnDrawerCloseListener(null);
		}

		mWvNewsfeed.stopLoading();
		mWvNewsfeed.setWebViewClient(null);
		mWvNewsfeed.destroy();

		mPagerAdapter = null;
		mPrgNewsfeed = null;
	}

	@Override
	protected void onSkServiceConnected() {
		super.onSkServiceConnected();

		mWvNewsfeed.loadUrl(getWebViewURL("newsfeed_show"));
		FCMPush.getInstance().register();

		handlePopupPromo();
		handlePushActions();

		if (App.mUser.hasBlog() && (mCreateIntent.hasExtra(Intent.EXTRA_TEXT) || mCreateIntent.hasExtra(Intent.EXTRA_STREAM))) {
			Intent intent = new Intent(this, PublishArticle.class);
			intent.putExtras(mCreateIntent.getExtras());
			// Avoid duplicating content
			mCreateIntent.removeExtra(Intent.EXTRA_SUBJECT);
			mCreateIntent.removeExtra(Intent.EXTRA_TEXT);
			mCreateIntent.removeExtra(Intent.EXTRA_STREAM);
			startActivityForResult(intent, 503);
		} else {
			updateCounters();

			int startUsingApplication = App.mPrefs.getInt("show_dialog_vote_for", 0);
			if (startUsingApplication > 0 && startUsingApplication % SHOW_VOTE_FOR_EVERY == 0) {
				showVoteForDialog();
			}

			if (mWvNewsfeed != null && mWvNewsfeed.getParent() == null && mPagerAdapter != null && mPagerAdapter.hasFragment(mPosition)) {
				addNewsfeed(mPagerAdapter.getFragment(mPosition).getLayout());
			}
		}
	}

	private void showVoteForDialog() {
		showDialog(SkChoiceAlertDialog.newInstance(getString(R.string.vote_for), getString(R.string.yes), getString(R.string.no),
		    new DialogInterface.OnClickListener() {
			    // yes
			    public void onClick(DialogInterface dialog, int which) {
				    // do not display again
				    App.mPrefs.set("show_dialog_vote_for", -1);
				    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.app_self_url))));
			    }
		    }, new DialogInterface.OnClickListener() {
			    // no
			    public void onClick(DialogInterface dialog, int which) {
				    // do not display again
				    App.mPrefs.set("show_dialog_vote_for", -1);
			    }
		    }, getString(R.string.later), new DialogInterface.OnClickListener() {
			    // cancel
			    public void onClick(DialogInterface dialog, int which) {
				    // display later
				    App.mPrefs.remove("show_dialog_vote_for");
			    }
		    }, false), "vote_for");
	}

	private void handlePopupPromo() {
		if (mCreateIntent.hasExtra("startURL")) {
			return;
		}
		if (App.mURLs.containsKey("popup_promo")) {
			String url = getWebViewURL("popup_promo");
			String key = "popup_promo_" + Util.md5(url);
			if (!App.mPrefs.contains(key)) {
				App.mPrefs.set(key, true);
				Intent intent = new Intent(this, SkPromoActivity.class);
				intent.setData(Uri.parse(url));
				startActivity(intent);
			}
		}
	}

	private void handlePushActions() {
		// handle push actions
		if (!mCreateIntent.hasExtra("startURL")) {
			return;
		}
		if (mCreateIntent.hasExtra("pushId")) {
			if (mCreateIntent.hasExtra("startURL")) {
				String startURL = mCreateIntent.getStringExtra("startURL");
				if (startURL.length() > 0) {
					startWebActivity(HttpCliAPI.WEB_BASE_URI + startURL, 0);
				}
			}
		} else {
			Pattern pattern = Pattern.compile("([^/]+)/(.+)");
			Matcher matcher = pattern.matcher(getIntent().getStringExtra("startURL"));
			if (matcher.find()) {
				String category = matcher.group(1);
				String url = "https://" + matcher.group(2);

                // display different screens depending on the type of received push
				if (category.equals("friends")) {
					App.mHttpCliAPI.trackPushClick(getIntent().getIntExtra("pushType", 0));
					startFriendsActivity(getIntent().getIntExtra("pushType", 0) == PUSH_TYPE_FOLLOW);
				} else {
					startWebActivity(url, 0);
				}
			}
		}
		mCreateIntent.removeExtra("startURL");
	}

	private void updateCounters() {
		if (mService != null) {
		    // update each different kind of counters
			onUnreadMessage();
			onUnreadBlogComment();
			onUnseenRelations();
			onUnseenFriends();
			onUnseenFollowings();
			onUnseenFollowedBy();
		}
	}

	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btnLeft:
			mPager.setCurrentItem(mPosition - 1);
			break;

		case R.id.btnRight:
			mPager.setCurrentItem(mPosition + 1);
			break;

		case R.id.btnMessages:
			startWebActivity(getWebViewURL("private_messages_show"));
			break;

		case R.id.btnFriends:
			startFriendsActivity(false);
			break;

		case R.id.btnSearchHome:
			startActivityForResult(new Intent(this, Search.class), 501);
			break;

		case R.id.btnPlus:
			openOptionsMenu();
			break;

		default:
			break;
		}
	}

	public void startFriendsActivity(boolean showFollowedBy) {
		Intent intent = new Intent(this, RelationsActivity.class);
		intent.putExtra("show_followed_by", showFollowedBy);
		startActivityForResult(intent, 502);
	}

	public void setDotsPosition(ViewGroup container, int position) {
		for (int i = 0; i < container.getChildCount(); i++) {
			if (i == position)
				container.getChildAt(i).setBackgroundResource(R.drawable.petitbouton_on);
			else
				container.getChildAt(i).setBackgroundResource(R.drawable.petitbouton_off);
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (mSlidingDrawer != null && mSlidingDrawer.isOpened()) {
			mSlidingDrawer.animateClose();
		}
	}

	public void setHeaderViews(final View v) {
		v.findViewById(R.id.btnFriends).setOnClickListener(this);
		v.findViewById(R.id.btnMessages).setOnClickListener(this);

		synchronized (mUnreadMessages) {
			final View txtUnreadMessages = v.findViewById(R.id.txtUnreadMessages);
			// initialize unread messages views
			txtUnreadMessages.setVisibility(View.INVISIBLE);
			mUnreadMessages.add(txtUnreadMessages);
		}

		synchronized (mUnreadRequests) {
			final View txtUnreadFriendRequests = v.findViewById(R.id.txtUnreadFriendRequests);
			// initialize unread friend requests views
			txtUnreadFriendRequests.setVisibility(View.INVISIBLE);
			mUnreadRequests.add(txtUnreadFriendRequests);
		}

		synchronized (mNewsfeedBtn) {
			final ImageView btnNewsfeed = v.findViewById(R.id.btnNewsfeed);
			if (mService != null) {
				if (mService.getUnreadAlerts() > 0) {
					btnNewsfeed.setImageResource(R.drawable.activite_on);
				} else {
					btnNewsfeed.setImageResource(R.drawable.activite);
				}
			}
			mNewsfeedBtn.add(btnNewsfeed);
		}

		updateCounters();
	}

	private void addNewsfeed(final View v) {
		if (v == null)
			return;

		if (mWvNewsfeed != null && mWvNewsfeed.getParent() != null) {
			((ViewGroup) mWvNewsfeed.getParent()).removeAllViews();
		}

		FrameLayout frameLayout = v.findViewById(R.id.frameNewsfeed);
		mSlidingDrawer = (SlidingDrawer) frameLayout.getParent();
		setWidthToDeviceWidth(mSlidingDrawer);
		mSlidingDrawer.setOnDrawerOpenListener(new SlidingDrawer.OnDrawerOpenListener() {
			public void onDrawerOpened() {
				v.findViewById(R.id.txtMainTitle).setVisibility(View.INVISIBLE);
				mSlidingDrawer.requestFocus();
				showBanner();// shows ad
				sendStatHit(STAT_GROUP_NEWSFEED, STAT_PAGE_NEWSFEED);
			}
		});
		mSlidingDrawer.setOnDrawerCloseListener(new SlidingDrawer.OnDrawerCloseListener() {
			public void onDrawerClosed() {
				v.findViewById(R.id.txtMainTitle).setVisibility(View.VISIBLE);
			}
		});
		frameLayout.addView(mWvNewsfeed, LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
		FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
		parms.gravity = Gravity.CENTER;
		frameLayout.addView(mPrgNewsfeed, parms);

		onUnreadAlerts();
	}

	public void onPageSelected(int position) {
		if (mPagerAdapter.hasFragment(position)) {
			Util.log("onPageSelected", "fragment FOUND at pos " + String.valueOf(position));
			addNewsfeed(mPagerAdapter.getFragment(position).getLayout());
		} else {
			Util.log("onPageSelected", "fragment not found at pos " + String.valueOf(position));
		}

		mPosition = position;
		switch(position){
        case 0:
        	sendStatHit(STAT_GROUP, STAT_PAGE_EDITO);
            break;
        case 1:
        	sendStatHit(STAT_GROUP, STAT_PAGE_BLOG);
            break;
        case 2:
        	sendStatHit(STAT_GROUP, STAT_PAGE_PROFIL);
            break;
        case 3:
        	sendStatHit(STAT_GROUP, STAT_PAGE_SHORTCUTS);
            break;
        }
		showBanner();// shows or hide ad in new page
	}

	public void onWebViewInternalLink(WebView view, String url) {
		boolean startNewSkActivity = true; // whether we must launch a new activity compared to the current one;
		String currentUrl = view.getUrl();
		boolean isSame = false;
		try {
			URL cur = new URL(currentUrl);
			URL nex = new URL(url);
			if ((nex.getHost().equals(cur.getHost())) && (nex.getPath().equals(cur.getPath()))) {
				isSame = true;
			}
		} catch (MalformedURLException e) {
			e.printStackTrace();
		}
		if (isSame) {
			startNewSkActivity = false;
		}
		if (startNewSkActivity) {
			startWebActivity(url);
		} else {
			view.loadUrl(url);
		}
	}

	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK && mSlidingDrawer != null) {
			if (mSlidingDrawer.isOpened()) {
				mSlidingDrawer.animateClose();
			} else {
				setResult(RESULT_EXIT);
				finish();
			}
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.home_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuMyNetworks:
			Bundle bundle = new Bundle();
			bundle.putBoolean("keepOriginalUserAgent", true);
			startWebActivity(getWebViewURL("networks_show"), false, REQUEST_MY_NETWORKS, bundle);
			break;

		case R.id.menuMoreApps:
			Bundle extras = new Bundle();
			extras.putBoolean("transparent", true);
			startWebActivity(getWebViewURL("more_apps"), extras);
			break;

		case R.id.menuMyAccount:
			startWebActivity(getWebViewURL("account_show"));
			break;

		case R.id.menuNotifSettings:
			startWebActivity(getWebViewURL("push_config"));
			break;
		case R.id.menuDisconnect:
			showDialog(SkChoiceAlertDialog.newInstance(getString(R.string.disconnect_confirmation), getString(R.string.yes),
			    getString(R.string.no), new DialogInterface.OnClickListener() {
				    public void onClick(DialogInterface dialog, int which) {
					    new LogoutTask().execute();
				    }
			    }, null, "", null, true), "confirm_disconnect");
            break;
        case R.id.menuManageAds:
            ConsentManager.sharedInstance.openCMP(this, getApp());
		}
		return false;
	}

	// ONSERVICE EVENTS
	public void onUnreadMessage() {//on private messages
		mHandler.post(new Runnable() {
			public void run() {
				synchronized (mUnreadMessages) {
					for (View textview : mUnreadMessages)
						setCounterViewValue((TextView) textview, mService.getUnreadMessages());
				}
			}
		});
	}

	public void onUnseenRelations() {//on relation requests
		mHandler.post(new Runnable() {
			public void run() {
				synchronized (mUnreadRequests) {
					for (View textview : mUnreadRequests)
						setCounterViewValue((TextView) textview, mService.getUnseenRelations());
				}
			}
		});
	}

	public void onUnseenFriends() {}

	public void onUnseenFollowings() {}

	public void onUnseenFollowedBy() {}

	public void onUnreadBlogComment() {
		mHandler.post(new Runnable() {
			public void run() {
				if (mPagerAdapter != null && mPagerAdapter.hasFragment(1) && mPagerAdapter.getFragment(1).getLayout() != null) {
					TextView textview = mPagerAdapter.getFragment(1).getLayout().findViewById(R.id.txtUnreadBlogComs);
					if (textview != null)
						setCounterViewValue(textview, mService.getUnreadBlogComs());
				}
			}
		});
	}

	public void onUnreadAlerts() {// newsfeed
		Util.log(STAT_GROUP, "onUnreadAlerts");
		if (mService == null) {
			return;
		}
		Util.log(STAT_GROUP, "onUnreadAlerts " + String.valueOf(mService.getUnreadAlerts()));
		mHandler.post(new Runnable() {
			public void run() {
				synchronized (mNewsfeedBtn) {
					for (ImageView imageview : mNewsfeedBtn)
						if (mService.getUnreadAlerts() > 0)
							imageview.setImageResource(R.drawable.activite_on);
						else
							imageview.setImageResource(R.drawable.activite);
				}
			}
		});
	}

	public void onStatsTagsReceived(String category, String page) {}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case REQUEST_MY_NETWORKS: // returning from "My networks" screen, update external providers
			new ReloadSocialProvidersTask().execute();
			break;
		default:
			if (resultCode != RESULT_GO_HOME)
				super.onActivityResult(requestCode, resultCode, data);
		}
	}

	private class ReloadSocialProvidersTask extends AsyncTask<Void, Integer, Void> {
		protected Void doInBackground(Void... input) {
			try {
				App.mUser.setExternalProviders(App.mHttpCliAPI.listExternalProviders());
			} catch (HttpCliAPIServerException e) {
				e.printStackTrace();
			} catch (HttpCliAPIUnauthorizedException e) {
				e.printStackTrace();
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}
	}

	private class LogoutTask extends AsyncTask<Void, Void, Void> {
		private SkProgressDialog mProgress;

		@Override
		protected void onPreExecute() {
			mProgress = SkProgressDialog.newInstance(getString(R.string.disconnect_progress), "", null, false);
			showDialog(mProgress, "disconnect_progress");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				App.mHttpCliAPI.unregisterPush();
			} catch (Exception e) { e.printStackTrace();}

			App.mHttpCliAPI.logout(Home.this);
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mStopped) {
				return;
			}
			mProgress.dismiss();
			Intent intent = new Intent(Home.this, Launch.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {}

	public int getStarHeight() {
		return mStarHeight;
	}

	public int getStarWidth() {
		return mStarWidth;
	}

}
