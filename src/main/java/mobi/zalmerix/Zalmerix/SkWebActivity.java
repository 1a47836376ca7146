/*
 * Hosts a WebView page for the app: it reads the target URL and options from the launching intent,
 * attaches SkWebViewClient and SkWebChromeClient with itself as listener, and reacts to their
 * callbacks. Link decisions come back through onWebViewInternalLink, which adjusts zoom settings
 * and performs the actual load. Data hidden in page titles comes back as title text, stat tags and
 * shortcut data. The header-right button becomes a shortcut control, and two AsyncTasks check and
 * save shortcuts in per-user Storage off the main thread. Back presses walk the page history
 * before leaving the activity.
 */
package mobi.zalmerix.Zalmerix;

import android.graphics.Paint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;

public class SkWebActivity extends SkLoggedActivity implements View.OnClickListener {
    private static final String WIDE_VIEWPOR_URL_CONTAIN = "photo.html?id_article=";
    private WebView mWebView;
    private TextView mTitle;
	/**
	 * Shortcut offered for the current page; null until onShortcutData runs, and while it is null
	 * the header button ignores clicks.
	 */
	private Shortcut mShortcut;
	/**
	 * Set once the activity has been paused, so the banner is shown again on
	 * resume.
	 */
	private boolean mReloadBanner = false;

    public SkWebActivity() {
        super(false, true, "error", "unknow_webview");
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.web_activity);
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN |
        		WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        ProgressBar prgWebLoading = findViewById(R.id.prgWebActivity);
        findViewById(R.id.btnHome).setOnClickListener(this);
        mTitle = findViewById(R.id.txtMainTitle);
        // Defaults to true, so external links go to the browser unless the caller passes false.
        boolean open_ext = getIntent().getBooleanExtra("openBrowserForExternalsUrl", true);
        mWebView = findViewById(R.id.adWebView);
        // Both clients are attached before loadUrl, so the first page's link and title callbacks
        // already reach this activity.
        mWebView.setWebViewClient(new SkWebViewClient(this, mWebView, prgWebLoading, this, open_ext));

        mWebView.setWebChromeClient(new SkWebChromeClient(this));

        if (getIntent().hasExtra("transparent")) {
        	Util.log("webview", "transparent");
            try {
                // setLayerType is looked up reflectively and called with type 1 and no Paint; any
                // failure is swallowed, so the background is still made fully transparent.
                Method method = WebView.class.getMethod("setLayerType", new Class[] { int.class, Paint.class });
                method.invoke(mWebView, 1, null);
            } catch (Exception e) {
            }
            mWebView.setBackgroundColor(0x00000000);
        }

        // Settings, including the custom user agent, must be applied before the first loadUrl, or
        // the first request goes out without them.
        SkWebActivity.setWebViewSettings(mWebView);
        // The launching intent must carry a data URI; a null one makes this line throw.
        mWebView.loadUrl(getIntent().getData().toString());
        if (getIntent().hasExtra("sendEstatTag")) {
            // if there are Estat arguments sent, use them
            sendStatHit(getIntent().getStringExtra("sendEstatTag"), getIntent()
                    .getStringExtra("sendEstatTag"));
        }
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Skipped on the first resume after onCreate; at that point the banner comes from
		// onStatsTagsReceived instead.
		if (mReloadBanner) {
			 showBanner();
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mReloadBanner = true;
	}

	/**
	 * Shared static setup: appends the app name and App.VERSION to the default user agent, as
	 * "<default UA> <app name>/<version>", and enables JavaScript, including opening windows
	 * without a user gesture.
	 */
	public static void setWebViewSettings(WebView wv) {
        WebSettings settings = wv.getSettings();
        String user_agent = String.format("%s %s/%s", settings.getUserAgentString(), wv
                .getContext().getString(R.string.app_name), App.VERSION);
        Util.log("SkWebActivity", "User-agent: " + user_agent);
        settings.setUserAgentString(user_agent);

        // Enable javascript
        settings.setJavaScriptEnabled(true);
        settings.setJavaScriptCanOpenWindowsAutomatically(true);

        wv.setScrollBarStyle(View.SCROLLBARS_INSIDE_OVERLAY);
    }

    /**
     * Performs the load for every link that SkWebViewClient keeps in the view, because that client
     * consumes each URL itself. Zoom settings are reset on each link, so a photo page's zoom does
     * not carry over to the next page.
     */
    public void onWebViewInternalLink(WebView view, String url) {
    	if (url.contains(WIDE_VIEWPOR_URL_CONTAIN)) {
            mWebView.getSettings().setUseWideViewPort(true);
            mWebView.getSettings().setBuiltInZoomControls(true);
    	} else {
            mWebView.getSettings().setUseWideViewPort(false);
            mWebView.getSettings().setBuiltInZoomControls(false);

    	}

        // Example: ".../show_mess.php?t=9#last" becomes ".../show_mess.php?t=9&mts=<current
        // millis>#last", so each visit has a distinct URL.
        if (url.contains("show_mess.php") && url.contains("#last")) {
            // add a timestamp parameter before the #last anchor
            url = url.replace("#last", String.format("&mts=%s#last", System
                    .currentTimeMillis()));
        }
        Util.log("SkWebActivity", url);
        view.loadUrl(url);
    }

