package mobi.zalmerix.Zalmerix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

/**
 * A spinning progress dialog with a message and, optionally, one button. As in
 * SkChoiceAlertDialog, the texts survive in the arguments and the listener lives in a field.
 */
public class SkProgressDialog extends DialogFragment {
	private DialogInterface.OnClickListener mOnClickListener;

	public static SkProgressDialog newInstance(String message, boolean cancelable) {
		return newInstance(message, "", null, cancelable);
	}

	/**
	 * The button shows only when both its text and its listener are given.
	 */
	public static SkProgressDialog newInstance(String message, String buttonText,
			DialogInterface.OnClickListener listener, boolean cancelable) {
		SkProgressDialog dlg = new SkProgressDialog();
		dlg.mOnClickListener = listener;
		dlg.setCancelable(cancelable);
		Bundle args = new Bundle();
		args.putString("message", message);
		args.putString("button", buttonText);
		dlg.setArguments(args);
		return dlg;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		ProgressDialog dialog = new ProgressDialog(getActivity());
		dialog.setMessage(getArguments().getString("message"));
		dialog.setIndeterminate(true);
		dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		String button = getArguments().getString("button");
		if (mOnClickListener != null && button != null && button.length() > 0) {
			dialog.setButton(DialogInterface.BUTTON_NEGATIVE, button, mOnClickListener);
		}
		return dialog;
	}
}
