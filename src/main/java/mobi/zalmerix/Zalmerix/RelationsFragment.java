/*
 * Shows one kind of relation list (following, followed_by, or friends for any other kind) in a
 * paged ListView, with a search box and, for friends, an all/online toggle. Three AsyncTasks fill
 * the one shared adapter. LoadRelationsTask appends the next page when scrolling reaches the end.
 * SearchRelationsTask and LoadOnlineFriendsTask replace the list with a single unpaged result.
 * mMode, mPage, mHasMore and mLoading carry state between the tasks, and leaving ALL mode makes
 * the next paged load start again from page 1. Typing in the search box is debounced on a Timer
 * that exists only from onResume to onPause.
 */
package mobi.zalmerix.Zalmerix;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.fragment.app.Fragment;

import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelationsFragment extends Fragment implements AbsListView.OnScrollListener,
		CompoundButton.OnCheckedChangeListener, View.OnClickListener
{
	/**
	 * ALL is the paged list; SEARCH and ONLINE_FRIENDS mean the list holds one replacement result,
	 * so paging must restart before appending again.
	 */
	private enum MODE { ALL, SEARCH, ONLINE_FRIENDS }
	
	private String mKind;
	private MODE mMode;
	/**
	 * mLoading blocks a second paged load while one runs. mHasMore turns false after the last page
	 * and in search or online mode, which stops loads started by scrolling.
	 */
	private boolean mLoading, mHasMore;
	/**
	 * Last page requested. It starts at 0 and LoadRelationsTask increments it before fetching, so
	 * the first request asks for page 1.
	 */
	private int mPage;
	private ProgressBar mProgress;
	private RelationsAdapter mAdapter;
	private EditText mEdtSearch;
	private TextView mTxtEmptyList, mTxtNb;
	private ToggleButton mTglOnline;
	private Handler mHandler = new Handler();
	private Timer mTimer;
	private TimerTask mTimerTask;
	/**
	 * Total from the last paged response. It lives on the fragment so that a recreated view can
	 * show it again; 0 means there is nothing to show yet.
	 */
	private int mTotal = 0;
	
	public static RelationsFragment newInstance(String kind)
	{
        Bundle args = new Bundle();
        args.putString("kind", kind);
        RelationsFragment fragment = new RelationsFragment();
        fragment.setArguments(args);
        return fragment;
    }
	
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
	    super.onCreate(savedInstanceState);
	    mKind = getArguments().getString("kind");
	    mMode = MODE.ALL;
		mLoading = false;
		mHasMore = true;
		mPage = 0;
		
		// Any kind other than following or followed_by gets FriendsAdapter. The host activity must
		// be a SkLoggedActivity that implements RelationsAdapterListener, or these casts throw.
		if (mKind.equals("following"))
			mAdapter = new FollowingsAdapter(getActivity(), (RelationsAdapter.RelationsAdapterListener)getActivity(),
					((SkLoggedActivity)getActivity()).getService());
		else if (mKind.equals("followed_by"))
			mAdapter = new FollowedByAdapter(getActivity(), (RelationsAdapter.RelationsAdapterListener)getActivity(),
					((SkLoggedActivity)getActivity()).getService());
		else
			mAdapter = new FriendsAdapter(getActivity(), (RelationsAdapter.RelationsAdapterListener)getActivity(),
					((SkLoggedActivity)getActivity()).getService());
	}
	
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		Util.log("RelationsFragment", "onCreateView " + mKind);
		// Inflate the layout for this fragment
		View v = inflater.inflate(R.layout.relations_fragment, container, false);
		
    	mProgress = v.findViewById(R.id.prgRelations);
    	mProgress.setVisibility(View.INVISIBLE);
    	
    	ListView lstRelations = v.findViewById(R.id.lstRelations);
    	lstRelations.setAdapter(mAdapter);
    	lstRelations.setOnScrollListener(this);
    	
    	mTxtEmptyList = v.findViewById(R.id.empty);
		mTxtEmptyList.setVisibility(View.INVISIBLE);
		
		mTxtNb = v.findViewById(R.id.txtNbRelations);
		// On a recreated view, this restores the count line from the last load.
		if (mTotal > 0)
			setTextTotal();
		
		mTglOnline = v.findViewById(R.id.tglOnlineFriends);
		mEdtSearch = v.findViewById(R.id.edtSearchFriend);
		
		// Checked means all friends. The listener is attached after setChecked(true), so this
		// initial check starts no load.
		if (mKind.equals("friend"))
		{
			mTglOnline.setChecked(true);
			mTglOnline.setOnCheckedChangeListener(this);
			v.findViewById(R.id.txtAll).setOnClickListener(this);
			v.findViewById(R.id.txtOnline).setOnClickListener(this);
			mEdtSearch.setHint(R.string.search_friend);
		}
		else if (mKind.equals("followed_by"))
		{
			mTglOnline.setVisibility(View.GONE);
			v.findViewById(R.id.txtAll).setVisibility(View.GONE);
			v.findViewById(R.id.txtOnline).setVisibility(View.GONE);
			mEdtSearch.setHint(R.string.search_followed_by);
		}
		else if (mKind.equals("following"))
		{
			mTglOnline.setVisibility(View.GONE);
			v.findViewById(R.id.txtAll).setVisibility(View.GONE);
			v.findViewById(R.id.txtOnline).setVisibility(View.GONE);
			mEdtSearch.setHint(R.string.search_following);
		}

		// The watcher is attached only while the box has focus, so text set while it is unfocused
		// starts no search or reload.
		mEdtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
					mEdtSearch.addTextChangedListener(mTextWatcher);
				else
					mEdtSearch.removeTextChangedListener(mTextWatcher);
			}
		});
		
		return v;
	}


	private TextWatcher mTextWatcher = new TextWatcher()
	{
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count)
		{
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after)
		{
		}

		@Override
		public void afterTextChanged(Editable s)
	    {
			// Trimmed, so typing only spaces counts as an empty box.
			final String query = s.toString().trim();
			try
			{
				// Each non-empty edit cancels the pending search and schedules a new one 250 ms
				// ahead. Typing "abc" in quick keystrokes therefore searches only "abc", once
				// typing pauses for 250 ms.
				if (query.length() > 0)
				{
					if (mTimerTask != null)
					{
						mTimerTask.cancel();
						mTimer.purge();
						mTimerTask = null;
					}
					
					if (mTimerTask == null)
					{
						mTimerTask = new TimerTask()
				        {
				            @Override
				            public void run()
				            {
				            	// The TimerTask runs on the timer's own thread, so the AsyncTask
				            	// is started through mHandler instead of from that thread.
				            	Runnable r = new Runnable()
								{
				            		public void run()
				            		{
				            			new SearchRelationsTask().execute(query.toString());
				            		}
				            	};
				            	mHandler.post(r);
				            }
				        };
				    }
			        mTimer.schedule(mTimerTask, 250);
				}
				else
				{
					// An emptied box drops any pending search and goes back to the paged list,
					// unless a paged load is already running.
					if (mTimerTask != null)
					{
						mTimerTask.cancel();
						mTimer.purge();
						mTimerTask = null;
					}
					
					if (!mLoading)
						new LoadRelationsTask().execute();
				}
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
	    }
	};
	
	@Override
	public void onResume()
	{
		super.onResume();
		// A new Timer on each resume, because onPause cancels the old one and a cancelled Timer
		// cannot schedule again.
		mTimer = new Timer();
	}
	
	@Override
    public void onPause()
    {
		super.onPause();
		
		// Stops any search still waiting on the timer while the fragment is paused.
		if (mTimer != null)
    		mTimer.cancel();
    	
    	if (mTimerTask != null)
    		mTimerTask.cancel();
    }
	
	public void notifyDataSetChanged()
    {
    	if (mAdapter != null)
    		mAdapter.notifyDataSetChanged();
    }
	
	public void setIsFollowing(long id, boolean isFollowing)
	{
		if (mAdapter != null)
		{
			mAdapter.setIsFollowing(id, isFollowing);
			mAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Returns to the state onCreate sets, so the next scroll to the end loads page 1 into an empty
	 * list. mTotal and the empty-list text are left unchanged.
	 */
	public void clear()
	{
		if (mAdapter != null)
		{
			mMode = MODE.ALL;
			mLoading = false;
			mHasMore = true;
			mPage = 0;
			mAdapter.clearList();
			mAdapter.notifyDataSetChanged();
		}
	}
	
	@Override
	public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount)
	{
		// Example: first 10, visible 5, total 15 gives 15 >= 15, so a load starts. An empty list
		// also passes, since 0 + 0 >= 0.
		boolean nearEnd = (firstVisibleItem + visibleItemCount >= totalItemCount);
		if (nearEnd)
			Util.log("RelationsFragment", mKind + " " + String.valueOf(mPage) + " " + String.valueOf(mHasMore) + " " + String.valueOf(mLoading));
		if (nearEnd && mHasMore && !mLoading)
			new LoadRelationsTask().execute();
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int scrollState)
	{
	}
	
	private void setTextTotal()
	{
		if (mKind.equals("friend"))
			mTxtNb.setText(getString(R.string.d_friends, mTotal));
		else if (mKind.equals("following"))
			mTxtNb.setText(getString(R.string.d_following, mTotal));
		else if (mKind.equals("followed_by"))
			mTxtNb.setText(getString(R.string.d_followed_by, mTotal));
	}

	/**
	 * Checked runs a paged load. Coming from online mode, that load resets to page 1. Unchecked
	 * replaces the list with online friends.
	 */
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked)
	{
		if (isChecked)
			new LoadRelationsTask().execute();
		else
			new LoadOnlineFriendsTask().execute();
	}

	/**
	 * The labels only move the toggle. CompoundButton reports a change only when the state really
	 * changes, so tapping the current label loads nothing.
	 */
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.txtAll:
			mTglOnline.setChecked(true);
			break;
		case R.id.txtOnline:
			mTglOnline.setChecked(false);
			break;			
		}
	}
	
	
	private class LoadRelationsTask extends AsyncTask<Void, Integer, Boolean>
	{
		private JSONArray mList;
		
		@Override
		protected void onPreExecute()
		{
			Util.log("RelationsFragment", "LoadRelationsTask run" + String.valueOf(mPage));
			mLoading = true;
			
			// Leaving search or online mode clears the replaced list and resets the page, so the
			// next page fetched is 1 and not appended to foreign rows.
			if (mMode != MODE.ALL)
			{
				mTxtEmptyList.setVisibility(View.INVISIBLE);
				mAdapter.clearList();
				mPage = 0;
				mMode = MODE.ALL;
			}
			
			// The page is incremented before fetching. Each failure path below decrements it
			// again, so a retry asks for the same page.
			mPage++;
			
			mAdapter.setLoading(true);
			mAdapter.notifyDataSetChanged();
			// The full-screen progress bar shows only when the list is empty; otherwise the
			// adapter's loading state signals the fetch.
			if (mAdapter.getCount() == 0)
				mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(Void... params)
		{	
			try
			{
				// Runs off the UI thread; mTotal and mHasMore are written here and read later on
				// the UI thread.
				JSONObject result = App.mHttpCliAPI.getRelations(mKind, mPage);
				mTotal = result.getInt("nb_relations");
				// Example: with max_page 3, after page 2 the check is 3 > 2, so more pages remain;
				// after page 3 it is false and scrolling stops loading.
				mHasMore = result.getInt("max_page") > mPage;
				mList = result.getJSONArray("relations");
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			// With no activity, nothing is shown. The page increment is undone and mLoading is
			// released so a later scroll can retry.
			if (isDetached() || getActivity() == null)
			{
				mPage--;
				mAdapter.setLoading(false);
				mAdapter.notifyDataSetChanged();
				mLoading = false;
				return;
			}
			
			mTxtEmptyList.setVisibility(View.INVISIBLE);
			if (success)
			{
				JSONObject jsonObj;
				// Entries that are not JSON objects are skipped silently.
				for (int i = 0; i < mList.length(); i++)
				{
					try
					{
						jsonObj = mList.getJSONObject(i);
						mAdapter.add(jsonObj);
					}
					catch (JSONException e) { }
				}
				setTextTotal();
				mAdapter.notifyDataSetChanged();
			}
			else
			{
				mPage--;
				Toast.makeText(getActivity(), R.string.server_unavailable,
					Toast.LENGTH_SHORT).show();
			}
			
			mProgress.setVisibility(View.INVISIBLE);
			mAdapter.setLoading(false);
			mAdapter.notifyDataSetChanged();
			// mLoading is released last, after the view reflects the result, so onScroll cannot
			// start the next page early.
			mLoading = false;
		}
	}
	
	private class SearchRelationsTask extends AsyncTask<String, Integer, Boolean>
	{
		private JSONArray mList;
		
		@Override
		protected void onPreExecute()
		{
			Util.log("RelationsFragment", "SearchRelationsTask run");
			
			// SEARCH mode and no more pages: scrolling cannot append paged rows to the results,
			// and the next paged load restarts from page 1.
			mMode = MODE.SEARCH;
			mHasMore = false;
			
			mAdapter.setLoading(true);
			mAdapter.clearList();
			mAdapter.notifyDataSetChanged();
			mTxtEmptyList.setVisibility(View.INVISIBLE);
			if (mAdapter.getCount() == 0)
				mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// params[0] is the trimmed query captured by the text watcher.
				mList = App.mHttpCliAPI.searchRelations(mKind, params[0]);
				mHasMore = false;
				mPage = 1;
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			// If detached, the results are discarded; unlike the paged load, there is no counter
			// to roll back.
			if (isDetached() || getActivity() == null)
				return;
			
			mAdapter.setLoading(false);
			mAdapter.notifyDataSetChanged();
			mProgress.setVisibility(View.INVISIBLE);
			
			if (success)
			{
				// Cleared again before filling, so the list holds only this response.
				mAdapter.clearList();
				
				JSONObject jsonObj = null;
				for (int i = 0; i < mList.length(); i++)
				{
					try
					{
						jsonObj = mList.getJSONObject(i);
						mAdapter.add(jsonObj);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				mAdapter.notifyDataSetChanged();
				// The empty-list text appears only when the response produced no rows.
				if (mAdapter.getCount() == 0)
					mTxtEmptyList.setVisibility(View.VISIBLE);
			}
			else
				Toast.makeText(getActivity(), R.string.server_unavailable,
						Toast.LENGTH_SHORT).show();
		}
	}
	
	private class LoadOnlineFriendsTask extends AsyncTask<String, Integer, Boolean>
	{
		private JSONArray mList;
		
		@Override
		protected void onPreExecute()
		{
			Util.log("RelationsFragment", "LoadOnlineFriendsTask run");
			
			// Same replace-the-list flow as the search, for the online friends of the logged user.
			mMode = MODE.ONLINE_FRIENDS;
			mHasMore = false;
			
			mAdapter.setLoading(true);
			mAdapter.clearList();
			mAdapter.notifyDataSetChanged();
			mTxtEmptyList.setVisibility(View.INVISIBLE);
			if (mAdapter.getCount() == 0)
				mProgress.setVisibility(View.VISIBLE);
		}
		
		@Override
		protected Boolean doInBackground(String... params)
		{
			try
			{
				// The online response keeps its array under the same "relations" key as the paged
				// response.
				mList = App.mHttpCliAPI.onlineFriends().getJSONArray("relations");
				mHasMore = false;
				mPage = 1;
				return true;
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			return false;
		}
		
		@Override
		protected void onPostExecute(Boolean success)
		{
			if (isDetached() || getActivity() == null)
				return;
			
			mAdapter.setLoading(false);
			mAdapter.notifyDataSetChanged();
			mProgress.setVisibility(View.INVISIBLE);
			
			if (success)
			{
				mAdapter.clearList();
				
				JSONObject jsonObj = null;
				for (int i = 0; i < mList.length(); i++)
				{
					try
					{
						jsonObj = mList.getJSONObject(i);
						mAdapter.add(jsonObj);
					}
					catch (JSONException e)
					{
						e.printStackTrace();
					}
				}
				mAdapter.notifyDataSetChanged();
				if (mAdapter.getCount() == 0)
					mTxtEmptyList.setVisibility(View.VISIBLE);
			}
			else
				Toast.makeText(getActivity(), R.string.server_unavailable,
						Toast.LENGTH_SHORT).show();
		}
	}
}
