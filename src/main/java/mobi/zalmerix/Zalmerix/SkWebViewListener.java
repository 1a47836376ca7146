/*
 * Callbacks through which SkWebViewClient and SkWebChromeClient report link decisions, page
 * commands and data parsed from page titles back to the hosting activity.
 */
package mobi.zalmerix.Zalmerix;

import android.webkit.WebView;

public interface SkWebViewListener {

	public void onWebViewInternalLink(WebView view, String url);

	public void onTitleReceived(String title);

	public void onStatsTagsReceived(String category, String page);

	public void onWebViewMessageSent();

	public void onWebViewSessionClosed();

	public void onWebViewReturnToNative();

	public void onWebViewRefreshSession();

	public void onShortcutData(String pseudo, String url);
	
	public void onWebViewDoRefreshCounters();
	
}
