/*
 * Fills the album grid from a storage cursor of picture rows, one square image per row. Each view
 * is tagged with its picture id, which Pictures.onItemClick reads to open the pager.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.database.Cursor;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.CursorAdapter;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

public class PicturesAdapter extends CursorAdapter
{
	public PicturesAdapter(Context context, Cursor c, Handler handler)
	{
		// false turns off auto-requery; Pictures swaps cursors itself through changeCursor.
		super(context, c, false);
	}
	
	@Override
	public void bindView(View v, Context context, Cursor cursor)
	{
		setView((ImageView) v, cursor);
	}
	
	@Override
	public View newView(Context context, Cursor cr, ViewGroup parent)
	{
		ImageView v = new ImageView(context);
		// Cells are 76 dp squares, cropped to fill.
		int itemSize = Util.dpToPx(context, 76);
		v.setLayoutParams(new AbsListView.LayoutParams(itemSize, itemSize));
		v.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// New views are bound at once, as bindView does for reused ones.
		setView(v, cr);

		return v;
	}
	
	private void setView(ImageView v, Cursor cr)
	{
		ProfilePicture picture;
		
		// get picture data from cursor
		picture = new ProfilePicture(cr.getLong(cr.getColumnIndex("_id")),
			cr.getLong(cr.getColumnIndex("album_id")),
			cr.getString(cr.getColumnIndex("description")),
			cr.getString(cr.getColumnIndex("thumb_url")),
			cr.getString(cr.getColumnIndex("url")),
			cr.getInt(cr.getColumnIndex("is_main")) == 1,
			cr.getInt(cr.getColumnIndex("nb_coms")));
		
		// The grey placeholder replaces any thumbnail left on a reused view until Picasso loads
		// the new one.
		v.setImageResource(R.drawable.grey);
		v.setTag(R.integer.tag_id, picture.getId());
		Picasso.get().load(picture.getThumbURL()).into(v);
	}
}
