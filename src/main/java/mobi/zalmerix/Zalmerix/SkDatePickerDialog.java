/*
 * Dialog fragment that opens a date picker preset from a date string and titled from its
 * arguments. The chosen date goes to the listener passed to newInstance.
 */
package mobi.zalmerix.Zalmerix;

import android.app.DatePickerDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

public class SkDatePickerDialog extends DialogFragment {

    private DatePickerDialog.OnDateSetListener mListener;

    public static SkDatePickerDialog newInstance(String title, String date,
            DatePickerDialog.OnDateSetListener listener) {
        SkDatePickerDialog dlg = new SkDatePickerDialog();
        dlg.setListener(listener);
        Bundle args = new Bundle();
        args.putString("date", date);
        args.putString("title", title);
        dlg.setArguments(args);
        return dlg;
    }

    public void setListener(DatePickerDialog.OnDateSetListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Bundle args = getArguments();
        String date = args.getString("date");
        // The date must have three dash-separated numeric parts, year-month-day, or parsing
        // throws. Example: "1990-07-15" gives 1990, 6, 15, because DatePickerDialog counts months
        // from zero.
        String[] birthDate = date.split("-");
        int iYear = Integer.parseInt(birthDate[0]);
        int iMonth = Integer.parseInt(birthDate[1]) - 1;
        int iDay = Integer.parseInt(birthDate[2]);

        DatePickerDialog dpDialog = new DatePickerDialog(getActivity(), mListener, iYear, iMonth, iDay);
        dpDialog.setTitle(args.getString("title"));
        return dpDialog;
    }
}
