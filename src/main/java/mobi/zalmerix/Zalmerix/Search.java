/*
 * Search screen with four tabs (profile, people, articles, pictures) over one WebView. The profile
 * tab loads a fixed page and hides the search box. The other tabs show the box and store their
 * page's base URL in mSearchUrl. launchSearch appends the encoded query to that URL when the
 * search button, the Done action or the Enter key fires. Each resume reopens the people tab. Web
 * links keep to the current page only when host and path match; others open a new web activity.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Context;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;

public class Search extends SkLoggedActivity implements View.OnClickListener, TextView.OnEditorActionListener,
		View.OnKeyListener
{
	private static final String STAT_GROUP = "search";
	private static final String STAT_PAGE_PSEUDO_FORM = "search people noquery";
	private static final String STAT_PAGE_ARTICLE_FORM = "search articles noquery";
	private static final String STAT_PAGE_PICTURE_FORM = "search photos noquery";
	
	/**
	 * The four tab views; the selected one is passed with this array to setSubMenuSelected.
	 */
	private static final int[] MENU_ITEMS={R.id.menuProfile, R.id.menuPseudo, R.id.menuArticle, R.id.menuPicture};

	private WebView mWebView;
	/**
	 * A single LayoutParams object shared by every tab; each tab changes its gravity and top
	 * margin and then applies it again.
	 */
	private FrameLayout.LayoutParams mLp;
	private EditText mEdtSearch;
	private View mLlSearch;
	/**
	 * Prefix for launchSearch, which appends the encoded query. It is set by each search tab;
	 * showPseudo in onResume sets it before the user can search.
	 */
	private String mSearchUrl;
	
	public Search()
	{
		super(false, true, STAT_GROUP, null);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.search);

		TextView txtTitle = findViewById(R.id.txtMainTitle);
		txtTitle.setText(R.string.search_title);
		
		for(int i=0; i<MENU_ITEMS.length; ++i)
			findViewById(MENU_ITEMS[i]).setOnClickListener(this);

		findViewById(R.id.btnHome).setOnClickListener(this);

		ProgressBar prgLoad = findViewById(R.id.prgSearch);
		prgLoad.setVisibility(View.INVISIBLE);
		mLlSearch = findViewById(R.id.llSearchBox);
		mEdtSearch = findViewById(R.id.edtSearch);
		mEdtSearch.setOnEditorActionListener(this);
		mEdtSearch.setOnKeyListener(this);
		mEdtSearch.setOnFocusChangeListener(new View.OnFocusChangeListener()
		{
			public void onFocusChange(View v, boolean hasFocus)
			{
				if (hasFocus)
					openKeyboard();
			}
		});
		findViewById(R.id.btnSearch).setOnClickListener(this);
		
		mLp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT,
				FrameLayout.LayoutParams.FILL_PARENT);
		
		mWebView = findViewById(R.id.webviewSearch);
		mWebView.setWebViewClient(new SkWebViewClient(this, mWebView, prgLoad, this, true));
		mWebView.setWebChromeClient(new SkWebChromeClient(this));
		SkWebActivity.setWebViewSettings(mWebView);
	}
	
	@Override
	protected void onResume()
	{
		super.onResume();
		// Each resume returns to the people tab, including coming back from a web activity.
		showPseudo();
	}
	
	@Override
	public void onWebViewInternalLink(WebView webview, String url)
	{
		// Example: going from /search?page=1 to /search?page=2 on the same host loads in place. A
		// different path, or a URL that fails to parse, opens a new activity.
		boolean openInNewActivity = true;
		
		try {
			URL currentURL = new URL(webview.getUrl());
			URL newURL = new URL(url);
			if (newURL.getHost().equals(currentURL.getHost()) &&
				newURL.getPath().equals(currentURL.getPath()))
				openInNewActivity = false;
		}
		catch (MalformedURLException e) {
			e.printStackTrace();
		}
		
		if (openInNewActivity)
			startWebActivity(url);
		else
			webview.loadUrl(url);
	}
	
	private void showProfile()
    {
		setSubMenuSelected(MENU_ITEMS, R.id.menuProfile);
		// Clears the query, so a search tab opened later does not start with old text.
		mEdtSearch.setText("");
		mLlSearch.setVisibility(View.INVISIBLE);
		
		// A zero top margin lets the WebView take the space the hidden search box used.
		mLp.gravity = Gravity.TOP;
		mLp.topMargin = 0;
		mWebView.setLayoutParams(mLp);
		mWebView.setVisibility(View.INVISIBLE);
		
		mWebView.loadUrl(getWebViewURL("profiles_search_show"));
		
		closeKeyboard();
	}
	
	private void showPseudo()
	{
		setSubMenuSelected(MENU_ITEMS, R.id.menuPseudo);
		showSearchInput();
		mSearchUrl = getWebViewURL("search_people");
		sendStatHit(STAT_GROUP, STAT_PAGE_PSEUDO_FORM);
	}
	
	private void showSearchInput()
	{
		mLp.gravity = Gravity.TOP;
		// The 45 dp margin keeps the WebView below the search box shown over it.
		mLp.topMargin = Util.dpToPx(this, 45);
		mWebView.setLayoutParams(mLp);
		mWebView.setVisibility(View.INVISIBLE);
		mLlSearch.setVisibility(View.VISIBLE);
		
		openKeyboard();
	}
	
	private String getQueryText()
	{
		return mEdtSearch.getText().toString().trim();
	}
	
	@Override
	public void onStatsTagsReceived(String group, String pageName)
	{
		sendStatHit(group, pageName);
		showBanner();
	}

	private void showArticle()
	{
		setSubMenuSelected(MENU_ITEMS, R.id.menuArticle);
		showSearchInput();
		mSearchUrl = getWebViewURL("search_articles");
		sendStatHit(STAT_GROUP, STAT_PAGE_ARTICLE_FORM);
	}

	private void showPicture()
	{
		setSubMenuSelected(MENU_ITEMS, R.id.menuPicture);
		showSearchInput();
		mSearchUrl = getWebViewURL("search_pictures");
		sendStatHit(STAT_GROUP, STAT_PAGE_PICTURE_FORM);
	}
	
	public void onClick(View v)
	{
		switch (v.getId())
		{
		case R.id.menuProfile:
			showProfile();
			break;
		case R.id.menuPseudo:
			showPseudo();
			break;
		case R.id.menuArticle:
			showArticle();
			break;
		case R.id.menuPicture:
			showPicture();
			break;
		case R.id.btnSearch:
			launchSearch();
			break;
		case R.id.btnHome:
			setResult(RESULT_GO_HOME);
			finish();
			break;
		}
	}

	public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
	{
		if (actionId == EditorInfo.IME_ACTION_DONE)
			launchSearch();
		// Returns false so the editor's own handling of the action still runs after the search.
		return false;
	}

	public boolean onKey(View v, int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_ENTER)
		{
			// The key comes down and then up; only the first searches.
			if (event.getAction() == KeyEvent.ACTION_DOWN)
				launchSearch();
			return true;
		}
		return false;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back walks the WebView history first and leaves the activity only when there is none.
		if (mWebView != null && keyCode == KeyEvent.KEYCODE_BACK && mWebView.canGoBack())
		{
	        mWebView.goBack();
	        return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	private void launchSearch()
	{
		closeKeyboard();
		String query = getQueryText();
		// Blank or whitespace-only queries do nothing. Example: "cat & dog" is appended as
		// "cat+%26+dog".
		if (query.length() > 0)
		{
			try
			{
				// UTF-8 is a charset every Java platform must support, so this catch is not
				// expected to run.
				mWebView.loadUrl(mSearchUrl + URLEncoder.encode(query, "UTF-8"));
			}
			catch (UnsupportedEncodingException e)
			{
				e.printStackTrace();
			}
		}
	}
	
	private void closeKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// Hides the keyboard through the search box's window token, which works whichever view has
		// focus.
		imm.hideSoftInputFromWindow(mEdtSearch.getWindowToken(), 0);
	}
	
	private void openKeyboard()
	{
		InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
		// A plain show, so a keyboard already up stays up. The input mode below keeps the keyboard
		// visible and pans the window instead of resizing it.
		imm.showSoftInput(mEdtSearch, InputMethodManager.SHOW_FORCED);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN
				| WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		mEdtSearch.requestFocus();
	}
	
	@Override
	public void onWebViewMessageSent()
	{
	}
}
