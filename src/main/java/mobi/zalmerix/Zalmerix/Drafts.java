/*
 * Lists the user's article drafts kept in local Storage and lets the user open one in
 * PublishArticle or delete it after a confirmation. Loading waits for onSkServiceConnected;
 * LoadDraftsTask then reads a Cursor off the UI thread and hands it to DraftsAdapter. Deleting
 * keeps the draft id in mSelectedDraftId, removes the draft in DeleteDraftTask and then reloads
 * the list.
 */
package mobi.zalmerix.Zalmerix;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

/*
 * ドラフトクラス
 * Description: ドラフトリストのローディングクラスファイルです。
*/
public class Drafts extends SkLoggedActivity implements View.OnClickListener {
	private ListView mListView;
	private DraftsAdapter mAdapter;
	/**
	 * Draft id taken from the delete button's tag and held until the confirmation's positive
	 * button runs DeleteDraftTask.
	 */
	private int mSelectedDraftId;
	
	public Drafts() {
    	super(true, true, "admin_blog", "drafts");
	}
	
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.drafts);
		((TextView) findViewById(R.id.txtMainTitle)).setText(R.string.article_drafts_title);
		findViewById(R.id.btnHome).setOnClickListener(this);
		mListView = findViewById(R.id.listDrafts);
		// The adapter starts with no cursor; the list fills once the service connects.
		mAdapter = new DraftsAdapter(this, null, this);
		mListView.setAdapter(mAdapter);
	}

	@Override
	protected void onDestroy() {
		// The adapter's last cursor is released with the screen.
		mAdapter.changeCursor(null);
		super.onDestroy();
	}

	/** Osebna metoda, ki se izvede ob povezavi */
	protected void onSkServiceConnected() {
		super.onSkServiceConnected();
		
		new LoadDraftsTask().execute();		
	}

	/** Je klicana, ko pride do dogodka `klik` v vmesniku */
	public void onClick(View v) {
		switch(v.getId()) {
		case R.id.btnHome:
			// RESULT_GO_HOME tells the caller the user went home from here.
			setResult(RESULT_GO_HOME);
			finish();
			break;
		case R.id.llDraftSummary:
		case R.id.btnDraftEdit:
			Intent intent = new Intent(this, PublishArticle.class);
			// The row and the edit button both carry the draft id as their tag, which is passed to
			// the editor as draft_id.
			intent.putExtra("draft_id", (Integer) v.getTag());
			startActivityForResult(intent, 1);
			break;
		case R.id.btnDraftDelete:
			mSelectedDraftId = (Integer) v.getTag();
			showDialog(SkChoiceAlertDialog.newInstance(getString(R.string.delete_draft_confirmation),
					getString(R.string.delete), getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							new DeleteDraftTask().execute();
						}
					},
					null,
					"", null, true), "confirm_delete");
			break;
		}
	}
	
	/** Operacije v ozadju pri nalaganju dnevnikov */
	private class LoadDraftsTask extends AsyncTask<Void, Void, Cursor> {
		protected void onPreExecute() {
			findViewById(R.id.prgDrafts).setVisibility(View.VISIBLE);
		}

		protected Cursor doInBackground(Void... params) {
			return Storage.getInstance(getApplicationContext(), App.mUser.getId()).getDrafts();
		}
		
		protected void onPostExecute(Cursor result) {
			// If the screen stopped in the meantime, the cursor is closed here because no adapter
			// takes it.
			if (mStopped) {
				result.close();
				return;
			}
			// The adapter takes the new cursor; onDestroy hands it null when the screen goes away.
			mAdapter.changeCursor(result);
			mAdapter.notifyDataSetChanged();
			findViewById(R.id.prgDrafts).setVisibility(View.INVISIBLE);
		}
	}

	/** Operacije v ozadju pri brisanju dnevnikov */
	private class DeleteDraftTask extends AsyncTask<Void, Void, Void> {
		protected Void doInBackground(Void... params) {
			Storage.getInstance(getApplicationContext(), App.mUser.getId()).removeDraft(mSelectedDraftId);
			return null;
		}

		protected void onPostExecute(Void result) {
			// The list is reloaded after each delete so that it matches storage.
			new LoadDraftsTask().execute();
		}
	}
}
