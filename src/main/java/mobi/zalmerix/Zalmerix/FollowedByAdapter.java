/*
 * Builds list rows for users who follow the current user, from JSON objects held by
 * RelationsAdapter. getView fills a row with the name coloured by gender, the avatar loaded by
 * Picasso, online and new markers and a follow or unfollow button. It tags each clickable view
 * with its position. onClick reads that position back, looks up the same JSON object and forwards
 * the action to RelationsAdapterListener. While mLoading is set, the slot one past the last
 * relation shows a progress indicator.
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

class FollowedByAdapter extends RelationsAdapter implements View.OnClickListener
{
	private Context mContext;
	private RelationsAdapterListener mListener;
	
	public FollowedByAdapter(Context context, RelationsAdapterListener listener, SkService service)
	{
		super(service);
		mContext = context;
		mListener = listener;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A recycled row keeps whatever state it had, so every view state below is set explicitly.
		FrameLayout fl = null;
		if (convertView != null)
			fl = (FrameLayout)convertView;
		else {
			LayoutInflater inflater = (LayoutInflater)mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			fl = (FrameLayout)inflater.inflate(R.layout.relation_followed_by, null);
		}
		// For example, with 20 relations and mLoading set, position 20 is the progress row.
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
		View btn = fl.findViewById(R.id.btnAction);
		btn.setTag(position);
		btn.setOnClickListener(this);
		View btnManage = fl.findViewById(R.id.btnManage);
		btnManage.setTag(position);
		btnManage.setOnClickListener(this);
		View vNew = fl.findViewById(R.id.vNew);
		// All fields share one try, so a missing key stops the rest of the binding. For example, a
		// missing is_new leaves the recycled row's old name and avatar in place.
		try {
			if (jRel.getBoolean("is_following"))
				btn.setBackgroundResource(R.drawable.unfollow_friend_selector);
			else
				btn.setBackgroundResource(R.drawable.follow_friend_selector);
			((TextView) btn).setText(jRel.getBoolean("is_following") ? R.string.unfollow : R.string.follow);

			// The new marker needs both an unseen count above zero from the service and the item's
			// is_new flag. With no service it stays hidden.
			if (mService != null && mService.getUnseenFollowedBy() > 0 && jRel.getBoolean("is_new"))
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

	@Override
	public void onClick(View v)
	{
		// The tag is the position boxed as an Integer in getView, so it maps back to the same
		// relation object.
		final JSONObject jRel = getItem((Integer)v.getTag());
		try {
			switch (v.getId())
			{
				case R.id.imgRelation:
				case R.id.txtRelation:
					mListener.onStartWebActivity(jRel.getString("user_url"));
					break;
					
				case R.id.btnAction:
					// The action follows is_following, as the button label does, so pressing it
					// does what the label says.
					if (jRel.getBoolean("is_following"))
						mListener.onUnfollow(jRel.getLong("id_user"));
					else
						mListener.onFollow(jRel, false);
					break;
					
				case R.id.btnManage:
					// The menu order must match the indexes in onItemClick: 0 blocks, 1 adds a
					// shortcut and 2 opens writing.
					SkListDialog dialog = SkListDialog.newInstance(jRel.getString("username"),
							new CharSequence[] {mContext.getString(R.string.block),
							mContext.getString(R.string.add_to_shortcuts),
							mContext.getString(R.string.write)},
							new SkListDialog.AlertPositiveListener() {
							public void onItemClick(int pos)
							{
								try {
									if (pos == 0)
										mListener.onBlock(jRel.getLong("id_user"));
									else if (pos == 1)
										mListener.addShortcut(jRel.getString("username"), jRel.getString("user_url"), jRel.getString("avatar_url"));
									else if (pos == 2)
										mListener.onStartWriteActivity(jRel.getLong("id_user"));
								} catch (JSONException e) {e.printStackTrace();}
							}
							});
					// The dialog goes to the listener, which shows it; it is not shown here.
					mListener.onShowDialog(dialog);
					break;
			}
		} catch (JSONException e) {e.printStackTrace();}
	}

}
