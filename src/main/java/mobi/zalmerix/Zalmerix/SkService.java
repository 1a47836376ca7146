/*
 * Keeps seven counters of the logged-in user, refreshed from HttpCliAPI.getCounters by a daemon
 * Timer that polls at once and then every minute once a client binds. After each poll, the
 * SkLoggedActivity set through setActivity gets one callback, on the timer thread, for each
 * counter that changed. The instance lock guards the counters, the timer and that activity.
 */
package mobi.zalmerix.Zalmerix;

import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;

import org.json.JSONObject;

import java.util.Timer;
import java.util.TimerTask;

/**
 * Polls the user's counters (get_counters.json) while a logged-in screen is bound, and tells that
 * screen about each counter that changed.
 */
public class SkService extends Service {
	/** Time between two polls, in milliseconds. */
	private static final long COUNTERS_PERIOD = 60000;

	private final IBinder mBinder = new SkBinder();
	private Timer mTimer;
	private SkLoggedActivity mActivity;

	/**
	 * Counters start at zero, so the first poll reports each counter the server gives as non-zero.
	 */
	private int mUnreadMessages;
	private int mUnreadBlogComs;
	private int mUnreadAlerts;
	private int mUnseenRelations;
	private int mUnseenFriends;
	private int mUnseenFollowedBy;
	private int mUnseenFollowings;

	public class SkBinder extends Binder {
		SkService getService() {
			return SkService.this;
		}
	}

	@Override
	public IBinder onBind(Intent intent) {
		// Each call restarts the timer, so a poll runs at once.
		startCountersTimer();
		return mBinder;
	}

	@Override
	public void onDestroy() {
		stopCountersTimer();
		super.onDestroy();
	}

	/**
	 * The screen told about counter changes; null when none is bound.
	 */
	public synchronized void setActivity(SkLoggedActivity activity) {
		mActivity = activity;
	}

	/**
	 * Polls now, then every COUNTERS_PERIOD.
	 */
	public synchronized void startCountersTimer() {
		stopCountersTimer();
		mTimer = new Timer("counters", true);
		mTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				loadCounters();
			}
		}, 0, COUNTERS_PERIOD);
	}

	private synchronized void stopCountersTimer() {
		if (mTimer != null) {
			mTimer.cancel();
			mTimer = null;
		}
	}

	/**
	 * The request runs outside the lock, so getters don't wait on the network. On HttpCliException
	 * this poll is dropped and the counters keep their values.
	 */
	private void loadCounters() {
		JSONObject json;
		try {
			json = App.mHttpCliAPI.getCounters();
		} catch (HttpCliException e) {
			Util.log("SkService", e.getMessage());
			return;
		}
		SkLoggedActivity activity;
		boolean messages, blogComs, alerts, relations, friends, followedBy, followings;
		synchronized (this) {
			activity = mActivity;
			// The old field is read before the assignment, so the flag is true only when the value
			// changed. An absent key falls back to the current value and counts as unchanged.
			// Example: 3 stored and 5 received gives true and stores 5.
			messages = mUnreadMessages != (mUnreadMessages = json.optInt("unread_messages", mUnreadMessages));
			blogComs = mUnreadBlogComs != (mUnreadBlogComs = json.optInt("unread_blog_comments", mUnreadBlogComs));
			alerts = mUnreadAlerts != (mUnreadAlerts = json.optInt("unread_alerts", mUnreadAlerts));
			relations = mUnseenRelations != (mUnseenRelations = json.optInt("unseen_relations", mUnseenRelations));
			friends = mUnseenFriends != (mUnseenFriends = json.optInt("unseen_friends", mUnseenFriends));
			followedBy = mUnseenFollowedBy != (mUnseenFollowedBy = json.optInt("unseen_followed_by", mUnseenFollowedBy));
			followings = mUnseenFollowings != (mUnseenFollowings = json.optInt("unseen_followings", mUnseenFollowings));
		}
		// With no screen bound the counters still update, so a later poll will not report this
		// change.
		if (activity == null) {
			return;
		}
		if (messages) activity.onUnreadMessage();
		if (blogComs) activity.onUnreadBlogComment();
		if (alerts) activity.onUnreadAlerts();
		if (relations) activity.onUnseenRelations();
		if (friends) activity.onUnseenFriends();
		if (followedBy) activity.onUnseenFollowedBy();
		if (followings) activity.onUnseenFollowings();
	}

	public synchronized int getUnreadMessages() {
		return mUnreadMessages;
	}

	public synchronized int getUnreadBlogComs() {
		return mUnreadBlogComs;
	}

	public synchronized int getUnreadAlerts() {
		return mUnreadAlerts;
	}

	public synchronized int getUnseenRelations() {
		return mUnseenRelations;
	}

	public synchronized int getUnseenFriends() {
		return mUnseenFriends;
	}

	/**
	 * If the server still gives a value other than the one set here, the next poll reports it as a
	 * change.
	 */
	public synchronized void setUnseenFriends(int n) {
		mUnseenFriends = n;
	}

	public synchronized int getUnseenFollowedBy() {
		return mUnseenFollowedBy;
	}

	public synchronized void setUnseenFollowedBy(int n) {
		mUnseenFollowedBy = n;
	}

	public synchronized int getUnseenFollowings() {
		return mUnseenFollowings;
	}

	public synchronized void setUnseenFollowings(int n) {
		mUnseenFollowings = n;
	}
}
