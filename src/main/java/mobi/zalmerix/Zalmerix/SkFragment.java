/*
 * Fragment base that keeps a list of background tasks while it is resumed. The list is made fresh
 * on each resume, and on pause every task in it is cancelled and the list dropped. Subclasses
 * supply their layout view and can restart the app from Launch.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

public abstract class SkFragment extends Fragment {

	/**
	 * Non-null only between onResume and onPause, so tasks can be added only while the fragment is
	 * resumed.
	 */
	protected List<AsyncTask> mTasks;

    @Override
    public void onResume() {
        super.onResume();

        mTasks = new ArrayList<AsyncTask>();
    }

    @Override
    public void onPause() {
        super.onPause();

        for (AsyncTask t : mTasks) {
            if (t != null) {
                // cancel(true) also interrupts a task that is already running.
                t.cancel(true);
            }
        }

        mTasks = null;
    }

// abstract method

    abstract View getLayout();

    // Protected methods

    protected void restartApp() {
        Intent intent = new Intent(getActivity(), Launch.class);
        // CLEAR_TOP removes the activities above an existing Launch before the host activity
        // finishes.
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        getActivity().finish();
    }
}
