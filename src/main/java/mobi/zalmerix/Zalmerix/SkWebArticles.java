/*
 * Extends the web page activity with a header link to the article drafts screen, added once the
 * service connects. Its counter is filled with the current user's draft count, read from Storage
 * off the main thread.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Intent;
import android.os.AsyncTask;
import android.view.View;
import android.widget.TextView;

public class SkWebArticles extends SkWebActivity {

    @Override
    protected void onSkServiceConnected() {
    	super.onSkServiceConnected();
        
        final TextView central_btn_text = findViewById(R.id.txtHeaderRight);
        central_btn_text.setText(R.string.article_drafts_title);
        central_btn_text.setVisibility(View.VISIBLE);
        central_btn_text.setOnClickListener(this);
        
        new SetDraftsCountTask().execute();
    }

	/**
	 * Only the drafts label is handled here; other clicks, including home and the shortcut button,
	 * go to SkWebActivity.
	 */
	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.txtHeaderRight) {
            startActivityForResult(new Intent(this, Drafts.class), 0);
		} else {
			super.onClick(v);
		}
	}
	
	private class SetDraftsCountTask extends AsyncTask<Void, Void, Integer>{
		@Override
		protected Integer doInBackground(Void... params) {
	        Storage storage = Storage.getInstance(getApplicationContext(), App.mUser.getId());
	        return storage.getDraftsCount();
		}
		
		@Override
		protected void onPostExecute(Integer result) {
			TextView central_btn_nb = findViewById(R.id.txtHeaderRightNb);
			setCounterViewValue(central_btn_nb, result);
		}
	}
}
