/*
 * Dialog fragment that shows a message with positive, negative and optional neutral buttons.
 * newInstance stores the texts in the argument bundle and the listeners in fields, and
 * onCreateDialog reads both back to build an AlertDialog. The listeners live only in fields, so a
 * fragment the system recreates has null listeners: its positive and negative buttons then only
 * dismiss, and it has no neutral button.
 */
package mobi.zalmerix.Zalmerix;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SkChoiceAlertDialog extends DialogFragment {

    private DialogInterface.OnClickListener mOnPositiveClickListener;
    private DialogInterface.OnClickListener mOnNegativeClickListener;
    private DialogInterface.OnClickListener mOnNeutralClickListener;

    /**
     * title is stored under "message" and shown as the dialog message, not as a title.
     */
    public static SkChoiceAlertDialog newInstance(String title, String positiveButton, String negativeButton,
            DialogInterface.OnClickListener positiveListener, DialogInterface.OnClickListener negativeListener,
            String neutralButton, DialogInterface.OnClickListener neutralListener, boolean setCancelable) {
        SkChoiceAlertDialog dlg = new SkChoiceAlertDialog();
        dlg.setOnPositiveClickListener(positiveListener);
        dlg.setOnNegativeClickListener(negativeListener);
        dlg.setOnNeutralClickListener(neutralListener);
        // With false, the back key and outside touches do not close the dialog.
        dlg.setCancelable(setCancelable);
        Bundle args = new Bundle();
        args.putString("message", title);
        args.putString("positive_button", positiveButton);
        args.putString("negative_button", negativeButton);
        args.putString("neutral_button", neutralButton);
        dlg.setArguments(args);
        return dlg;
    }

    public void setOnPositiveClickListener(DialogInterface.OnClickListener l) {
        mOnPositiveClickListener = l;
    }
    public void setOnNegativeClickListener(DialogInterface.OnClickListener l) {
        mOnNegativeClickListener = l;
    }
    public void setOnNeutralClickListener(DialogInterface.OnClickListener l) {
        mOnNeutralClickListener = l;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        String title = getArguments().getString("message");
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity())
            .setMessage(title)
            .setPositiveButton(getArguments().getString("positive_button"), mOnPositiveClickListener)
            .setNegativeButton(getArguments().getString("negative_button"), mOnNegativeClickListener);
        // The neutral button appears only when a neutral listener was given; a neutral text
        // without a listener is ignored.
        if (mOnNeutralClickListener != null) {
            builder.setNeutralButton(getArguments().getString("neutral_button"), mOnNeutralClickListener);
        }
        return builder.create();
    }
}
