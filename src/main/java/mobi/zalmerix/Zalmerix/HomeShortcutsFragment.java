/*
 * Shows the user's stored shortcuts as page 3 of the home pager, reloaded from Storage on every
 * resume. LoadShortcutsTask runs the query in the background, hands the cursor to the adapter, new
 * or through changeCursor, and calls setShortcutsAdapter with the row count. setShortcutsAdapter
 * shows a help panel with two add buttons when the count is zero; otherwise it attaches the grid,
 * where a tap opens a URL and a long press offers deletion. A confirmed delete runs
 * DeleteShortcutTask, which removes the row by URL and swaps in a fresh cursor. The adapter holds
 * the current cursor, and changeCursor closes the one it replaces.
 */
package mobi.zalmerix.Zalmerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

public class HomeShortcutsFragment extends SkFragment implements View.OnClickListener {

	private Home mActivity;
	private View mShortcutsView;
	private HomeShortcutsAdapter mShortcutsAdapter;
	/**
	 * Set on a long press and read later when the delete is confirmed, since the dialog runs after
	 * the listener returns.
	 */
	private String mSelectedShortcutURL;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		// Without a logged-in user the page can't be built, so the app is restarted and no view is
		// returned.
		if (App.mUser == null) {
			restartApp();
			return null;
		}

		mActivity = (Home) getActivity();
		
		mShortcutsView = inflater.inflate(R.layout.home_shortcuts, container, false);
		final ImageView imgStar = mShortcutsView.findViewById(R.id.backgroundStar);
		if (imgStar != null) {
			imgStar.getLayoutParams().width = ((Home)getActivity()).getStarWidth();
			imgStar.getLayoutParams().height = ((Home)getActivity()).getStarHeight();
		}


		((SkActivity)getActivity()).setWidthToDeviceWidth(mShortcutsView.findViewById(R.id.shortcutsContainer));

		// Marks this page as position 3 in the pager dots.
		mActivity.setDotsPosition((ViewGroup) mShortcutsView.findViewById(R.id.llPagerPosition), 3);

		((TextView) mShortcutsView.findViewById(R.id.txtMainTitle)).setText(R.string.title_shortcuts);

		mActivity.setHeaderViews(mShortcutsView);

		return mShortcutsView;
	}

	@Override
	public void onDestroy() {
		// The adapter's cursor is released with the fragment.
		if (mShortcutsAdapter != null)
			mShortcutsAdapter.changeCursor(null);
		super.onDestroy();
	}

	@Override
	public View getLayout() {
		return mShortcutsView;
	}

	@Override
	public void onResume() {
		super.onResume();
		// The shortcuts reload on every resume, so changes made on other screens appear on return.
		mTasks.add(new LoadShortcutsTask((SkActivity)getActivity(), this).execute());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnAddShortcutBySearch:
			startActivityForResult(new Intent(mActivity, Search.class), 501);
			break;

		case R.id.btnAddShortcutByFriends:
			mActivity.startFriendsActivity(false);
			break;

		default:
			break;
		}
	}

	/**
	 * Static, so it reaches the fragment only through the reference passed in.
	 */
	private static class LoadShortcutsTask extends AsyncTask<Void, Void, Cursor> {

		private SkActivity mActivity;
		private HomeShortcutsFragment mFragment;
		private int mTotalCount;

		public LoadShortcutsTask(SkActivity activity, HomeShortcutsFragment fragment) {
			mActivity = activity;
			mFragment = fragment;
		}

		@Override
		protected Cursor doInBackground(Void... params) {
			Storage storage = Storage.getInstance(mActivity, App.mUser.getId());

			Cursor recentsCursor = storage.getShortcuts();
			// The count is read in the background and later decides between the help panel and the
			// grid.
			mTotalCount = recentsCursor.getCount();
			return recentsCursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			if (mActivity != null && !mActivity.mStopped && !mFragment.isDetached()) {
				if (mFragment.mShortcutsAdapter == null) {
					mFragment.mShortcutsAdapter = new HomeShortcutsAdapter(mActivity, cursor);
				} else {
					mFragment.mShortcutsAdapter.changeCursor(cursor);
				}
				mFragment.setShortcutsAdapter(mTotalCount);
			} else if (cursor != null) {
				cursor.close();
			}
		}
	}

	private class DeleteShortcutTask extends AsyncTask<String, Void, Cursor> {

		private int totalCount;

		@Override
		protected Cursor doInBackground(String... params) {

			Storage storage = Storage.getInstance(getActivity(), App.mUser.getId());
			Shortcut shortcut = storage.getShortcutByURL(params[0]);

			// No shortcut with this URL means nothing is deleted and onPostExecute returns at
			// once.
			if (shortcut == null)
				return null;

			storage.deleteShortcut(shortcut.getId());
			Cursor recentsCursor = storage.getShortcuts();
			totalCount = recentsCursor.getCount();
			return recentsCursor;
		}

		@Override
		protected void onPostExecute(Cursor cursor) {
			if (cursor == null)
				return;
			
			if (mActivity != null && !mActivity.mStopped) {
				mShortcutsAdapter.changeCursor(cursor);
				mShortcutsAdapter.notifyDataSetChanged();
				// Deleting the last shortcut shows the help panel through setShortcutsAdapter(0);
				// the grid keeps the now-empty adapter.
				if (totalCount == 0)
					setShortcutsAdapter(0);
			} else {
				cursor.close();
			}
		}
	}

	/**
	 * Does nothing unless the view, the adapter and the help panel all exist. With zero shortcuts
	 * it shows the help panel and wires its two buttons, and the adapter is not attached to the
	 * grid. Otherwise it hides the panel and attaches the adapter together with the tap and
	 * long-press listeners.
	 */
	private void setShortcutsAdapter(int totalCount) {
		if (mShortcutsView != null && mShortcutsAdapter != null) {
			if (mShortcutsView.findViewById(R.id.shortcutHelp) != null) {
				final GridView grdShortcuts = mShortcutsView.findViewById(R.id.grdShortcuts);
				if (totalCount == 0) {
					mShortcutsView.findViewById(R.id.shortcutHelp).setVisibility(View.VISIBLE);
					mShortcutsView.findViewById(R.id.btnAddShortcutByFriends).setOnClickListener(this);
					mShortcutsView.findViewById(R.id.btnAddShortcutBySearch).setOnClickListener(this);
				} else {

					mShortcutsView.findViewById(R.id.shortcutHelp).setVisibility(View.INVISIBLE);

					grdShortcuts.setAdapter(mShortcutsAdapter);

					grdShortcuts.setOnItemClickListener(new AdapterView.OnItemClickListener() {

						@Override
						public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
							// The tag is the shortcut URL set by HomeShortcutsAdapter.
							mActivity.startWebActivity((String) view.getTag());

						}
					});

					grdShortcuts.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

						@Override
						public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {

							mSelectedShortcutURL = (String) view.getTag();

							SkChoiceAlertDialog dialog = SkChoiceAlertDialog.newInstance(
									getString(R.string.confirm_delete_shortcut),
									getString(R.string.delete),
									getString(R.string.cancel),
									new DialogInterface.OnClickListener() {
										@Override
										public void onClick(DialogInterface dialog, int which) {
											// The delete runs in the background with the URL saved
											// at the long press.
											new DeleteShortcutTask().execute(new String[] { mSelectedShortcutURL });
										}}, null, "", null, true);

							mActivity.showDialog(dialog, "confirm_delete");

							// Returning true consumes the long press, so no tap is also delivered
							// for it.
							return true;
						}
					});
				}
				mShortcutsAdapter.notifyDataSetChanged();
			}
		}
	}
}
