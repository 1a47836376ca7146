/*
 * Hosts a four-page ViewPager of relation lists (friends, followed-by, following) plus a
 * suggestions page, under a tab row whose labels show unseen counts read from mService. Page
 * position is the shared index into MENU_ITEMS, STAT_PAGES and the adapter's kinds, so all three
 * must stay in the same order. The pager adapter caches each list fragment in mFragments by kind.
 * That cache lets the AsyncTasks started by the RelationsAdapterListener callbacks (follow,
 * unfollow, block, delete suggestion) refresh or clear those lists when the server call returns.
 * Leaving a page, by swiping or pausing, reports it as seen on a worker thread and resets its
 * counter.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class RelationsActivity
	extends
		SkLoggedActivity
	implements
		View.OnClickListener,
		ViewPager.OnPageChangeListener,
		RelationsAdapter.RelationsAdapterListener {
	
	public static final String 				STAT_GROUP = "relations";
	public static final String 				STAT_PAGE_SUGGEST = "suggest";
	/**
	 * Indexed by page position: 0 friends, 1 followed-by, 2 following, 3 suggestions.
	 * onPageSelected sends STAT_PAGES[position].
	 */
	private static final String[] 			STAT_PAGES = {
		"friends",
		"followers",
		"followings",
		STAT_PAGE_SUGGEST,
	};
	
	public static final String 				KIND_FRIEND = "friend";
	public static final String 				KIND_FOLLOWING = "following";
	public static final String 				KIND_FOLLOWED_BY = "followed_by";

    /**
     * Must equal the length of MENU_ITEMS and STAT_PAGES, since onPageSelected indexes both with
     * any position below this count.
     */
    private static final int                NUMBER_OF_PAGES = 4;
	private static final int[]				MENU_ITEMS = new int[] {
			R.id.menuRelationFriends,
			R.id.menuRelationFollowedBy,
			R.id.menuRelationFollowing,
			R.id.menuRelationMore,
	};
	/**
	 * Page last shown. setUnseen reads it to pick which counter to clear, so it must hold the page
	 * being left when setUnseen runs.
	 */
	private int								mPreviousPos = 0;

    /**
     * Filled lazily by the pager adapter and keyed by KIND_*. A kind is absent until its page has
     * been made, which is why every task checks containsKey first.
     */
    private Map<String, RelationsFragment> 	mFragments = new HashMap<String, RelationsFragment>();
    private SuggestionsFragment				mSuggestionsFragment;

	private ViewPager 						mViewPager;
	private RelationsFragmentPagerAdapter 	mPagerAdapter;
	private View 							mProgress;
	private TextView						mTxtFriends;
	private TextView						mTxtFollowings;
	private TextView						mTxtFollowedBy;


	
	public RelationsActivity()
	{
		super(false, true, STAT_GROUP, "");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        setContentView(R.layout.relations);
        ((TextView) findViewById(R.id.txtMainTitle)).setText(R.string.relations);
        findViewById(R.id.btnHome).setOnClickListener(this);

        mProgress = findViewById(R.id.prgMainRelations);
        mProgress.setVisibility(View.INVISIBLE);
        
        mViewPager = findViewById(R.id.pgRelations);
        mPagerAdapter = new RelationsFragmentPagerAdapter(getSupportFragmentManager());
        mViewPager.setAdapter(mPagerAdapter);
        mViewPager.setOnPageChangeListener(this);
        
        for (int i = 0; i < MENU_ITEMS.length; i++) {
        	findViewById(MENU_ITEMS[i]).setOnClickListener(this);
        }
        
        mTxtFriends = findViewById(R.id.txtMenuFriends);
        mTxtFollowings = findViewById(R.id.txtMenuFollowings);
        mTxtFollowedBy = findViewById(R.id.txtMenuFollowedBy);
        
        // Opening on the followed-by page moves the pager from 0 to 1, so onPageSelected sets the
        // menu and sends the stat. Page 0 is already current and gets no such callback, so the
        // other branch does both by hand.
        if (getIntent() != null && getIntent().hasExtra("show_followed_by") && getIntent().getBooleanExtra("show_followed_by", false)) {
            mViewPager.setCurrentItem(1, false);
        } else {
        	setSubMenuSelected(MENU_ITEMS, R.id.menuRelationFriends);

            sendStatHit(STAT_GROUP, STAT_PAGES[0]);
        }
	}
	
	private void closeKeyboard() {
		// Hides the soft keyboard using the pager's window token. onClick calls this before every
		// tab or home action.
		final InputMethodManager inputManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		inputManager.hideSoftInputFromWindow(mViewPager.getWindowToken(), 0);
	}
	
	@Override
    protected void onSkServiceConnected() {
		super.onSkServiceConnected();
		// Labels are filled here because they read counts from mService, which is only usable once
		// the service is connected.
		onUnseenFriends();
		onUnseenFollowedBy();
		onUnseenFollowings();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// Treats the visible page as the one being left, so pausing also clears that page's unseen
		// counter.
		mPreviousPos = mViewPager.getCurrentItem();
		setUnseen();
	}
	
	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {
		showBanner();
		setSubMenuSelected(MENU_ITEMS, MENU_ITEMS[position]);
		// marks the page being left as seen before switching
		setUnseen();
		// Updated only after setUnseen, which still needs the old position.
		mPreviousPos = position;
		sendStatHit(STAT_GROUP, STAT_PAGES[position]);
	}
	
	@Override
	public void onUnseenFriends() {
		super.onUnseenFriends();
		setMenuText(mTxtFriends, mService.getUnseenFriends(), R.string.friends, R.string.friends_d);
	}

	@Override
	public void onUnseenFollowedBy() {
		super.onUnseenFollowedBy();
		setMenuText(mTxtFollowedBy, mService.getUnseenFollowedBy(), R.string.relation_followed_by, R.string.relation_followed_by_d);
	}

	/**
	 * Picks the plain title when nothing is unseen, and otherwise the counted title with the
	 * number capped: 5 gives "5", while 100 or more gives "+99". The text is posted through
	 * mHandler because setUnseen triggers the onUnseen methods from worker threads.
	 */
	private void setMenuText(final TextView menuTxtItem, int unseen, int titleRes, int plurTitleRes) {
		final String text;
		if (unseen > 0) {
			text = getString(plurTitleRes, (unseen >= 100 ? "+99" : String.valueOf(unseen)));
		} else {
			text = getString(titleRes);
		}
		mHandler.post(new Runnable() {
			@Override
			public void run() {
				menuTxtItem.setText(text);
			}
		});
	}

	@Override
	public void onUnseenFollowings() {
		super.onUnseenFollowings();
		setMenuText(mTxtFollowings, mService.getUnseenFollowings(), R.string.relation_following, R.string.relation_following_d);
	}

	@Override
	public void onClick(View v) {
		closeKeyboard();

		// Runs for every click, home included. Tab clicks then also reach onPageSelected through
		// setCurrentItem when the page actually changes.
		setSubMenuSelected(MENU_ITEMS, v.getId());
		switch (v.getId()) {
		case R.id.btnHome:
			finish();
			break;
		case R.id.menuRelationMore:
			mViewPager.setCurrentItem(3, true);
			break;
		case R.id.menuRelationFriends:
			mViewPager.setCurrentItem(0, true);
			break;
		case R.id.menuRelationFollowing:
			mViewPager.setCurrentItem(2, true);
			break;
		case R.id.menuRelationFollowedBy:
			mViewPager.setCurrentItem(1, true);
			break;
		default:
			break;
		}
	}

    private class RelationsFragmentPagerAdapter extends FragmentPagerAdapter {
    	
		public RelationsFragmentPagerAdapter(FragmentManager supportFragmentManager) {
			super(supportFragmentManager);
		}

		@Override
		public Fragment getItem(int pos) {
			Util.log("RelationsActivity", "getItem " + String.valueOf(pos));
			String kind = "";
			switch (pos) {
			case 0:
				kind = RelationsActivity.KIND_FRIEND;
				break;
			case 3:
				if (mSuggestionsFragment == null) {
					mSuggestionsFragment = new SuggestionsFragment();
				}
				return mSuggestionsFragment;
			case 2:
				kind = RelationsActivity.KIND_FOLLOWING;
				break;
			case 1:
				kind = RelationsActivity.KIND_FOLLOWED_BY;
				break;
			default:
				break;
			}

			RelationsFragment fragment;
			if (mFragments.containsKey(kind)) {
				fragment = mFragments.get(kind);
			} else { 
				fragment = RelationsFragment.newInstance(kind);
				mFragments.put(kind, fragment);
			}
			
			return fragment;
		}

		@Override
		public int getCount() {
			return NUMBER_OF_PAGES;
		}
	}
    
	/**
	 * Only pages 0 to 2 have counters, so the suggestions page is never marked. Each branch skips
	 * the request when mService is null or its count is already 0. After a successful call on its
	 * own thread, it zeroes the service counter and refreshes the label. Any exception is
	 * swallowed, leaving the count as it was.
	 */
	private void setUnseen() {
		if (mPreviousPos == 0) {
			if (mService != null) {
				if (mService.getUnseenFriends() > 0) {
					new Thread() {
						public void run() {
							try {
								if (App.mHttpCliAPI.setRelationsSeen(KIND_FRIEND)) {
									mService.setUnseenFriends(0);			
									onUnseenFriends();
								}
							} catch (Exception ex) {
							}
						}
					}.start();
				}
			}
		}
		
		if (mPreviousPos == 1) {
			if (mService != null) {
				if (mService.getUnseenFollowedBy() > 0) {
					new Thread() {
						public void run() {
							try {
								if (App.mHttpCliAPI.setRelationsSeen(KIND_FOLLOWED_BY)) {
									mService.setUnseenFollowedBy(0);
									onUnseenFollowedBy();
								}
							} catch (Exception ex) {
							}
						}
					}.start();
				}
			}
		}

		if (mPreviousPos == 2) {
			if (mService != null) {
				if (mService.getUnseenFollowings() > 0) {
					new Thread() {
						public void run() {
							try {
								if (App.mHttpCliAPI.setRelationsSeen(KIND_FOLLOWING)) {
									mService.setUnseenFollowings(0);
									onUnseenFollowings();
								}
							} catch (Exception ex) {
							}
						}
					}.start();
				}
			}
		}
	}

	@Override
	public void onStartWebActivity(String url) {
		startWebActivity(url);
	}

	@Override
	public void onStartWriteActivity(long userid) {
		startWebActivity(getWebViewURL("private_messages_write") + String.valueOf(userid));
	}

	@Override
	public void onUnfollow(long userid) {
		new UnfollowTask(userid).execute();
	}

    /**
     * Unfollows off the main thread while the progress view shows. On success the user's row in
     * the followed-by list is marked not followed. The following and friend lists are cleared
     * whatever the result.
     */
    private class UnfollowTask extends AsyncTask<Void, Void, Boolean> {
    	private long mUserId;
    	
    	public UnfollowTask(long userid) {
    		mUserId = userid;
    	}

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return App.mHttpCliAPI.relationUnfollow(mUserId);
			} catch (HttpCliException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// Returns before any view work once mStopped is set, including hiding the progress
			// view.
			if (mStopped) return;
			
			if (result) {
				if (mFragments.containsKey(KIND_FOLLOWED_BY)) {
					mFragments.get(KIND_FOLLOWED_BY).setIsFollowing(mUserId, false);
					mFragments.get(KIND_FOLLOWED_BY).notifyDataSetChanged();
				}
			}
			
			mProgress.setVisibility(View.INVISIBLE);
			
			if (mFragments.containsKey(KIND_FOLLOWING)) {
				mFragments.get(KIND_FOLLOWING).clear();
			}
			if (mFragments.containsKey(KIND_FRIEND)) {
				mFragments.get(KIND_FRIEND).clear();
			}
		}
    }
    
    @Override
    public void onBlock(long userid) {
		new BlockTask().execute(Long.valueOf(userid));
    }

    /**
     * Blacklists params[0]. Afterwards, each of the three list fragments that exists is cleared
     * even on failure, and only a successful block shows a toast.
     */
    private class BlockTask extends AsyncTask<Long, Void, Boolean> {
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}
    	
    	@Override
		protected Boolean doInBackground(Long... params) {
    		boolean success = false;
    		
			try {
				success = App.mHttpCliAPI.blacklistUser(params[0]);   
			} catch (HttpCliException e) {
				e.printStackTrace();
				success = false;
			}
			
			return success;
		}

		@Override
		protected void onPostExecute(Boolean success) {
			if (mStopped) return;

			if (mFragments.containsKey(KIND_FOLLOWED_BY)) {
				mFragments.get(KIND_FOLLOWED_BY).clear();
			}
			
			if (mFragments.containsKey(KIND_FRIEND)) {
				mFragments.get(KIND_FRIEND).clear();
			}

			if (mFragments.containsKey(KIND_FOLLOWING)) {
				mFragments.get(KIND_FOLLOWING).clear();
			}

			mProgress.setVisibility(View.INVISIBLE);
			
			if (success) {
				Toast.makeText(RelationsActivity.this, R.string.blocked, Toast.LENGTH_SHORT).show();
			}
		}
    }

	@Override
	public void onShowDialog(Fragment dialog) {
		showDialog(dialog, "dialog");
	}

	@Override
	public void onFollow(JSONObject relation, boolean remove) {
		try {
			// If the relation has no readable id_user, the exception is printed and no request is
			// made.
			new FollowTask(remove, relation.getLong("id_user")).execute();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Sends relationFollow with the remove flag. The raw response is kept in mResult so
	 * onPostExecute can read is_friend.
	 */
	private class FollowTask extends AsyncTask<Void, Void, Boolean> {
		private boolean mRemove;
		private long mUserId;
		private JSONObject mResult;
		
		public FollowTask(boolean remove, long userid) {
			mRemove = remove;
			mUserId = userid;
		}

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				mResult = App.mHttpCliAPI.relationFollow(mUserId, mRemove);
				// Any failure, including a response without a success field, yields false. mResult
				// is read later only when this returned true.
				return mResult.getBoolean("success");
			} catch (Exception e) {
				e.printStackTrace();
			} 

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mStopped) return;

			mProgress.setVisibility(View.INVISIBLE);

			// With mRemove set, the user leaves the suggestions list even when the request failed,
			// if that page has been made.
			if (mRemove && mSuggestionsFragment != null) {
				mSuggestionsFragment.removeUser(mUserId);
			}
			
			// On success the followed-by row is marked followed, the counters timer restarts and
			// the following list is cleared. The friend list is cleared only when the response
			// says is_friend; a missing field leaves it alone.
			if (result) {
				if (mFragments.containsKey(KIND_FOLLOWED_BY)) {
					mFragments.get(KIND_FOLLOWED_BY).setIsFollowing(mUserId, true);
					mFragments.get(KIND_FOLLOWED_BY).notifyDataSetChanged();
				}

				mService.startCountersTimer();

				if (mFragments.containsKey(KIND_FOLLOWING)) {
					mFragments.get(KIND_FOLLOWING).clear();
				}
				try {
					if (mResult.getBoolean("is_friend")) {
						if (mFragments.containsKey(KIND_FRIEND)) {
							mFragments.get(KIND_FRIEND).clear();
						}
					}
				} catch (JSONException e) {
				}
				
				mPagerAdapter.notifyDataSetChanged();
				
				if (mFragments.containsKey(KIND_FOLLOWING)) {
					mFragments.get(KIND_FOLLOWING).notifyDataSetChanged();
				}
				if (mFragments.containsKey(KIND_FRIEND)) {
					mFragments.get(KIND_FRIEND).notifyDataSetChanged();
				}
				if (mRemove && mSuggestionsFragment != null) {
					mSuggestionsFragment.notifyDataSetChanged();
				}
			} 
		}
	}
	
	@Override
	public void onDeleteSuggestion(long userid) {
		new DeleteSuggestionTask(userid).execute();
	}

    /**
     * Removes the user from suggestions only when the server confirms. It still refreshes the
     * suggestions list, if that fragment exists, whatever the result.
     */
    private class DeleteSuggestionTask extends AsyncTask<Void, Void, Boolean> {
    	private long mUserId;
    	
    	public DeleteSuggestionTask(long userid) {
    		mUserId = userid;
    	}

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return App.mHttpCliAPI.deleteFriendSuggestion(mUserId);
			} catch (Exception e) {
				e.printStackTrace();
			}

			return false;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mStopped) return;

			if (result) {
				if (mSuggestionsFragment != null) {
					mSuggestionsFragment.removeUser(mUserId);
				}
			}
			
			mProgress.setVisibility(View.INVISIBLE);
			
			if (mSuggestionsFragment != null) {
				mSuggestionsFragment.notifyDataSetChanged();
			}
		}
    }
    

    /**
     * Saves a shortcut in the per-user Storage off the main thread. A URL already stored is
     * updated and flagged in mExisted; otherwise the shortcut is inserted. The pseudo is returned
     * so onPostExecute can name it in either the added or the already-present toast.
     */
    private class AddShortcutTask extends AsyncTask<Shortcut, Void, String> {
    	private boolean mExisted = false;
    	
    	@Override
		protected String doInBackground(Shortcut... params) {
            Storage db = Storage.getInstance(RelationsActivity.this.getApplicationContext(), App.mUser.getId());
            Shortcut existing = db.getShortcutByURL(params[0].getURL());
            if (existing != null) {
                mExisted = true;
                db.updateShortcut(params[0]);
            } else {
                db.insertShortcut(params[0]);
            }
            
            return params[0].getPseudo();
    	}
		
    	@Override
		protected void onPostExecute(String result) {
			if (mStopped) return;

			if (!mExisted) {
	            Toast.makeText(RelationsActivity.this, RelationsActivity.this.getString(R.string.shortcut_added, result), Toast.LENGTH_SHORT).show();
			} else {
	            Toast.makeText(RelationsActivity.this, RelationsActivity.this.getString(R.string.already_in_shortcuts, result), Toast.LENGTH_SHORT).show();
			}
		}
	}

	@Override
    public void addShortcut(String pseudo, String url, String avatarURL) {
        Shortcut shortcut = new Shortcut(Shortcut.NEW, pseudo, avatarURL, url);

        new AddShortcutTask().execute(shortcut);
    }
}
