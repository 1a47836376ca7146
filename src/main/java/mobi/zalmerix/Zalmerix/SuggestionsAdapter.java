/*
 * List adapter that shows suggested users held as JSON objects, one row each, plus a trailing
 * progress row while loading. Each clickable view in a row carries its list position as a tag, and
 * onClick reads it back to find the JSON item and forwards delete, follow or open-profile actions
 * to the listener. The owning fragment fills the list with add and remove and toggles setLoading,
 * then calls notifyDataSetChanged itself, since none of these methods do.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SuggestionsAdapter extends BaseAdapter implements View.OnClickListener {

    private Context mContext;
    /**
     * Items in display order; the position in this list is also the item id and the tag used by
     * click handling.
     */
    protected List<JSONObject> mSuggestions = new ArrayList<>();
    protected boolean mLoading = false;
    private RelationsAdapter.RelationsAdapterListener mListener;

    public SuggestionsAdapter(Context context, RelationsAdapter.RelationsAdapterListener listener) {
        mContext = context;
        mListener = listener;
    }

    public void setLoading(boolean loading) {
        mLoading = loading;
    }

    @Override
    public int getCount() {
        // The progress row is counted only while loading and when more than one suggestion is
        // held: e.g. loading with 5 items gives 6 rows, loading with 1 item gives 1 row.
        return (mLoading && mSuggestions.size() > 1 ? mSuggestions.size() + 1 : mSuggestions.size());
    }

    @Override
    public JSONObject getItem(int position) {
        return mSuggestions.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Position serves as the id, so ids shift when an item is removed.
        return position;
    }

    public void add(JSONObject friend) {
        mSuggestions.add(friend);
    }

    public void remove(long userId) {
        // Removes only the first entry whose id_user matches; the break right after remove is
        // needed, because continuing the for-each over the changed ArrayList would throw
        // ConcurrentModificationException. An entry without id_user is logged and the index still
        // advances.
        int index = 0;
        for (JSONObject sug : mSuggestions) {
            try {
                if (sug.getLong("id_user") == userId) {
                    mSuggestions.remove(index);
                    break;
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            index ++;
        }
    }

    @Override
    public View getView(int position, View v, ViewGroup parent) {
        FrameLayout layout;
        // Recycled views are reused as they are, which is why the row and progress visibilities
        // are both reset below on every call.
        if (v != null) {
            layout = (FrameLayout) v;
        } else {
            LayoutInflater vi = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            layout = (FrameLayout) vi.inflate(R.layout.suggestion, null);
        }

        // The position one past the last suggestion is the progress row that getCount adds.
        if (mLoading && position == mSuggestions.size()) {
            layout.findViewById(R.id.llRelation).setVisibility(View.INVISIBLE);
            layout.findViewById(R.id.prgRelation).setVisibility(View.VISIBLE);
            return layout;
        } else {
            layout.findViewById(R.id.llRelation).setVisibility(View.VISIBLE);
            layout.findViewById(R.id.prgRelation).setVisibility(View.INVISIBLE);
        }

        JSONObject friend = getItem(position);

        TextView name = ((TextView) layout.findViewById(R.id.txtRelation));
        name.setOnClickListener(this);
        // Position tags let onClick find the item without holding a reference to it.
        name.setTag(position);

        ImageView avatar = ((ImageView) layout.findViewById(R.id.imgRelation));

        View followButton = layout.findViewById(R.id.btnFollow);
        followButton.setTag(position);
        followButton.setOnClickListener(this);

        View deleteButton = layout.findViewById(R.id.btnDeleteSuggestion);
        deleteButton.setTag(position);
        deleteButton.setOnClickListener(this);

        // A missing key throws out of this block, leaving the remaining views as they were while
        // the row is still returned.
        try {
            name.setText(friend.getString("username"));
            if (friend.getBoolean("is_follower"))
                followButton.setBackgroundResource(R.drawable.follow_friend_selector);
            else
                followButton.setBackgroundResource(R.drawable.follow_selector);
            // Gender 1 and 2 pick the two colors; any other value leaves the current text color.
            int gender = friend.getInt("gender");
            if (gender == 1) name.setTextColor(mContext.getResources().getColor(R.color.boy));
            else if (gender == 2) name.setTextColor(mContext.getResources().getColor(R.color.girl));
            // Picasso loads the avatar asynchronously into the view.
            Picasso.get().load(friend.getString("avatar_url")).into(avatar);
            avatar.setTag(position);
            avatar.setOnClickListener(this);
            layout.findViewById(R.id.vRelationOnline).setVisibility(friend.getBoolean("is_online") ? View.VISIBLE : View.INVISIBLE);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return layout;
    }

    @Override
    public void onClick(View v) {
        // The tag is the position set in getView; the item is read before the switch, so every
        // view routed here must carry one.
        JSONObject item = getItem((int) v.getTag());

        try {
            switch (v.getId()) {
                case R.id.btnDeleteSuggestion:
                    mListener.onDeleteSuggestion(item.getLong("id_user"));
                    break;

                case R.id.btnFollow:
                    // Always passes true as the flag.
                    mListener.onFollow(item, true);
                    break;

                case R.id.txtRelation:
                case R.id.imgRelation:
                    // Opens the first url present in the order user_url, blog_url, profil_url; if
                    // none exists nothing happens.
                    if (item.has("user_url"))
                        mListener.onStartWebActivity(item.getString("user_url"));
                    else if (item.has("blog_url"))
                        mListener.onStartWebActivity(item.getString("blog_url"));
                    else if (item.has("profil_url"))
                        mListener.onStartWebActivity(item.getString("profil_url"));
                    break;
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