    /**
     * A title passed in the intent overrides the cleaned page title on every page.
     */
    public void onTitleReceived(String title) {
        if (getIntent().hasExtra("title")) {
            mTitle.setText(getIntent().getStringExtra("title"));
        } else {
            mTitle.setText(title);
        }
    }

    public void onStatsTagsReceived(String category, String page) {
    	
    	// SkWebChromeClient reports stat tags before shortcut data for the same title, so the
    	// button hidden here is shown again only when that page also carries shortcut data.
    	findViewById(R.id.btnHeaderRight).setVisibility(View.INVISIBLE);
	
        sendStatHit(category, page);
        
        if (!getIntent().hasExtra("allow_not_logged")) {
            showBanner();
        }
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back steps through WebView history first; only when no history is left does the activity
        // handle it normally.
        if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack()) {
            mWebView.goBack();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btnHeaderRight:
			if (mShortcut != null) {
				// Once setAsShortcut has run, this listener is replaced, so this case only handles
				// pages not yet saved.
				new AddShortcutTask().execute(mShortcut);
			}
			break;
		case R.id.btnHome:
			// The caller can tell the home button (RESULT_GO_HOME) apart from a page-requested return to
			// native (RESULT_WEBVIEW_CLOSED).
			setResult(RESULT_GO_HOME);
			finish();
			break;
		}
	}

	public void onWebViewMessageSent() {
		Toast.makeText(this, R.string.message_sent, Toast.LENGTH_SHORT).show();
		finish();
	}

	public void onWebViewReturnToNative() {
		setResult(RESULT_WEBVIEW_CLOSED);
		finish();
	}

	public void onShortcutData(String pseudo, String url) {
		// Without a logged-in user the button stays as it is, because both shortcut tasks read
		// App.mUser's id.
		if (App.mUser == null) {
			return;
		}
		Button btn = findViewById(R.id.btnHeaderRight);
		btn.setBackgroundResource(R.drawable.add_shortcut);
		btn.setVisibility(View.VISIBLE);
		btn.setOnClickListener(this);
		// Keyed by the current WebView URL; IsShortcutTask looks up the https form that is stored.
		mShortcut = new Shortcut(Shortcut.NEW, pseudo, url, mWebView.getUrl());
		
		new IsShortcutTask().execute(mShortcut.getURL());
	}
	
	/**
	 * Marks the button as saved and replaces its listener, so further taps only show a toast
	 * instead of saving again.
	 */
	private void setAsShortcut() {
		Button btn = findViewById(R.id.btnHeaderRight);
		btn.setBackgroundResource(R.drawable.add_shortcut_on);
		btn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Toast.makeText(SkWebActivity.this, R.string.already_in_shortcuts, Toast.LENGTH_SHORT).show();
			}
		});
	}
	

	
	/**
	 * Checks off the main thread whether the URL is already stored for the current user, and
	 * switches the button to its saved state if so.
	 */
	private class IsShortcutTask extends AsyncTask<String, Void, Boolean> {

		@Override
		protected Boolean doInBackground(String... params) {
			 Storage st = Storage.getInstance(getApplicationContext(), App.mUser.getId());
			 return (st.getShortcutByURL(params[0]) != null);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (result) {
				setAsShortcut();
			}
		}
	}

	/**
	 * Saves the shortcut off the main thread and returns its pseudo for the confirmation toast.
	 */
	private class AddShortcutTask extends AsyncTask<Shortcut, Void, String> {

		@Override
		protected String doInBackground(Shortcut... params) {
			Storage st = Storage.getInstance(getApplicationContext(), App.mUser.getId());

			/**
			 * update an existing shortcut with the same url, else insert it
			 */
			if (st.getShortcutByURL(params[0].getURL()) != null) {
				st.updateShortcut(params[0]);
			} else {
				st.insertShortcut(params[0]);
			}
			return params[0].getPseudo();
		}

		@Override
		protected void onPostExecute(String result) {
			// mStopped comes from the superclass; when it is set the result is dropped, though the
			// shortcut is already saved.
			if (mStopped) {
				return;
			}
			Toast.makeText(SkWebActivity.this, String.format(getString(R.string.shortcut_added), result), Toast.LENGTH_SHORT).show();
			setAsShortcut();
		}

	}
}
