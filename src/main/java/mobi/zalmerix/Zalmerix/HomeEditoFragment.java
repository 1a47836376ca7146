/*
 * Shows the editorial page, the first pager position, as a WebView loading the dashboard URL. An
 * EventBus subscription, active between onStart and onStop, reloads the page when consent changes.
 * Links that stay on the same host and path load in place, and other links open in a separate web
 * activity. A long press on the title shows the app version and resets minor preferences.
 */
package mobi.zalmerix.Zalmerix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class HomeEditoFragment extends SkFragment implements View.OnLongClickListener, SkWebViewListener {

	private Home mActivity;
	private View mEditorialView;
	private WebView mWebView;
	private ProgressBar mPrgEdito;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		if (App.mUser == null) {
			restartApp();
			return null;
		}

		mActivity = (Home) getActivity();
        mEditorialView = inflater.inflate(R.layout.home_editorial, container, false);

        ImageView fndBackgroundStar = mEditorialView.findViewById(R.id.backgroundStar);
		if (fndBackgroundStar != null) {
			fndBackgroundStar.getLayoutParams().width = ((Home)getActivity()).getStarWidth();
			fndBackgroundStar.getLayoutParams().height = ((Home)getActivity()).getStarHeight();
		}

        mActivity.setDotsPosition((ViewGroup) mEditorialView.findViewById(R.id.llPagerPosition), 0);
		mPrgEdito = mEditorialView.findViewById(R.id.prgEdito);

		TextView textView = mEditorialView.findViewById(R.id.txtMainTitle);
		textView.setText(R.string.title_edito);
        textView.setOnLongClickListener(this);

        mWebView = mEditorialView.findViewById(R.id.wwEdito);
        ((SkActivity) getActivity()).setWidthToDeviceWidth(mWebView);
        // The client reports link clicks back through onWebViewInternalLink and drives the
        // mPrgEdito spinner.
        mWebView.setWebViewClient( new SkWebViewClient( getActivity(), mWebView, mPrgEdito, this, true));
        SkWebActivity.setWebViewSettings(mWebView);

        mWebView.loadUrl(mActivity.getWebViewURL("dashboard_show"));

		mActivity.setHeaderViews(mEditorialView);

		return mEditorialView;
	}

	@Override
	public void onResume() {
		super.onResume();

		// The spinner is hidden on every resume so it does not stay visible after returning to the
		// page.
		mPrgEdito.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();

		// Registration here pairs with unregistration in onStop, so consent events reach the page
		// only while the fragment is started.
		EventBus.getDefault().register(this);
	}

	@Override
	public void onStop() {
		super.onStop();

		EventBus.getDefault().unregister(this);
	}

	@Subscribe(threadMode = ThreadMode.MAIN)
	public void onMessageEvent(App.ConsentUpdatedEvent event){
		// Reload the edito when the consent has been updated
		mWebView.reload();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();

		if (mWebView!= null) {
			// Loading is stopped and the client detached, so no further page callbacks reach this
			// fragment after it is destroyed.
			mWebView.stopLoading();
			mWebView.setWebViewClient(null);
		}
	}

	@Override
	public View getLayout() {
		return mEditorialView;
	}

	// Display app informations
	@Override
	public boolean onLongClick(View v) {
		if (v.getId() == R.id.txtMainTitle) {
			Toast.makeText( getActivity(),getString(R.string.app_name) + " " + App.VERSION + " r"+ App.VERSION_CODE, Toast.LENGTH_SHORT).show();
			App.mPrefs.resetMinorPrefs();
		}

		// Returning false reports the long click as not consumed.
		return false;
	}

	@Override
	public void onWebViewInternalLink(WebView view, String url) {
		// Opening externally is the default, so a URL that fails to parse also goes to the web
		// activity.
		boolean mustOpenExternalWebView = true;
		try {
			URL initialURL = new URL( view.getUrl());
			URL clickedURL = new URL( url);
			// Only host and path are compared, so a link to the same page with a different query
			// or fragment loads in place.
			if (clickedURL.getHost().equals(initialURL.getHost()) && clickedURL.getPath().equals(initialURL.getPath()))
				mustOpenExternalWebView = false;

		} catch (MalformedURLException e) {
			e.printStackTrace();
		}

		if (mustOpenExternalWebView)
			mActivity.startWebActivity( url);
		else view.loadUrl(url);
	}

	@Override	public void onWebViewSessionClosed() {}
	@Override	public void onWebViewRefreshSession() {}
    @Override	public void onWebViewReturnToNative() {}
	@Override	public void onWebViewMessageSent() {}
	@Override	public void onWebViewDoRefreshCounters() {}
    @Override	public void onTitleReceived(String title) {}
	@Override	public void onShortcutData(String title, String iconUrl) {}
	@Override	public void onStatsTagsReceived(String category, String tags) {}
}
