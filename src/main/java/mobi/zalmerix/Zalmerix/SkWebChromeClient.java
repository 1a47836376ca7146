/*
 * Reads control data that pages embed in their title, reports each piece to the listener, and
 * passes on the title with that data removed.
 */
package mobi.zalmerix.Zalmerix;

import android.webkit.WebChromeClient;
import android.webkit.WebView;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SkWebChromeClient extends WebChromeClient {

    private static final String HTML_TITLE_DATA_SEPARATOR = "%estat%";
    private static final String HTML_TITLE_REFRESH_COUNTERS = "%refresh_counters%";
    private static final Pattern HTML_SHORTCUT_DATA = Pattern.compile("%shortcut%([^\\|]+)\\|([^%]*)%shortcut%");
    
    private SkWebViewListener mListener;

    public SkWebChromeClient(SkWebViewListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceivedTitle(WebView view, String title) {
        Util.log("title", title);
        // Example: "News%estat%cat%estat%page" gives three parts and sends stats, while
        // "News%estat%cat%estat%" loses its trailing empty part, gives two parts and sends none.
        // Either way, part 0 becomes the title.
        String[] title_splitted = title.split(HTML_TITLE_DATA_SEPARATOR);

        if (title_splitted.length == 3) {
            // there are Estat arguments so ask to send them
            mListener.onStatsTagsReceived(title_splitted[1], title_splitted[2]);
        }
        
        title = title_splitted[0];

		Matcher m = HTML_SHORTCUT_DATA.matcher(title);
		if (m.find()) {
			mListener.onShortcutData(m.group(1), m.group(2));
			// Only the first match is reported, but every match is stripped.
			title = m.replaceAll("");
		}
		if (title.contains(HTML_TITLE_REFRESH_COUNTERS)) {
			title = title.replace(HTML_TITLE_REFRESH_COUNTERS, "");
			Util.log("SkWebChromeClient", "onWebViewDoRefreshCounters()");
			mListener.onWebViewDoRefreshCounters();
		}
        mListener.onTitleReceived(title);
    }
}
