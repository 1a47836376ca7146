/*
 * Builds one full-screen ImageView per row of a pictures cursor for the ViewPager, moving the
 * cursor to the requested position and reading its columns into a ProfilePicture. The adapter owns
 * the cursor: PicturesPager calls closeCursor when the adapter is replaced or the activity is
 * destroyed, and after that getCount and getItemId must not be called.
 */
package mobi.zalmerix.Zalmerix;

import android.database.Cursor;
import android.os.Parcelable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.viewpager.widget.PagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.squareup.picasso.Picasso;

/**
 * The pictures pager views adapter.
 * It loads the thumbnail of each picture first
 * and then the full-size version.
 */
public class PicturesPagerAdapter extends PagerAdapter {
	public PicturesPagerAdapter(PicturesPager parent, Cursor c, ViewPager container) {
		mActivity = parent;
		mCursor = c;
	}
	
	/**
	 * The view's tag holds the picture id, so the image requests run only when the view shows a
	 * different picture; the thumbnail is requested first, then the full picture into the same
	 * view.
	 */
	private void setView(ImageView v, Cursor c) {
		ProfilePicture p = new ProfilePicture(c.getLong(c.getColumnIndex("_id")),
				c.getLong(c.getColumnIndex("album_id")),
				c.getString(c.getColumnIndex("description")),
				c.getString(c.getColumnIndex("thumb_url")),
				c.getString(c.getColumnIndex("url")),
				c.getInt(c.getColumnIndex("is_main")) == 1,
				c.getInt(c.getColumnIndex("nb_coms")));
		if (v.getTag() == null || !((Long) v.getTag()).equals(p.getId())) {
			// load once only
			v.setTag(p.getId());
			
			Picasso.get().load(p.getThumbURL()).into(v);
			Picasso.get().load(p.getURL()).into(v);
		}
	}
	
	/**
	 * Releases the cursor once the pager has another adapter or is gone.
	 */
	public void closeCursor() {
		mCursor.close();
	}
	
	@Override
	public void destroyItem(View container, int position, Object object) {
		((ViewPager) container).removeView((ImageView) object);
	}
	
	@Override
	public void finishUpdate(View arg0) {
		/* unused */
	}
	
	@Override
	public int getCount() {
		return mCursor.getCount();
	}
	
	public long getItemId(int position) {
		// Moves the shared cursor, so any code that reads the cursor afterwards must position it
		// again, as instantiateItem does.
		mCursor.moveToPosition(position);
		return mCursor.getLong(mCursor.getColumnIndex("_id"));
	}
	
	@Override
	public Object instantiateItem(View container, int position) {
		Util.log("PicturesPager", "instantiateItem " + String.valueOf(position));
		mCursor.moveToPosition(position);
		ImageView v = new ImageView(mActivity);
		v.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
		setView(v, mCursor);
		((ViewPager) container).addView(v, 0);
		// The view itself is the page key, which is why isViewFromObject matches views by
		// identity.
		return v;
	}
	
	@Override
	public boolean isViewFromObject(View view, Object obj) {
		return view == (View) obj;
	}
	
	@Override
	public void restoreState(Parcelable state, ClassLoader loader) {
		/* unused */
	}
	
	@Override
	public Parcelable saveState() {
		// No state is saved, so the pager rebuilds its pages from the cursor.
		return null;
	}
	
	@Override
	public void startUpdate(View arg0) {
		/* unused */
	}
	
	private PicturesPager mActivity;
	private Cursor mCursor;
}
