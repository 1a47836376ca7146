/*
 * Intercepts every navigation in the activity's WebView and always returns true, so no link loads
 * on its own. Commands and external URLs are dispatched here, and links kept in the view are
 * handed to the listener's onWebViewInternalLink, which loads them. Before that hand-off it sets
 * the WebView's bottom margin: zero for site URLs and the banner height for foreign ones. Page
 * start and page finish toggle the shared progress bar.
 */
package mobi.zalmerix.Zalmerix;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.Toast;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Decides every link. "zalmerix:" commands and "sms:" go to the listener or to intents. Site URLs
 * stay in the view. Other URLs go to the external browser or stay with room for the banner.
 */
public class SkWebViewClient extends WebViewClient {

    private Activity mActivity;

    private SkWebViewListener mListener;

    private ProgressBar mProgress;

    private WebView mWebView;

    /**
     * Built once per client; matched with find() but anchored with ^, so it only matches at the
     * start of the URL.
     */
    private Pattern mSkyURLPattern;

    private boolean mOpenBrowserForExternalsUrl;

    public SkWebViewClient(Activity activity, WebView webview, ProgressBar progressBar,
            SkWebViewListener listener, boolean openBrowserForExternalsUrl) {
        mActivity = activity;
        mListener = listener;
        mProgress = progressBar;
        mWebView = webview;
        // Requires http or https and a host ending in ".zalmerix.mobi" with at least one label
        // before it, or the configured web host.
        mSkyURLPattern = Pattern.compile("^http(s?)://[-a-zA-Z0-9.]+[.]zalmerix[.]mobi|^" + Pattern.quote(HttpCliAPI.WEB_BASE_URI));
        mOpenBrowserForExternalsUrl = openBrowserForExternalsUrl;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        Matcher m = mSkyURLPattern.matcher(url);

        // Requires the WebView's parent to give it MarginLayoutParams; the margin change is
        // applied only on the paths that reach setLayoutParams.
        ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) mWebView.getLayoutParams();
        // Commands are tested before the site pattern, because "zalmerix:" and "sms:" URLs never
        // match it and would otherwise fall into the external branch.
        if (url.startsWith("sms:")) {
            Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
            mActivity.startActivity(intent);
            return true;
        } else if (url.equals("zalmerix:sent")) {
            mListener.onWebViewMessageSent();
            return true;
        } else if (url.equals("zalmerix:close")) {
            mListener.onWebViewSessionClosed();
            return true;
        } else if (url.equals("zalmerix:close_webview")) {
            mListener.onWebViewReturnToNative();
            return true;
        } else if (url.equals("zalmerix:refresh_session")) {
            mListener.onWebViewRefreshSession();
            return true;
        } else if (url.startsWith("zalmerix:edit_article/")) {
            Intent intent = new Intent(mActivity, PublishArticle.class);
            // Keeps every digit in the URL: "zalmerix:edit_article/123" gives 123. A URL with no
            // digits throws NumberFormatException.
            intent.putExtra("article_id", Long.parseLong(url.replaceAll("[^\\d]+", "")));
            mActivity.startActivityForResult(intent, 0);
            return true;
        } else if (url.startsWith("zalmerix:add_profile_picture")) {
        	mActivity.startActivityForResult(new Intent(mActivity, Albums.class), 504);
            return true;
        } else if (!m.find()) {
            if (mOpenBrowserForExternalsUrl) {
                // Only for plain-http Google Maps URLs, every "%B0" sequence is removed before the
                // browser opens the URL.
                if (url.matches("^http://maps[.]google[.].*")) {
                    url = url.replaceAll("%B0", "");
                }
                try {
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    mActivity.startActivity(intent);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return true;
            } else {
                // The link stays in the view when the caller disabled the browser hand-off,
                // leaving room at the bottom for the banner.
                params.bottomMargin = mActivity.getResources().getDimensionPixelSize(
                        R.dimen.banner_height);
            }
        } else {
            params.bottomMargin = 0;
        }
        mWebView.setLayoutParams(params);
        mListener.onWebViewInternalLink(view, url);
        return true;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        mProgress.setVisibility(View.VISIBLE);
        Util.log("SkWebViewClient", "loading " + url);
    }

    @Override
    public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
        Toast.makeText(mActivity, R.string.network_unavailable, Toast.LENGTH_LONG).show();
        mWebView.loadUrl("");
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        mProgress.setVisibility(View.INVISIBLE);
        mWebView.setVisibility(View.VISIBLE);
    }

}
