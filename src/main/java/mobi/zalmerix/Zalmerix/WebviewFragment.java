/*
 * Shows a web page in a WebView with a progress bar, using the app's shared web settings and
 * clients. The page URL travels in the fragment arguments: newInstance sets it and onCreateView
 * reads it. While started, the fragment is registered on the default EventBus and reloads the page
 * when consent changes. Links reported as internal load in place when only the query or fragment
 * differs; otherwise they open in a separate web activity.
 */
package mobi.zalmerix.Zalmerix;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import java.net.MalformedURLException;
import java.net.URL;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

/**
 * Fragment webview
 * ConsentUpdatedEvent force à recharger
 */
public class WebviewFragment extends Fragment implements SkWebViewListener {

    /**
     * Stores the URL in the arguments Bundle so it is still there when the system recreates the
     * fragment.
     */
    public static WebviewFragment newInstance(String url) {
        Bundle arg = new Bundle();
        arg.putString("url", url);

        WebviewFragment fragment = new WebviewFragment();
        fragment.setArguments(arg);

        return fragment;
    }

    private View mProgress;
    private WebView mWebView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View rsp = inflater.inflate(R.layout.webview_fragment, container, false);

        mProgress = rsp.findViewById(R.id.prg);

        WebView webView = rsp.findViewById(R.id.webview);
        mWebView = webView;
        // The client receives this fragment as its listener, which is how onWebViewInternalLink
        // gets called.
        webView.setWebViewClient(new SkWebViewClient(getActivity(), mWebView, (ProgressBar) mProgress, this, true));
        webView.setWebChromeClient(new SkWebChromeClient(this));
        SkWebActivity.setWebViewSettings(webView);

        Util.log("WebViewFragment", getArguments().getString("url"));
        webView.loadUrl(getArguments().getString("url"));

        return rsp;
    }

    @Override
    public void onStart() {
      super.onStart();
      // Registering here and unregistering in onStop means consent events that arrive while the
      // fragment is stopped are not delivered.
      EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
      super.onStop();
      EventBus.getDefault().unregister(this);
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessageEvent(App.ConsentUpdatedEvent event) {
      // Runs on the main thread, where WebView calls must be made.
      mWebView.reload();
    }

    @Override
    public void onTitleReceived(String title) {
    }

    @Override
    public void onWebViewInternalLink(WebView view, String url) {
        Util.log("onWebViewInternalLink", url);
        boolean urlChanged = true;
        try {
            URL currentURL = new URL(view.getUrl());
            URL newURL = new URL(url);
            urlChanged = !(newURL.getHost().equals(currentURL.getHost()) && newURL.getPath().equals(currentURL.getPath()));
        } catch (MalformedURLException e) {
            // If either URL cannot be parsed, urlChanged stays true and the link opens in a new
            // activity.
            e.printStackTrace();
        }
        // The host activity must be a SkLoggedActivity, or the cast in the next line fails.
        if (urlChanged) {
            ((SkLoggedActivity) getActivity()).startWebActivity(url);
        } else {
            view.loadUrl(url);
        }
    }

    @Override
    public void onWebViewRefreshSession() {
    }

    @Override
    public void onWebViewSessionClosed() {
    }

    @Override
    public void onWebViewMessageSent() {
    }

    @Override
    public void onWebViewDoRefreshCounters() {
    }

    @Override
    public void onWebViewReturnToNative() {
    }

    @Override
    public void onStatsTagsReceived(String tagJson, String value) {
    }

    @Override
    public void onShortcutData(String shortcutId, String value) {
    }

}
