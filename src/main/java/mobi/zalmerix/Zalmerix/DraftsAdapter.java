/*
 * Shows saved drafts from a database cursor as list rows, each with a title, a formatted date and
 * three clickable views that share one click listener. newView and bindView both fill the row
 * through setViewData. Each clickable view carries the draft's _ID as its tag, so the listener can
 * read which draft was touched.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.database.Cursor;
import android.provider.BaseColumns;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

public class DraftsAdapter extends CursorAdapter
{
	private View.OnClickListener mOnClickListener;
	private Context mContext;

	public DraftsAdapter(Context context, Cursor c, View.OnClickListener listener)
	{
		// The false argument turns off autoRequery, so the adapter does not requery the cursor on
		// its own when the data changes.
		super(context, c, false);
		mOnClickListener = listener;
		mContext = context;
	}

	@Override
	public void bindView(View view, Context context, Cursor cursor)
	{
		setViewData(cursor, (LinearLayout)view);
	}
	
	@Override
	public View newView(Context context, Cursor cur, ViewGroup parent)
	{
		LayoutInflater li = LayoutInflater.from(context);
		LinearLayout row = (LinearLayout)li.inflate(R.layout.draft, null);
		setViewData(cur, row);		
		return row;
	}

	
	private void setViewData(Cursor cursor, LinearLayout row)
	{
		// Column indexes are looked up on the adapter's current cursor, while values are read from
		// the cursor passed in; both are expected to have _ID, title and date columns.
		int iId = getCursor().getColumnIndex(BaseColumns._ID);
		int iTitle = getCursor().getColumnIndex("title");
		int iDate = getCursor().getColumnIndex("date");
		
		
		TextView tv = row.findViewById(R.id.txtDraftTitle);
		

		// An empty title shows the no_title string instead, so the row never looks blank.
		if (cursor.getString(iTitle).length() > 0)
			tv.setText(cursor.getString(iTitle));
		else
			tv.setText(mContext.getString(R.string.no_title));
		
		tv = row.findViewById(R.id.txtDraftDate);
		tv.setText(Util.formatDateTime(cursor.getLong(iDate)));

		// The _ID is stored as an Integer tag on the summary, delete and edit views alike; the
		// shared listener gets the same id from whichever of the three is clicked.
		row.findViewById(R.id.llDraftSummary).setTag(cursor.getInt(iId));
		row.findViewById(R.id.llDraftSummary).setOnClickListener(mOnClickListener);
		
		row.findViewById(R.id.btnDraftDelete).setTag(cursor.getInt(iId));
		row.findViewById(R.id.btnDraftDelete).setOnClickListener(mOnClickListener);
		
		row.findViewById(R.id.btnDraftEdit).setTag(cursor.getInt(iId));
		row.findViewById(R.id.btnDraftEdit).setOnClickListener(mOnClickListener);
	}
	
	
}
