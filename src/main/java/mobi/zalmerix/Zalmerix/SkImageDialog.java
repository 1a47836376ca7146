/*
 * Dialog fragment that shows one image from a URL without a title or frame. A progress spinner
 * shows until Picasso finishes loading, and a tap anywhere on the view closes the dialog.
 */
package mobi.zalmerix.Zalmerix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.fragment.app.DialogFragment;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class SkImageDialog extends DialogFragment {

    private ImageView mImageView;
    private ProgressBar mProgress;

    public static SkImageDialog newInstance(String url) {
        SkImageDialog dlg = new SkImageDialog();
        Bundle args = new Bundle();
        args.putString("url", url);
        dlg.setArguments(args);
        return dlg;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        getDialog().requestWindowFeature(STYLE_NO_TITLE); // doit être la première méthode appelée !
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        setStyle(DialogFragment.STYLE_NO_TITLE, 0);
        setStyle(DialogFragment.STYLE_NO_FRAME, 0);

        String url = getArguments().getString("url");
        ViewGroup mainView = (ViewGroup)inflater.inflate(R.layout.zoom_picture, container);
        mImageView = mainView.findViewById(R.id.imgZoomPicture);
        mProgress = mainView.findViewById(R.id.prgZoomPicture);
        // The spinner is hidden on both success and error, so it never stays up after loading
        // ends.
        mProgress.setVisibility(View.VISIBLE);
        Picasso.get().load(url).into(mImageView, new Callback() {

            @Override
            public void onSuccess() {
                mProgress.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onError(Exception e) {
                mProgress.setVisibility(View.INVISIBLE);
            }
        });

        // The whole view takes the tap, so touching anywhere closes the dialog.
        mainView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        return mainView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Once the dialog is shown, its height goes from the wrap-content value set in
        // onCreateView to the full screen.
        getDialog().getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
    }


}
