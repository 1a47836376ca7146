/*
 * Dialog fragment that shows a list of items with an optional title. Tapping an item reports its
 * index to the listener and closes the dialog.
 */
package mobi.zalmerix.Zalmerix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SkListDialog extends DialogFragment {

    /**
     * Receives the zero-based position of the tapped item.
     */
    interface AlertPositiveListener {
        void onItemClick(int itemIndex);
    }
    AlertPositiveListener mItemClickListener;

    public static SkListDialog newInstance(String title, CharSequence[] itemList, AlertPositiveListener listener) {
        SkListDialog dlg = new SkListDialog();
        dlg.setListener(listener);
        Bundle args = new Bundle();
        args.putString("title", title);
        args.putCharSequenceArray("items", itemList);
        dlg.setArguments(args);
        return dlg;
    }

    protected void setListener(AlertPositiveListener listener) {
        mItemClickListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String title = args.getString("title");
        CharSequence[] itemList = args.getCharSequenceArray("items");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // An empty title leaves the dialog without a title; a null title would throw here.
        if (title.length() > 0)
            builder.setTitle(title);
        builder.setItems(itemList, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // The listener must have been set. Example: tapping the third item calls
                // onItemClick(2).
                mItemClickListener.onItemClick(which);
                dismiss();
            }
        });
        return builder.create();
    }
}
