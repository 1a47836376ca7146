/*
 * Shows the current mood for editing, saves a new one with the chosen share networks, and lists
 * past moods with a delete button on each. Each service bind rebuilds the share toggles and starts
 * LoadMoodsTask. Save runs SetMoodTask, which closes the screen on success. Delete first asks for
 * confirmation and then runs DeleteMoodTask, which reloads the list. Every task's onPostExecute
 * returns early when mStopped is set.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Sets the user's mood, shared or not to the networks the user has linked, and lists and deletes
 * past moods. Started with the current mood in the extra "mood".
 */
public class Mood extends SkLoggedActivity implements View.OnClickListener {

	private EditText mEdtMood;
	private LinearLayout mShareOn;
	private View mProgress;
	private MoodsAdapter mAdapter;
	/**
	 * Holds the tapped mood's id from the delete tap until the dialog is confirmed, because the
	 * dialog callback only reads it then.
	 */
	private long mSelectedMoodId;

	public Mood() {
		// Enables stats and the banner, and files stats under group "profils_admin", page
		// "humeur".
		super(true, true, "profils_admin", "humeur");
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.mood);

		((TextView) findViewById(R.id.txtMainTitle)).setText(R.string.mood);
		findViewById(R.id.btnHome).setOnClickListener(this);
		findViewById(R.id.btnMoodSave).setOnClickListener(this);
		mProgress = findViewById(R.id.prgMood);
		mShareOn = findViewById(R.id.llShareOnContainer);

		mEdtMood = findViewById(R.id.edtMood);
		// Appending into the empty field puts the cursor after the existing mood text.
		if (getIntent().hasExtra("mood") && getIntent().getStringExtra("mood") != null) {
			mEdtMood.append(getIntent().getStringExtra("mood"));
		}

		mAdapter = new MoodsAdapter();
		((ListView) findViewById(R.id.lstMoods)).setAdapter(mAdapter);
	}

	@Override
	protected void onSkServiceConnected() {
		super.onSkServiceConnected();
		// Runs on every bind. addShareButtons clears the container first, so binding again does
		// not duplicate the toggles.
		addShareButtons();
		new LoadMoodsTask().execute();
	}

	/**
	 * One toggle per network the user has linked, on by default.
	 */
	private void addShareButtons() {
		mShareOn.removeAllViews();
		Integer[] providers = App.mUser.getExternalProviders();
		// With no linked networks there are no toggles, and a save sends an empty provider list.
		if (providers == null) {
			return;
		}
		LayoutInflater inflater = getLayoutInflater();
		for (int provider : providers) {
			ToggleButton b = (ToggleButton) inflater.inflate(R.layout.toggle_share_on, mShareOn, false);
			b.setTag(provider);
			b.setBackgroundResource(Article.SUPPORTED_SOCIAL_PROVIDERS.get(provider));
			b.setChecked(true);
			mShareOn.addView(b);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHome:
			setResult(RESULT_GO_HOME);
			finish();
			break;
		case R.id.btnMoodSave:
			String mood = mEdtMood.getText().toString().trim();
			// A text that is empty after trimming is ignored without any message.
			if (mood.length() > 0) {
				ArrayList<Integer> providers = new ArrayList<Integer>();
				for (int i = 0; i < mShareOn.getChildCount(); i++) {
					ToggleButton b = (ToggleButton) mShareOn.getChildAt(i);
					if (b.isChecked()) {
						// The tag is the Integer provider id that addShareButtons set on the
						// toggle.
						providers.add((Integer) b.getTag());
					}
				}
				new SetMoodTask(mood, providers).execute();
			}
			break;
		case R.id.btnMoodDelete:
			// The tag is the Long that getView set from the mood's "id".
			mSelectedMoodId = (Long) v.getTag();
			showDialog(SkChoiceAlertDialog.newInstance(getString(R.string.delete_mood_confirmation),
					getString(R.string.delete), getString(R.string.cancel),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							// Reads the field when the user confirms, not when the dialog is
							// built.
							new DeleteMoodTask().execute(mSelectedMoodId);
						}
					}, null, "", null, true), "confirm_delete");
			break;
		}
	}

	private class SetMoodTask extends AsyncTask<Void, Void, Boolean> {
		private final String mMood;
		private final ArrayList<Integer> mProviders;

		SetMoodTask(String mood, ArrayList<Integer> providers) {
			mMood = mood;
			mProviders = providers;
		}

		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			try {
				return App.mHttpCliAPI.setMoodAndShare(mMood, mProviders);
			} catch (HttpCliException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			// When the screen has stopped, the result is dropped and the progress view is left as
			// it is.
			if (mStopped) return;
			mProgress.setVisibility(View.INVISIBLE);
			if (result) {
				Toast.makeText(Mood.this, R.string.mood_updated, Toast.LENGTH_SHORT).show();
				// Success closes the screen. Failure keeps it open so the text can be saved again.
				finish();
			} else {
				Toast.makeText(Mood.this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
			}
		}
	}

	private class LoadMoodsTask extends AsyncTask<Void, Void, JSONArray> {
		@Override
		protected void onPreExecute() {
			mProgress.setVisibility(View.VISIBLE);
		}

		@Override
		protected JSONArray doInBackground(Void... params) {
			try {
				return App.mHttpCliAPI.getMoodList();
			} catch (HttpCliException e) {
				e.printStackTrace();
				// null tells onPostExecute that the load failed.
				return null;
			}
		}

		@Override
		protected void onPostExecute(JSONArray result) {
			if (mStopped) return;
			mProgress.setVisibility(View.INVISIBLE);
			if (result == null) {
				Toast.makeText(Mood.this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
			} else {
				mAdapter.setMoods(result);
			}
		}
	}

	private class DeleteMoodTask extends AsyncTask<Long, Void, Boolean> {
		@Override
		protected Boolean doInBackground(Long... params) {
			try {
				return App.mHttpCliAPI.deleteMood(params[0]);
			} catch (HttpCliException e) {
				e.printStackTrace();
				return false;
			}
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mStopped) return;
			if (result) {
				// The list is fetched again after a delete, not edited locally.
				new LoadMoodsTask().execute();
			} else {
				Toast.makeText(Mood.this, R.string.server_unavailable, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Past moods, newest first, as list_moods.json gives them: id, message and date (seconds).
	 */
	private class MoodsAdapter extends BaseAdapter {
		private JSONArray mMoods = new JSONArray();

		void setMoods(JSONArray moods) {
			mMoods = moods;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mMoods.length();
		}

		@Override
		public JSONObject getItem(int position) {
			// Returns null when the entry is not a JSON object.
			return mMoods.optJSONObject(position);
		}

		@Override
		public long getItemId(int position) {
			// optLong gives 0 when "id" is missing.
			return getItem(position).optLong("id");
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				convertView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE))
						.inflate(R.layout.mood_item, parent, false);
			}
			JSONObject mood = getItem(position);
			try {
				((TextView) convertView.findViewById(R.id.txtMoodMessage)).setText(mood.getString("message"));
				((TextView) convertView.findViewById(R.id.txtMoodDate)).setText(Util.formatDateTime(mood.getLong("date") * 1000));
			} catch (JSONException e) {
				e.printStackTrace();
			}
			// The delete button is bound even when the texts failed to parse, using optLong's 0 if
			// the id is missing.
			View delete = convertView.findViewById(R.id.btnMoodDelete);
			delete.setTag(mood.optLong("id"));
			delete.setOnClickListener(Mood.this);
			return convertView;
		}
	}
}
