/*
 * Turns each row of a shortcuts cursor into a grid tile with a name and an avatar. newView and
 * bindView both fill the tile through setView, which builds a Shortcut from the row's _id, pseudo,
 * picture_url and url columns. The shortcut's URL is stored as the tile's tag, and the fragment's
 * tap and long-press listeners read it back from there.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.database.Cursor;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.squareup.picasso.Picasso;

public class HomeShortcutsAdapter extends CursorAdapter {

	public HomeShortcutsAdapter(Context context, Cursor c) {
		// false turns off auto-requery; whoever owns the cursor replaces it through changeCursor.
		super(context, c, false);
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor) {
		setView((LinearLayout) view, cursor);
	}

	@Override
	public View newView(Context context, Cursor cursor, ViewGroup parent) {
		LinearLayout shortcutView = (LinearLayout) ((LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.shortcut, null);
		setView(shortcutView, cursor);
		return shortcutView;
	}

	private void setView(LinearLayout view, Cursor cursor) {
		// Columns are looked up by name; getColumnIndex returns -1 for a column the cursor lacks.
		Shortcut shortcut = new Shortcut(cursor.getInt(cursor.getColumnIndex("_id")), cursor.getString(cursor.getColumnIndex("pseudo")),
				cursor.getString(cursor.getColumnIndex("picture_url")), cursor.getString(cursor.getColumnIndex("url")));

		// The tile carries its URL so that item listeners can use it without going back to the
		// cursor.
		view.setTag(shortcut.getURL());
		
		((TextView)view.findViewById(R.id.txtShortcut)).setText(shortcut.getPseudo());
				
		ImageView imgView = view.findViewById(R.id.imgShortcut);
		// Reset first so a recycled tile never keeps the previous avatar, nor gets it from a load
		// still under way. A null or empty URL leaves the grey placeholder.
		Picasso.get().cancelRequest(imgView);
		imgView.setImageResource(R.drawable.grey);
		if (shortcut.getAvatarURL() != null && shortcut.getAvatarURL().length() > 0) {
			Picasso.get().load(shortcut.getAvatarURL()).into(imgView);
		}
	}

}
