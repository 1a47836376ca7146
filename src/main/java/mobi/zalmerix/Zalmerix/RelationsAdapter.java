/*
 * Base list adapter over relation JSON objects, each identified by its id_user field, with row
 * views left to subclasses. RelationsAdapterListener is how rows hand actions such as follow,
 * block, messaging or shortcuts back to the host activity.
 */
package mobi.zalmerix.Zalmerix;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class RelationsAdapter extends BaseAdapter {
	public interface RelationsAdapterListener {
		void onStartWebActivity(String url);
		void onStartWriteActivity(long userid);
		void onUnfollow(long userid);
		void onFollow(JSONObject relation, boolean remove);
		void onBlock(long userid);
		void onShowDialog(Fragment dialog);
		void addShortcut(String pseudo, String url, String avatarURL);
		void onDeleteSuggestion(long userid);
	}

	protected SkService mService;
	protected List<JSONObject> mRelations = new ArrayList<JSONObject>();
	protected boolean mLoading = false;

	public RelationsAdapter(SkService service) {
		mService = service;
	}
	
	public void setLoading(boolean loading) {
		mLoading = loading;
	}

	@Override
	public long getItemId(int pos) {
		return pos;
	}

	@Override
	public int getCount() {
		// While loading with two or more relations, one position past the list is counted: 5
		// relations give 6. That last position has no entry in mRelations, so getItem cannot serve
		// it.
		return (mLoading && mRelations.size() > 1 ? 1 + mRelations.size() : mRelations.size());
	}

	@Override
	public JSONObject getItem(int pos) {
		return mRelations.get(pos);
	}
	
	public void add(JSONObject object) {
		mRelations.add(object);
	}
	
	public void clearList() {
		mRelations.clear();
	}

	public void addOnTop(JSONObject object) {
		mRelations.add(0, object);
		
	}

	/**
	 * Drops the first relation whose id_user matches. Returning right after the removal keeps the
	 * for-each iterator from being used on the changed list. Entries without id_user are skipped
	 * but still counted in i.
	 */
	public void remove(long userid) {
		int i = 0;
		for (JSONObject rel : mRelations) {
			try {
				Util.log("RelationsAdapter", String.valueOf(rel.getLong("id_user")) + " vs " + String.valueOf(userid));
				if (rel.getLong("id_user") == userid) {
					mRelations.remove(i);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			i++;
		}
	}

	@Override
	public abstract View getView(int i, View w, ViewGroup vg);

	/**
	 * Changes only the first matching relation, in place. RelationsActivity follows this with
	 * notifyDataSetChanged on the fragment so the row redraws.
	 */
	public void setIsFollowing(long userid, boolean following) {
		for (JSONObject relation : mRelations) {
			try {
				if (relation.getLong("id_user") != userid) continue;

				relation.put("is_following", following);
				break;
			} catch (JSONException e) {
				e.printStackTrace();
			}			
		}
	}
}
