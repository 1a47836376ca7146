/*
 * Screen that loads friend suggestions from the server once its view is created and shows them
 * through a SuggestionsAdapter. A background task marks the adapter as loading, fetches the users
 * array through the shared API client off the main thread, then appends each entry and shows
 * either an empty-state view or a short error message. The hosting activity receives the row
 * actions, since it is passed to the adapter as its listener. removeUser and notifyDataSetChanged
 * let the host change the list once the view exists and do nothing before.
 */
package mobi.zalmerix.Zalmerix;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionsFragment extends Fragment {

    private View mNoSuggestion;
    private ProgressBar mProgress;
    private SuggestionsAdapter mAdapter;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.suggestions_fragment, container, false);

        // The empty view and the progress bar both start hidden; the task decides which to show.
        mNoSuggestion = v.findViewById(R.id.empty);
        mNoSuggestion.setVisibility(View.INVISIBLE);
        mProgress = v.findViewById(R.id.prgRelations);
        mProgress.setVisibility(View.INVISIBLE);

        ListView lstRelations = v.findViewById(R.id.lstRelations);
        // The activity is cast to the listener type, so a host that does not implement it fails
        // here with a ClassCastException.
        mAdapter = new SuggestionsAdapter(getActivity().getApplicationContext(), (RelationsAdapter.RelationsAdapterListener) getActivity());
        lstRelations.setAdapter(mAdapter);

        // A new load starts each time the view is created.
        new LoadSuggestionsTask().execute();
        return v;
    }

    public void notifyDataSetChanged() {
        // mAdapter is null until onCreateView has run, so calls made earlier are ignored.
        if (mAdapter != null)
            mAdapter.notifyDataSetChanged();
    }

    public void removeUser(long userId) {
        if (mAdapter != null) {
            mAdapter.remove(userId);
            mAdapter.notifyDataSetChanged();
        }
    }

    // loads the friends suggestions
    private class LoadSuggestionsTask extends AsyncTask<Void, Integer, Boolean> {

        private JSONArray mList;

        @Override
        protected void onPreExecute() {
            mNoSuggestion.setVisibility(View.INVISIBLE);
            mAdapter.setLoading(true);
            mAdapter.notifyDataSetChanged();
            // The full-screen spinner shows only when the adapter has no rows at all.
            if (mAdapter.getCount() == 0)
                mProgress.setVisibility(View.VISIBLE);
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            try {
                // Any exception, including a response without a users array, ends in false.
                JSONObject result = App.mHttpCliAPI.getSuggestions();
                mList = result.getJSONArray("users");
                return true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }

        protected void onPostExecute(Boolean result) {

            // Skips all UI work if the fragment was detached or lost its activity before the
            // request finished.
            if (SuggestionsFragment.this.isDetached() || getActivity() == null)
                return;

            mAdapter.setLoading(false);
            mAdapter.notifyDataSetChanged();
            mProgress.setVisibility(View.INVISIBLE);

            if (result) {
                // Entries are appended to what the adapter already holds; an entry that is not an
                // object is logged and skipped.
                for (int i = 0; i < mList.length(); i++) {
                    try {
                        JSONObject sug = mList.getJSONObject(i);
                        mAdapter.add(sug);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Checked only after a successful load; a failure shows a toast instead of the
                // empty view.
                if (mAdapter.getCount() == 0)
                    mNoSuggestion.setVisibility(View.VISIBLE);
                mAdapter.notifyDataSetChanged();
            } else {
                Toast.makeText(getActivity(), R.string.server_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }
}
