/*
 * Builds list rows for users the current user follows, from JSON objects held by RelationsAdapter.
 * getView fills the name, avatar, online and new markers, an unfollow button and a manage button,
 * and tags each clickable view with its position. onClick maps that tag back to the relation and
 * forwards the action to RelationsAdapterListener. While mLoading is set, the slot one past the
 * last relation is a progress row.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

import org.json.JSONException;
import org.json.JSONObject;

class FollowingsAdapter extends RelationsAdapter implements View.OnClickListener
{
	private Context mContext;
	private RelationsAdapterListener mListener;
	
	public FollowingsAdapter(Context context, RelationsAdapterListener listener, SkService service)
	{
		super(service);
		mContext = context;
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		FrameLayout fl = null;
		if (convertView != null)
			fl = (FrameLayout)convertView;
		else {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			fl = (FrameLayout)inflater.inflate(R.layout.relation_following, null);
		}
		// For example, with 5 relations and mLoading set, position 5 shows only the progress
		// indicator.
		if (mLoading && position == mRelations.size()) {
			fl.findViewById(R.id.llRelation).setVisibility(View.INVISIBLE);
			fl.findViewById(R.id.prgRelation).setVisibility(View.VISIBLE);
			return fl;
		}
		// Both visibilities are reset because a recycled row may last have been the progress row.
		fl.findViewById(R.id.llRelation).setVisibility(View.VISIBLE);
		fl.findViewById(R.id.prgRelation).setVisibility(View.INVISIBLE);
		JSONObject jRel = getItem(position);

		TextView tv = fl.findViewById(R.id.txtRelation);
		tv.setOnClickListener(this);
		tv.setTag(position);
		ImageView iv = fl.findViewById(R.id.imgRelation);
		View btn = fl.findViewById(R.id.btnUnfollow);
		btn.setTag(position);
		btn.setOnClickListener(this);
		// is_follower only picks the unfollow button's drawable. This try swallows a missing key
		// without a trace and lets the rest of the row be bound.
		try {
			if (jRel.getBoolean("is_follower"))
				btn.setBackgroundResource(R.drawable.unfollow_friend_selector);
			else
				btn.setBackgroundResource(R.drawable.unfollow_selector);
		} catch (JSONException e) {}
		
		
		btn = fl.findViewById(R.id.btnManage);
		btn.setTag(position);
		btn.setOnClickListener(this);

		View vNew = fl.findViewById(R.id.vNew);
		// One missing key here stops the remaining fields, so later views may keep a recycled
		// row's values.
		try {
			if (mService != null && mService.getUnseenFollowings() > 0 && jRel.getBoolean("is_new"))
				vNew.setVisibility(View.VISIBLE);
			else
				vNew.setVisibility(View.INVISIBLE);

			tv.setText(jRel.getString("username"));
			// Gender values other than 1 or 2 leave the text colour unchanged.
			if (jRel.getInt("gender") == 1)
				tv.setTextColor(mContext.getResources().getColor(R.color.boy));
			else if (jRel.getInt("gender") == 2)
				tv.setTextColor(mContext.getResources().getColor(R.color.girl));
			Picasso.get().load(jRel.getString("avatar_url")).into(iv);
			iv.setTag(position);
			iv.setOnClickListener(this);
			fl.findViewById(R.id.vRelationOnline).setVisibility((jRel.getBoolean("is_online") ? View.VISIBLE : View.INVISIBLE));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return fl;
	}
	
	public void onClick(View v)
	{
		// The tag holds the boxed position set in getView.
		final JSONObject jRel = getItem((Integer)v.getTag());
		try {
			switch (v.getId())
			{
				case R.id.imgRelation:
				case R.id.txtRelation:
					mListener.onStartWebActivity(jRel.getString("user_url"));
					break;

				case R.id.btnUnfollow:
					// In this list the button always unfollows, whatever is_follower says.
					mListener.onUnfollow(jRel.getLong("id_user"));
					break;

				case R.id.btnManage:
					// The order here is 0 block, 1 write, 2 shortcut. It differs from the
					// followers list, so the array and onItemClick must change together.
					SkListDialog dialog = SkListDialog.newInstance(jRel.getString("username"),
							new CharSequence[] {mContext.getString(R.string.block),
							mContext.getString(R.string.write),
							mContext.getString(R.string.add_to_shortcuts)},
							new SkListDialog.AlertPositiveListener() {
							public void onItemClick(int pos)
							{
								try {
									if (pos == 0)
										mListener.onBlock(jRel.getLong("id_user"));
									else if (pos == 1)
										mListener.onStartWriteActivity(jRel.getLong("id_user"));
									else if (pos == 2)
										mListener.addShortcut(jRel.getString("username"), jRel.getString("user_url"), jRel.getString("avatar_url"));
								} catch (JSONException e) {e.printStackTrace();}
							}
							});
					mListener.onShowDialog(dialog);
					break;
					
			}
		} catch (JSONException e) {e.printStackTrace();}

	}

}
