/*
 * Editor screen that builds an Article from form fields, tag chips, toggles and attached media,
 * then either stores it locally as a draft or sends it to the server. onCreate wires the views and
 * seeds the article from saved state or a share intent (subject, text, a video link, a web link or
 * a streamed picture). onSkServiceConnected creates the timer and tag adapter, loads a draft or a
 * server article when an extra asks for it, and calls setInitialLayout to copy the article into
 * the form. formToArticle copies the form back into mArticle before each save or publish, and
 * every media change goes through the article's media map and is mirrored into MediasAdapter by
 * updateMediasGrid. Background work runs in AsyncTasks whose results are ignored once mStopped is
 * set.
 */
package mobi.zalmerix.Zalmerix;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Patterns;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.core.content.ContextCompat;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The activity is its own click, key, editor-action and suggestion-click listener; onClick
 * dispatches on the view id, so every wired button must have an id handled there.
 */
public class PublishArticle extends SkLoggedActivity implements View.OnClickListener, View.OnKeyListener, TextView.OnEditorActionListener, AdapterView.OnItemClickListener {	
	private static final String LOG_TAG = "PublishArticle";
	/**
	 * Matched in onActivityResult to read the chosen video; the camera and gallery requests use
	 * the literal codes 507 and 508 instead.
	 */
	private static final int REQUEST_VIDEO_SEARCH = 203;
	
	/**
	 * mTypeBtnContainer and mWarningContainer make up the start view, mMediasContainer and
	 * mContentContainer the editor; showArticleContent and hideArticleContent switch between them
	 * by detaching and re-appending these views inside mGlobalContainer.
	 */
	private LinearLayout mGlobalContainer;
	private LinearLayout mTypeBtnContainer;
	private LinearLayout mContentContainer;
	private GridView mMediasContainer;
	private View mWarningContainer;
		
	private EditText mEdtTitle;
	private EditText mEdtContent;
	private AutoCompleteTextView mEdtTags;
	
	private ToggleButton mTglLocation;
	private ToggleButton mTglSecret;
	private ToggleButton mTglOnline;
			
	/**
	 * An id of -1 means the article does not exist on the server yet; that decides auto-saving as
	 * a draft, which toggles are shown, whether media numbers appear and whether PublishTask
	 * creates the post first.
	 */
	private Article mArticle;
	/**
	 * Pending attachments from a share intent or the video search; each is turned into a Media by
	 * addShareContentWidget or addVideo and then set back to null.
	 */
	private String mSelectedSharedContentURL;
	private VideoSearch.Video mSelectedVideo;
    
    private MediasAdapter mMediasAdapter;
    /**
     * Server ids of uploaded media the user deleted; PublishTask deletes each on the server and
     * then clears the list. Media with id -1 are never added.
     */
    private ArrayList<Long> mMediasToRemove = new ArrayList<Long>();
    /**
     * The media whose grid cell was tapped last; the action dialog's listener reads it when the
     * user picks view or delete.
     */
    private Media mConsultMedia;
    
    /**
     * Created in onSkServiceConnected, along with mTimer; the text watcher below uses both.
     */
    private ArrayAdapter<String> mTagsSuggestList;
    private Timer mTimer;
    private TimerTask mTimerTask;
    /**
     * Debounces tag suggestions: each edit cancels the pending lookup and schedules a new one 50
     * ms later, so a quick burst of keystrokes ends in a single server query for the last text.
     */
    private TextWatcher mTextWatcher = new TextWatcher() {
		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) { }
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
		@Override
		public void afterTextChanged(final Editable query) {
			String q = query.toString();
			// A trailing comma commits the tag. Every comma and the spaces around are removed first,
			// so typing " summer," adds "summer".
			if (q.trim().length() > 0 && q.substring(q.length() - 1).equals(",")) {
				q = q.replace(",", "").trim();
				addTag(q);
				return;
			}
			// Old suggestions are dropped on every edit, before any new ones arrive.
			synchronized (mTagsSuggestList) {
				mTagsSuggestList.clear();
			}
			try {
				if (query.toString().trim().length() > 0) {
					// Canceling and purging takes the previous lookup out of the timer's queue; a
					// TimerTask cannot be scheduled twice, so a fresh one is built for each edit.
					if (mTimerTask != null) {
						mTimerTask.cancel();
						mTimer.purge();
						mTimerTask = null;
					}
					if (mTimerTask == null) {
						mTimerTask = new TimerTask() {			
							@Override
							public void run() {
								// Runs on the timer thread and starts SuggestTagsTask from there;
								// query is the live Editable, so the text sent is what the field
								// holds when the timer fires.
								new SuggestTagsTask().execute(new String[] { query.toString() });
							}
						};	
					}		
						
					mTimer.schedule(mTimerTask, 50);
				} else {
					// Blank text cancels any pending lookup and hides the drop-down instead of
					// querying.
					if (mTimerTask != null) {
						mTimerTask.cancel();
						mTimer.purge();
						mTimerTask = null;
					}
					mEdtTags.dismissDropDown();
				}
			} catch (Exception e) {			
				e.printStackTrace();
			}
		}
	};
	
	/**
	 * String resource for the next error dialog, set by the background tasks; 0 makes
	 * showPublishError fall back to server_unavailable.
	 */
	private int mPublishErrorRes;
	private SkProgressDialog mLocationProgress;
	/**
	 * Takes the first fix from any registered provider: stores latitude and longitude on the
	 * article, closes the progress dialog and unregisters itself, so later fixes no longer arrive.
	 */
	LocationListener onLocationChange = new LocationListener() {
		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) { }
		@Override
		public void onProviderEnabled(String provider) { }
		@Override
		public void onProviderDisabled(String provider) { }
		
		@Override
		public void onLocationChanged(Location location) {
			mArticle.setLocation(location.getLatitude(), location.getLongitude());
			
			if (mLocationProgress != null) {
				mLocationProgress.dismiss();
			}
			try {
				((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(onLocationChange);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};
	
	public PublishArticle() {
		super(true, false, "admin_blog", "New_article");
	}
	
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.publish_article);
        
        TextView title = findViewById(R.id.txtMainTitle);
        title.setText(R.string.article_screen_title);
        
        findViewById(R.id.btnHome).setOnClickListener(this);
        
        mGlobalContainer = findViewById(R.id.articleGlobalContainer);
        
        mTypeBtnContainer = findViewById(R.id.articleButtonsContainer);
        // Every child of the type-button row goes to onClick, which picks the action from the
        // child's id.
        for (int i = 0; i < mTypeBtnContainer.getChildCount(); i++) {
        	View b = mTypeBtnContainer.getChildAt(i);
        	b.setOnClickListener(this);
        }
        
        findViewById(R.id.btnArticlePublish).setOnClickListener(this);
        findViewById(R.id.btnArticleSubmitDraft).setOnClickListener(this);
        
        mEdtTitle = findViewById(R.id.edtArticleTitle);
        // Keeps the keyboard closed when the screen opens.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        
        mEdtContent = findViewById(R.id.edtArticleContent);
        mEdtTags = findViewById(R.id.edtArticleTags);
        mEdtTags.addTextChangedListener(mTextWatcher);
        mEdtTags.setOnEditorActionListener(this);
        mEdtTags.setOnKeyListener(this);
        mEdtTags.setOnItemClickListener(this);
        
        mTglLocation = findViewById(R.id.tglArticleLocation);
        mTglLocation.setOnClickListener(this);
        mTglSecret = findViewById(R.id.tglArticleSecret);
        mTglOnline = findViewById(R.id.tglArticleOnline);
        
        mMediasContainer = findViewById(R.id.articleMediasContainer);
        
        mContentContainer = findViewById(R.id.articleContentContainer);
        
        mWarningContainer = findViewById(R.id.articleWarningContainer);
        
        // The add-media buttons stay invisible until showArticleContent reveals them with the
        // editor.
        View v = findViewById(R.id.addMediaCamera);
        v.setOnClickListener(this);
        v.setVisibility(View.INVISIBLE);
        v = findViewById(R.id.addMediaGallery);
        v.setOnClickListener(this);
        v.setVisibility(View.INVISIBLE);
        v = findViewById(R.id.addMediaVideo);
        v.setOnClickListener(this);
        v.setVisibility(View.INVISIBLE);
        
        // The editor views start detached, so only the type buttons and warning remain until
        // content is shown.
        mGlobalContainer.removeView(mMediasContainer);
        mGlobalContainer.removeView(mContentContainer);
        
        mArticle = new Article(-1);
        mMediasAdapter = new MediasAdapter();
    	mMediasContainer.setAdapter(mMediasAdapter);
        
        // When the activity is recreated, the article comes back from the JSON that
        // onSaveInstanceState stored under current_article.
        if (savedInstanceState != null && savedInstanceState.containsKey("current_article")) {
        	try {
				mArticle.updateFromJSON(savedInstanceState.getString("current_article"));
			} catch (JSONException e) {
				e.printStackTrace();
			}
        }
        
        // Shared text: a subject becomes the title; a link is recorded as a pending video or
        // widget attachment, and other text becomes the content. The attachments are only recorded
        // here; onSkServiceConnected attaches them.
        if (getIntent().hasExtra(Intent.EXTRA_TEXT) && getIntent().getStringExtra(Intent.EXTRA_TEXT) != null) {
        	String content = getIntent().getStringExtra(Intent.EXTRA_TEXT);
    		        	
        	if (getIntent().hasExtra(Intent.EXTRA_SUBJECT)) {
        		String subject = getIntent().getStringExtra(Intent.EXTRA_SUBJECT); 
        		mArticle.setTitle(subject);
        	}
    		
        	// A YouTube match keeps its first group as the video id and builds one thumbnail URL
        	// from it for both thumbnail fields; the current article title becomes the video
        	// title.
        	if (content.startsWith("http://") || content.startsWith("https://")) {
        		Matcher m = VideoSearch.YOUTUBE_VIDEO_URL_PATTERN.matcher(content);
        		if (m.find()) {
        			String id = m.group(1);
        			mSelectedVideo = new VideoSearch.Video(
    					mArticle.getTitle(),
    					content,
    					String.format("https://i.ytimg.com/vi/%s/default.jpg", id),
    					String.format("https://i.ytimg.com/vi/%s/default.jpg", id)
        			);
        		} else {
        			// Any other link keeps only the span of the first URL found, so text following
        			// it is dropped.
        			Matcher urlMatcher = Patterns.WEB_URL.matcher(content);
        	        if (urlMatcher.find()) {
        	        	mSelectedSharedContentURL = content.substring(urlMatcher.start(), urlMatcher.end());
        	        }
        		}
        	} else {
        		mArticle.setContent(content);
        	}
        }
        
        // A streamed picture is copied into a new picture file by ProcessGalleryPictureTask;
        // setPictureFilename runs first so mImageCaptureUri names the target file the task writes
        // to.
        if (getIntent().hasExtra(Intent.EXTRA_STREAM)) {
    		Uri uri = (Uri)getIntent().getExtras().get(Intent.EXTRA_STREAM);
        	setPictureFilename();
        	new ProcessGalleryPictureTask().execute(new Uri[] { uri });
        }
    }
    
    @Override
    protected void onSkServiceConnected() {
    	super.onSkServiceConnected();
    	
    	// A new Timer is made here because onPause cancels the old one, and a canceled Timer
    	// cannot schedule again.
    	mTimer = new Timer();
    	mTagsSuggestList = new ArrayAdapter<String>(PublishArticle.this, R.layout.tag_autocomplete_item, new ArrayList<String>());
        mTagsSuggestList.setNotifyOnChange(true);
        mEdtTags.setAdapter(mTagsSuggestList);
      
        // The draft_id or article_id extra is removed after use, so the next run of this method
        // takes the last branch instead of loading the same article again over the user's edits.
        if (getIntent() != null && getIntent().hasExtra("draft_id")) {
    		Util.log(LOG_TAG, "extra draft_id");
    		int draftId = getIntent().getExtras().getInt("draft_id");
    		Util.log(LOG_TAG, "load draft " + String.valueOf(draftId));
    		
        	loadDraft(draftId);
        	getIntent().removeExtra("draft_id");
        } else if (getIntent().hasExtra("article_id")) {
    		Util.log(LOG_TAG, "extra article_id");
    		
        	// LoadArticleTask replaces mArticle in the background and calls setInitialLayout again
        	// when done; the call below shows the current article until then.
        	new LoadArticleTask().execute(getIntent().getLongExtra("article_id", -1));
        	getIntent().removeExtra("article_id");
        } else {
        	Util.log(LOG_TAG, "no extra or reload");
        	if (mSelectedSharedContentURL != null) {
        		addShareContentWidget();
        	}
        	if (mSelectedVideo != null) {
        		addSelectedMedia();
        	}
        }
        
        setInitialLayout();
    }
    
	/**
	 * Copies mArticle into the form: title, content, tag chips and toggles, and shows the start
	 * view for an empty article or the editor otherwise. The tag field and chip row are cleared
	 * first, so calling it again leaves no duplicate chips.
	 */
	private void setInitialLayout() {
		if (mArticle == null) {
        	mArticle = new Article(-1);
        }
        mEdtTitle.getEditableText().clear();
        mEdtTitle.append(mArticle.getTitle());
        
        if (mArticle.isEmpty()) {
        	hideArticleContent();
        } else {
        	showArticleContent();
        }
        
        mEdtContent.getEditableText().clear();
        mEdtContent.append(mArticle.getContent());
        mEdtTags.getEditableText().clear();
        LinearLayout llTags = mContentContainer.findViewById(R.id.llTagsContainer);
        llTags.removeAllViews();
        for (String tag: mArticle.getTags()) {	        	
        	drawTag(tag);
        }
                
        mTglLocation.setChecked(mArticle.getShowLocation());
        mTglSecret.setChecked(mArticle.getSecret());
        mTglOnline.setChecked(mArticle.getOnline());
	}
	
    @Override
    protected void onDestroy() {
    	// A lookup still waiting for a fix ends with the screen.
    	((LocationManager)getSystemService(Context.LOCATION_SERVICE)).removeUpdates(onLocationChange);
    	super.onDestroy();
    }
	
    /**
     * Only articles not yet on the server are auto-saved, and only when they hold something;
     * formToArticle also stamps the date with the pause time. The timer and pending lookup are
     * canceled here, and onSkServiceConnected makes a new timer.
     */
    @Override
    protected void onPause() {  	
    	super.onPause();
    	formToArticle();
    	
    	if (mArticle.getId() == -1 && !mArticle.isEmpty()) {
    		saveDraft(false);
    		Util.log(LOG_TAG, "saved draft " + String.valueOf(mArticle.getDraftId()));
        }
    	
    	if (mTimer != null) {
    		mTimer.cancel();
    	}
    	if (mTimerTask != null) {
			mTimerTask.cancel();
		}
    }
    
    /**
     * The whole article goes into the bundle as JSON, which onCreate reads back on recreation.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
    	super.onSaveInstanceState(outState);
    	
    	try {
	    	outState.putString("current_article", mArticle.toJSON().toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
    }
    
    /**
     * Replaces mArticle with the stored draft, switches the header to cancel and refreshes the
     * grid; addSelectedMedia then opens the editor for an empty draft and attaches any pending
     * picture or video.
     */
    private void loadDraft(int id) {
    	Storage storage = Storage.getInstance(getApplicationContext(), App.mUser.getId());
    	mArticle = Article.getFromStorage(storage, id);
    	setCancelButton();
    	updateMediasGrid();
        addSelectedMedia();
    }
    
    /**
     * Starts a new article with id -1 and clears the fields; online defaults to checked, location
     * and secret to unchecked.
     */
    private void resetForm() {
    	mArticle = new Article(-1);
    	
    	mMediasAdapter.updateList();
    	updateMediasGrid();
    	
    	mEdtTitle.setText("");
    	mEdtContent.setText("");
    	mEdtTags.setText("");
    	mTglLocation.setChecked(false);
    	mTglSecret.setChecked(false);
    	mTglOnline.setChecked(true);
    }
    
    /**
     * Copies the form into mArticle and stamps the current time as its date, so each save or
     * publish carries the moment it was made. Tags are not read here because addTag and removeTag
     * keep mArticle's tags in step with the chips.
     */
    private void formToArticle() {
    	mArticle.setTitle(mEdtTitle.getEditableText().toString());
    	
    	Calendar d = new GregorianCalendar();
        d.setTimeInMillis(System.currentTimeMillis());        
        mArticle.setDate(d);
        
        mArticle.setContent(mEdtContent.getEditableText().toString());
        
        mArticle.setSecret(mTglSecret.isChecked());
        mArticle.setOnline(mTglOnline.isChecked());
        mArticle.setShowLocation(mTglLocation.isChecked());
        
        // Share toggles carry their provider id as view tag; the placeholder with a null tag is
        // skipped. Each choice is also written to the share_<provider> preference, which
        // addSocialShareButtons uses as the default for the next article.
        LinearLayout llShareOn = mContentContainer.findViewById(R.id.llShareOnContainer);
        if (llShareOn != null) {
        	for (int i=0; i<llShareOn.getChildCount(); i++) {
        		View v = llShareOn.getChildAt(i);
        		if (v.getTag() != null) {
            		int provider = (Integer)v.getTag();
            		boolean enabled = ((ToggleButton)v).isChecked();
            		mArticle.setShareOn(provider, enabled);
            		App.mPrefs.set("share_" + String.valueOf(provider), enabled);
        		}
        	}
        }
    }
    
    /**
     * updateMediasGrid recomputes the grid height, so the grid is measured again for the new
     * configuration.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
    	super.onConfigurationChanged(newConfig);
    	
    	updateMediasGrid();
    }

	/**
	 * Shows the message chosen by the last failing task, defaulting to server_unavailable; the OK
	 * handler also unchecks the location toggle.
	 */
	private void showPublishError() {
		if (mPublishErrorRes == 0) {
			mPublishErrorRes = R.string.server_unavailable;
		}
		showDialog(
			SkChoiceAlertDialog.newInstance(
				getString(mPublishErrorRes),
				getString(R.string.btn_ok),
				"",
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mTglLocation.setChecked(false);
					}
				},
				null,
		    	"",
				null, false
			),
			"error"
		);
	}
    
    /**
     * Dispatches on the clicked view's id; publishing reads the form inside
     * PublishTask.onPreExecute, so that case needs no formToArticle.
     */
    @Override
    public void onClick(View v) {
    	switch (v.getId()) {
	    	case R.id.btnArticlePublish:
	    		new PublishTask().execute();
	    		break;
	    		
	    	case R.id.btnArticleSubmitDraft:
	    		// The form is copied before saving; saveDraft(true) opens the drafts list, and
	    		// resetForm then leaves a blank article behind it.
	    		formToArticle();
	    		saveDraft(true);
	    		resetForm();
	    		break;
    		
    		// The header button's tag gives its mode: draft opens the list. Otherwise it acts as
    		// cancel: a loaded draft is cleared and the list reopened, a server article closes the
    		// screen, and a new article is cleared back to the start view.
    		case R.id.txtHeaderRight:
    			if (v.getTag().equals("draft")) {
    				startActivityForResult(new Intent(this, Drafts.class), 0);
    			} else if (mArticle.getDraftId() != -1) {
    				resetForm();
    				startActivityForResult(new Intent(this, Drafts.class), 0);
    			} else if (mArticle.getId() != -1) {
    				finish();
    			} else {
    				resetForm();
    				hideArticleContent();
    			}
    			break;
    			
    		case R.id.btnArticleText:
    			showArticleContent();
    			break;
    		
    		case R.id.txtArticleTag:
    			removeTag(((TextView)v).getText().toString());
    			break;
    			
    		case R.id.btnArticleCamera:
    		case R.id.addMediaCamera:
    			// At most 8 media per article: with 8 attached, size() >= 8 refuses any further
    			// picture or video with a toast. The request code comes back in onActivityResult.
    			if (mArticle.getMedias().size() >= 8) {
    				Toast.makeText(this, R.string.max_media_items_reached, Toast.LENGTH_SHORT).show();
    			} else {
    				launchCamera(507);
                }
    			break;
    			
    		case R.id.btnArticleGallery:
    		case R.id.addMediaGallery:
    			if (mArticle.getMedias().size() >= 8) {
    				Toast.makeText(this, R.string.max_media_items_reached, Toast.LENGTH_SHORT).show();
    			} else {
    				launchPhoneGallery(508);
    			}
    			break;
    			
    		case R.id.btnArticlevideo:
    		case R.id.addMediaVideo:
    			if (mArticle.getMedias().size() >= 8) {
    				Toast.makeText(this, R.string.max_media_items_reached, Toast.LENGTH_SHORT).show();
    			} else {
    				launchVideoSearch();
    			}
    			break;
    			
    		case R.id.btnHome:
    			setResult(RESULT_GO_HOME);
    			finish();
    			break;
	
			// Checking the toggle first asks for permission when geolocation is forbidden, and
			// onRequestPermissionsResult resumes with requestLocation. Unchecking only changes the
			// toggle state, which formToArticle copies into the article.
			case R.id.tglArticleLocation:
				if (mTglLocation.isChecked()) {
					if (isGeolocForbidden()) {
						requestGeolocPermission();
					} else {
						requestLocation();
					}
				}
				break;
				
			// The placeholder share button cannot be turned on: it unchecks itself and shows an
			// info toast.
			case R.id.tglShareOn:
		    	Toast.makeText(this, R.string.share_association_info, Toast.LENGTH_SHORT).show();
		    	((ToggleButton)v).setChecked(false);
				break;
    	}
    }	
    
    @Override
    public void onRequestPermissionsResult(
    	int requestCode, String permissions[], int[] grantResults
    ) {
    	// Code 1 is handled as the location permission, any other code goes to the base class. A
    	// grant re-checks the toggle and starts the lookup; a refusal or empty result unchecks it.
    	if (requestCode == 1) {
	    	if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
	    		mTglLocation.setChecked(true);
	    		requestLocation();
	    	} else {
	    		mTglLocation.setChecked(false);
	    		Toast.makeText(this, R.string.acces_geoloc_refuse, Toast.LENGTH_SHORT).show();
	    	}
    	} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    	}
    }

    /**
     * The chosen video returns in onActivityResult under REQUEST_VIDEO_SEARCH.
     */
    private void launchVideoSearch() {
		Intent videoSearchIntent = new Intent(this, VideoSearch.class);
		
		startActivityForResult(videoSearchIntent, REQUEST_VIDEO_SEARCH);
	}
    
    /**
     * Switches to the editor and adapts it to the article: a new article hides the online toggle
     * and offers location and share buttons, a server article shows online and drops the share
     * row.
     */
    private void showArticleContent() {
		setCancelButton();
					
		mGlobalContainer.removeView(mTypeBtnContainer);
		mGlobalContainer.removeView(mWarningContainer);
		
		// Each view is removed before being appended, because Android refuses to add a view that
		// already has a parent; this also lets the method run repeatedly.
		mGlobalContainer.removeView(mContentContainer);
		mGlobalContainer.removeView(mMediasContainer);
		
		// Only articles not yet on the server can be submitted as drafts.
		mContentContainer.findViewById(R.id.btnArticleSubmitDraft).setVisibility(mArticle.getId() == -1 ? View.VISIBLE : View.INVISIBLE);
		
		mGlobalContainer.addView(mMediasContainer, mGlobalContainer.getChildCount());
		mGlobalContainer.addView(mContentContainer, mGlobalContainer.getChildCount());
		
	    LinearLayout llShareOn = mContentContainer.findViewById(R.id.llShareOnContainer);
	    if (mArticle.getId() == -1) {
	    	findViewById(R.id.llArticleOnline).setVisibility(View.INVISIBLE);
	    	findViewById(R.id.llArticleLocation).setVisibility(View.VISIBLE);
	    	if (llShareOn != null) {
	    		addSocialShareButtons(llShareOn);
	    	}
	    } else {
	    	findViewById(R.id.llArticleOnline).setVisibility(View.VISIBLE);
	    	findViewById(R.id.llArticleLocation).setVisibility(View.INVISIBLE);
	    	// Once removed, later lookups of the share row return null, which the null checks here
	    	// and in formToArticle handle.
	    	mContentContainer.removeView(llShareOn);
	    }
		
		findViewById(R.id.addMediaCamera).setVisibility(View.VISIBLE);
		findViewById(R.id.addMediaGallery).setVisibility(View.VISIBLE);
		findViewById(R.id.addMediaVideo).setVisibility(View.VISIBLE);
    }

	/**
	 * Rebuilds the share row with one 36 dp toggle per provider the user has linked, each checked
	 * from the article's own choice or else from the saved preference, which defaults to checked.
	 */
	private void addSocialShareButtons(LinearLayout llShareOn) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
			Util.dpToPx(this, 36), Util.dpToPx(this, 36)
		);			
		
		params.leftMargin = Util.dpToPx(this, 15);					
		ToggleButton b;
		Integer[] validAssociations = App.mUser.getExternalProviders();
		
		// Drop previously added share buttons, keeping only the first child
		llShareOn.removeViews(1, llShareOn.getChildCount() - 1);
		if (validAssociations != null && validAssociations.length > 0) {		    					
			for (int i = 0; i < validAssociations.length; i++) {
				int provider = validAssociations[i];
				b = getShareToggleBtn(inflater, provider);
				if (mArticle.getShareOn().containsKey(provider)) {
					b.setChecked(mArticle.getShareOn().get(provider));
				} else {
					b.setChecked(App.mPrefs.getBoolean("share_" + String.valueOf(provider), true));
				}
				llShareOn.addView(b, params);
			}
		}
		// When provider 2 is not linked, its button is still shown but with a null tag, so
		// formToArticle skips it and its click reaches onClick; contains(2) boxes 2 to an Integer
		// to compare with the array elements.
		if (validAssociations == null || !Arrays.asList(validAssociations).contains(2)) {
			b = getShareToggleBtn(inflater, 2);
			b.setTag(null);
			b.setOnClickListener(this);
			llShareOn.addView(b, params);
		}
    }
	
	/**
	 * Inflates one toggle, tags it with the provider id and uses that provider's entry in
	 * Article.SUPPORTED_SOCIAL_PROVIDERS as its background.
	 */
	private ToggleButton getShareToggleBtn(LayoutInflater inflater, int provider) {
		ToggleButton b = (ToggleButton)inflater.inflate(R.layout.toggle_share_on, null);
		b.setTag(provider);
		b.setBackgroundResource(Article.SUPPORTED_SOCIAL_PROVIDERS.get(provider));
		
		return b;
	}
	
	/**
	 * Turns the header button into cancel and hides its counter; onClick reads the cancel tag.
	 */
	private void setCancelButton() {
		TextView headerBtn = findViewById(R.id.txtHeaderRight);
		headerBtn.setText(R.string.cancel);
		headerBtn.setTag("cancel");
		headerBtn.setOnClickListener(this);
		headerBtn.setVisibility(View.VISIBLE);
		
		findViewById(R.id.txtHeaderRightNb).setVisibility(View.INVISIBLE);
	}
    
    /**
     * Returns to the start view; SetDraftButtonTask counts drafts in the background and skips its
     * header update if the editor has been shown again by then.
     */
    private void hideArticleContent() {
    	new SetDraftButtonTask().execute();
    	
    	mGlobalContainer.removeView(mTypeBtnContainer);
    	mGlobalContainer.removeView(mWarningContainer);
    	
    	// Drops the grid's child views without requesting a layout pass before the grid is
    	// detached.
    	mMediasContainer.removeAllViewsInLayout();
    	mGlobalContainer.removeView(mMediasContainer);
    	mGlobalContainer.removeView(mContentContainer);
    	
    	mGlobalContainer.addView(mTypeBtnContainer, mGlobalContainer.getChildCount());
    	mGlobalContainer.addView(mWarningContainer, mGlobalContainer.getChildCount());
    	
    	findViewById(R.id.addMediaCamera).setVisibility(View.INVISIBLE);
		findViewById(R.id.addMediaGallery).setVisibility(View.INVISIBLE);
		findViewById(R.id.addMediaVideo).setVisibility(View.INVISIBLE);
    }
    
    /**
     * Writes mArticle to the current user's storage and returns its draft id as it stands after
     * the save; with showMsg it also confirms with a toast and opens the drafts list.
     */
    private int saveDraft(boolean showMsg) {
    	Storage s = Storage.getInstance(getApplicationContext(), App.mUser.getId());	
    	
    	mArticle.saveToStorage(s);
    	
    	if (showMsg) {
			Toast.makeText(this, R.string.draft_saved, Toast.LENGTH_SHORT).show();
			startActivityForResult(new Intent(this, Drafts.class), 0);
		}
    	
    	return mArticle.getDraftId();
    }
    
    /**
     * Takes a fresh snapshot of the media map and sets the grid height explicitly from the item
     * count through Util.getGridViewRealHeight.
     */
    private void updateMediasGrid() {
    	mMediasAdapter.updateList();
    	
    	LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)mMediasContainer.getLayoutParams();
    	params.height = Util.getGridViewRealHeight(this, mMediasContainer, mMediasAdapter.getCount(), 0, 140, 5);
    	mMediasContainer.setLayoutParams(params);
    }
    
	private void addTag(String tag) {
		// An empty or duplicate tag is not added, but the field is still cleared.
		if (tag.length() > 0 && !mArticle.hasTag(tag)) {	        		
			mArticle.addTag(tag);
			drawTag(tag);
		} 
		
		// Clearing the field fires the text watcher with empty text, which cancels any pending
		// lookup and hides the drop-down.
		mEdtTags.setText("");
	}
	
	/**
	 * Adds one chip whose click removes the tag; the tag string is also the view's tag, so
	 * removeTag can find the chip with findViewWithTag.
	 */
	private void drawTag(String tag) {
		LinearLayout llTags = mContentContainer.findViewById(R.id.llTagsContainer);
		TextView t = (TextView)((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.tag, null);
		t.setText(tag);
		LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
		params.setMargins(0, 0, Util.dpToPx(this, 5), Util.dpToPx(this, 5));
		t.setLayoutParams(params);
		t.setOnClickListener(this);
		t.setTag(tag);
		llTags.addView(t);
		
        final HorizontalScrollView sv = mContentContainer.findViewById(R.id.tagsScrollView);
        // Scrolling is delayed 100 ms so the new chip is laid out before the row scrolls to its
        // end.
        mHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sv.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
        }, 100);
	}
	
	/**
	 * addTag keeps tags unique, so findViewWithTag finds the one chip showing this tag.
	 */
	private void removeTag(String tag) {
		mArticle.removeTag(tag);			
		LinearLayout llTags = mContentContainer.findViewById(R.id.llTagsContainer);
		View v = llTags.findViewWithTag(tag);
		llTags.removeView(v);
	}

	/**
	 * The keyboard's done action commits the trimmed text as a tag; blank text or other actions
	 * return false, leaving the default handling.
	 */
	@Override
	public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		if (actionId == EditorInfo.IME_ACTION_DONE) {
			String tag = v.getEditableText().toString().trim();
	        
	        if (tag.length() > 0) {
	        	addTag(tag);
	        	return true;
	        }
		}
		return false;
	}

	/**
	 * Enter is always consumed, even with blank text. Both key down and key up arrive here; the
	 * first adds the tag and clears the field, so the second finds it empty.
	 */
	@Override
	public boolean onKey(View v, int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_ENTER) {
			String tag = mEdtTags.getEditableText().toString().trim();
	        
	        if (tag.length() > 0) {
	        	addTag(tag);
	        }
			return true;
		}
		return false;
	}
	
	/**
	 * A picked suggestion is committed at once as a tag, read from the row's text.
	 */
	@Override
	public void onItemClick(AdapterView<?> adapter, View v, int position, long id) {
		if (v == null) { return; }
		
		
		String tag = ((TextView)v).getText().toString().trim();

		addTag(tag);
	}
	
	/**
	 * With neither network nor GPS enabled, a dialog shows and its button only dismisses it and
	 * unchecks the toggle.
	 */
	private void requestLocation() {
		LocationManager lm = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
				
		if (!lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
			&& !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)
		) {
			showDialog(
				SkChoiceAlertDialog.newInstance(
					getString(R.string.location_unavailable),
					getString(R.string.go_to_location_settings),
					"",
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
							mTglLocation.setChecked(false);
						}
					},
					null,
					"",
					null, true
				),
				"no_location"
			);
		} else {
			// Otherwise a progress dialog waits for the first fix; its cancel button unchecks the
			// toggle and stops updates.
			mLocationProgress = SkProgressDialog.newInstance(
				getString(R.string.location_update_progress),
				getString(R.string.cancel),        			
				new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						mTglLocation.setChecked(false);
						lm.removeUpdates(onLocationChange);
					}
				},
				false    
			);
			showDialog(mLocationProgress, "location_progress");
			
			// Updates are requested from each enabled provider at most every 10000 ms or 100 m;
			// the first fix from either ends them in onLocationChange.
			if (ContextCompat.checkSelfPermission(
				this, android.Manifest.permission.ACCESS_FINE_LOCATION
			) == PackageManager.PERMISSION_GRANTED) {
				if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
					lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 100, onLocationChange);
				}
				if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
					lm.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 100, onLocationChange);
				}
			}
		}
	}
	
	/**
	 * Only RESULT_OK results are handled; any other result clears mImageCaptureUri so
	 * addSelectedMedia cannot attach that picture path later.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (resultCode == RESULT_OK) {
			switch (requestCode) {
				// The camera and gallery cases return early and skip the base class; the video
				// case breaks and falls through to it.
				case 507:
		    		new ProcessCameraPictureTask().execute();
		    		return;
		    		
	    		case 508:
	    			if (data != null && data.getData() != null) {	
	    				// A target file is named first if none exists, then the picked image is
	    				// copied into it.
	    				if (mImageCaptureUri == null) {
	    					setPictureFilename();
	    				}
	    				
	    				new ProcessGalleryPictureTask().execute(new Uri[] { data.getData() });
	    			}
					return;
					
				case REQUEST_VIDEO_SEARCH:
					// The thumb extra fills both thumbnail fields of the chosen video.
					mSelectedVideo =  new VideoSearch.Video(
						data.getStringExtra("title"),
						data.getData().toString(),
						data.getStringExtra("thumb"),
						data.getStringExtra("thumb")
					);
					
					addSelectedMedia();
					break;
			}
		} else {
			 mImageCaptureUri = null;
		}
		
		super.onActivityResult(requestCode, resultCode, data); 
	}
	
	/**
	 * After the camera has written its picture to mImageCaptureUri, this passes it to Util.resize
	 * with pictures_max_width_px as both limits, adds it to the system gallery and then attaches
	 * it. Failures are only logged, and the picture is still attached.
	 */
	private class ProcessCameraPictureTask extends AsyncTask<Void,Void,Void> {
		private SkProgressDialog mProgress;
		
		@Override
		protected void onPreExecute() {
			mProgress = SkProgressDialog.newInstance(
				getString(R.string.adding_media_progress),
				"",        			
				null,
				false    
			);
			showDialog(mProgress, "adding_media");
		}

		@Override
		protected Void doInBackground(Void... params) {
			try {
				Util.resize(
					PublishArticle.this, mImageCaptureUri,
						getResources().getInteger(R.integer.pictures_max_width_px),
						getResources().getInteger(R.integer.pictures_max_width_px)
				);
				galleryAddPic(mImageCaptureUri);
			} catch (IOException e1) {
				e1.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			// Results arriving after the activity stopped are ignored.
			if (mStopped) { return; }
			
	    	addSelectedMedia();
			
			mProgress.dismiss();
		}
	}
	
	/**
	 * Copies the picked content through the content resolver into the file at mImageCaptureUri,
	 * resizes it as the camera path does and then attaches it; any failure is only logged.
	 */
	private class ProcessGalleryPictureTask extends AsyncTask<Uri,Void,Void> {
		private SkProgressDialog mProgress;
		
		@Override
		protected void onPreExecute() {
			mProgress = SkProgressDialog.newInstance(
				getString(R.string.adding_media_progress),
				"",        			
				null,
				false    
			);
			showDialog(mProgress, "adding_media");
		}

		@Override
		protected Void doInBackground(Uri... params) {
			try {
				Util.copyfile(getContentResolver().openInputStream(params[0]), mImageCaptureUri.getPath());
				Util.resize(
					PublishArticle.this, mImageCaptureUri,
						getResources().getInteger(R.integer.pictures_max_width_px),
						getResources().getInteger(R.integer.pictures_max_width_px)
				);
			} catch (Exception e) {
				e.printStackTrace();
			}
			return null;
		}

		protected void onPostExecute(Void unused) {
			if (mStopped) { return; }
			
	    	addSelectedMedia();
			
			mProgress.dismiss();
		}
	}
	
	/**
	 * Attaches whatever is pending, a picture from mImageCaptureUri and the selected video, each
	 * cleared after use; with nothing pending it only opens the editor for an empty article.
	 */
	private void addSelectedMedia() {
		if (mArticle.isEmpty()) {
			showArticleContent();
		}
		
		if (mImageCaptureUri != null) {
			addPicture();
		}
		
		if (mSelectedVideo != null) {
			// A video fills the title only when the title is blank.
			if (mArticle.getTitle().length() == 0) {
				mArticle.setTitle(mSelectedVideo.title);
			}
			
			addVideo();
		}
	}
	
	/**
	 * Type 1 is handled as a picture throughout: the grid loads it from its local path and tapping
	 * it opens ImageDialog.
	 */
	private void addPicture() {
		Media m = new Media(-1);
		m.setType(1);
		m.setLocalPath(mImageCaptureUri.getPath());
		mArticle.addNewMedia(m);
		updateMediasGrid();
		
        // Clearing the path stops the next addSelectedMedia from attaching the same file again.
        mImageCaptureUri = null;
	}
	
	/**
	 * Type 2 keeps the video URL and its thumbnail; tapping it offers view and delete.
	 */
	private void addVideo() {
		Media m = new Media(-1);
		m.setType(2);
		m.setURL(mSelectedVideo.url);
		m.setThumbURL(mSelectedVideo.bigThumb);
		mArticle.addNewMedia(m);
		updateMediasGrid();

		mSelectedVideo = null;
	}
	
	/**
	 * Type 3 keeps the shared link, with the intent's thumbnail_url or else Media.WIDGET_THUMB_URL
	 * as thumbnail.
	 */
	private void addShareContentWidget() {
		Media m = new Media(-1);
		m.setType(3);
		m.setURL(mSelectedSharedContentURL);
		
		if (getIntent().hasExtra("thumbnail_url")) {
			m.setThumbURL(getIntent().getStringExtra("thumbnail_url"));
		} else {
			m.setThumbURL(Media.WIDGET_THUMB_URL);
		}
		
		mArticle.addNewMedia(m);
		updateMediasGrid();
		
		mSelectedSharedContentURL = null;
	}
	
	/**
	 * number is the media's key in the article's map, its number in the post. Uploaded media (id
	 * not -1) are queued for server deletion and their BBCode is removed from the content field;
	 * local-only media are just dropped from the map.
	 */
	private void removeMedia(int number, long id) {
		Util.log("removeMedia", String.valueOf(number) + " " + String.valueOf(id));
		if (id != -1) {
			Util.log("removeMedia", "added to medias to remove");
			mMediasToRemove.add(id);
			
			// Strip the media's BBCode from the content
			Pattern p = Article.mediaBBCode(number);
			String c = mEdtContent.getEditableText().toString();
			Matcher m = p.matcher(c);
			c = m.replaceAll("");
			mEdtContent.setText(c);
		}		
		
		// The map itself is the lock, the same one PublishTask and MediasAdapter take.
		synchronized (mArticle.getMedias()) {
			mArticle.removeMedia(number);
		}
		
		updateMediasGrid();
	}

	@Override
	public void onWebViewMessageSent() { }
    
    /**
     * Shows a snapshot of the article's media, taken in updateList; getView binds each cell to one
     * Media and its click actions.
     */
    private class MediasAdapter extends BaseAdapter {
    	private List<Media> mList;
    	
    	public MediasAdapter() {
    		mList = new ArrayList<Media>();
    	}    	

    	public void updateList() {
    		synchronized (mArticle.getMedias()) {
	    		// The grid reads this copy, not the live map, in the map's iteration order.
	    		mList = new ArrayList<Media>(mArticle.getMedias().values());
    		}
        	notifyDataSetChanged();
    	}
        
		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Media getItem(int position) {
			return mList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			if (convertView == null) {
				LayoutInflater li = getLayoutInflater();
				convertView = li.inflate(R.layout.publish_media, null);
			}
			
			convertView = addMediaToView(convertView, getItem(position)); 
			
			return convertView;
		}
		
		/**
		 * Media numbers appear only for articles that exist on the server.
		 */
		private View addMediaToView(View convertView, Media m) {
			if (mArticle.getId() != -1) {
				TextView txtMediaNb = convertView.findViewById(R.id.txtMediaNumber);
				txtMediaNb.setText(String.valueOf(m.getNumberInPost()));
				txtMediaNb.setVisibility(View.VISIBLE);
			} else {
				convertView.findViewById(R.id.txtMediaNumber).setVisibility(View.INVISIBLE);
			}
			
    		// The cell's tag is the media's number in the post, which the click handler uses as
    		// the map key; a recycled cell gets a new tag and listener each time it is bound.
    		convertView.setTag(m.getNumberInPost());
    		convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					mConsultMedia = mArticle.getMedias().get(v.getTag());
					// Pictures open the zoom dialog; other types offer view and delete, where view
					// opens the media URL in whatever app handles it and shows an error toast if
					// none does.
					if (mConsultMedia.getType() == 1) {
						ImageDialog pictDialog = new ImageDialog(PublishArticle.this);
						pictDialog.setPicture(mConsultMedia);
						pictDialog.show();
					} else {
						SkListDialog dialog = SkListDialog.newInstance(
							"",
							new CharSequence[] { getString(R.string.media_view), getString(R.string.delete) },
							new SkListDialog.AlertPositiveListener() {
								@Override
								public void onItemClick(int position) {
									switch (position) {
										case 0:
											try {
												startActivity(new Intent(
													Intent.ACTION_VIEW,
													Uri.parse(mConsultMedia.getURL())
												));
											} catch (ActivityNotFoundException e) {
												Toast.makeText(PublishArticle.this, R.string.error, Toast.LENGTH_SHORT).show();
											}
											break;
										case 1:											
											removeMedia(mConsultMedia.getNumberInPost(), mConsultMedia.getId());
											
											break;
									}			
								}
							}
						);  					
						
						showDialog(dialog, "action");
					}
    			}
    		});
			
			ImageView img = convertView.findViewById(R.id.imgMedia);
			
			// Pictures load from the local file when present, else from their URL; other types
			// show their thumbnail. A picture with neither leaves src null, and nothing is loaded.
			String src = null;
			if (m.getType() == 1) {
				if (m.getLocalPath().length() > 0) {
					src = "file://" + m.getLocalPath();
				} else if (m.getURL().length() > 0) {
					src = m.getURL();
				}
			} else {
				src = m.getThumbURL();
			}
			
			Util.log(LOG_TAG, src);
			
			// The spinner shows while Picasso loads and hides on success or error.
			if (src != null) {
				final View prg = convertView.findViewById(R.id.prgMedia);
				prg.setVisibility(View.VISIBLE);
								
				Picasso.get()
					.load(src)
					.into(img, (Callback)new Callback() {
						@Override
						public void onSuccess() {
							prg.setVisibility(View.INVISIBLE);
						}
						@Override
						public void onError(Exception e) {
							prg.setVisibility(View.INVISIBLE);
						}
					});
			}
			
			return convertView;
		}
    }	
    
	/**
	 * Publishes in steps: create the post if new, delete removed media, upload new media, insert
	 * media and location BBCode, update the post, then ask for sharing. A result holding post_url
	 * means success; null means failure, with mPublishErrorRes naming the message.
	 */
	private class PublishTask extends AsyncTask<Void,Void,JSONObject> {
		private SkProgressDialog mProgress;
		
		@Override
		protected void onPreExecute() {
			mProgress = SkProgressDialog.newInstance(
				getString(R.string.publish_progress),
				"",        			
				null,
				false    
			);
			showDialog(mProgress, "publish_progress");
			
			// The form is read on the main thread before the background work starts reading
			// mArticle.
			formToArticle();
		}
		
		@Override
		protected JSONObject doInBackground(Void... params) {			
			JSONObject json = null;
			
			try {
				boolean saveAsDraft = false;
				// saveAsDraft is set only for a new article; after each upload the article is
				// stored again, so local storage follows the upload progress.
				if (mArticle.getId() == -1) {
				// Create the article to get its id
					saveAsDraft = true;
					updateProgress(getString(R.string.publish_progress_create_post));
					// The server id and post URL from this reply are used by every later call.
					json = App.mHttpCliAPI.newPost(mArticle, true);
					try {
						mArticle.setId(json.getLong("id_post"));
						mArticle.setConsultURL(json.getString("post_url"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				
				synchronized (mArticle.getMedias()) {
				// Remove previously uploaded medias
					for (long id : mMediasToRemove) {
						try {
							App.mHttpCliAPI.deleteMedia(mArticle.getId(), id);
						} catch (Exception e) {
							 e.printStackTrace();
						}
					}
					mMediasToRemove.clear();
				
				// Upload new medias
					List<Integer> keys = new ArrayList<Integer>(mArticle.getMedias().keySet());
					// numbers is filled back to front: with three media numbered 1, 2 and 3 in key
					// order, i=1 writes index 2, i=3 writes index 0, giving [3, 2, 1], so
					// addMediaBBCode receives them in reverse.
					int[] numbers = new int[keys.size()];
					int i = 1;
					for (Integer key : keys) {
						Media m = mArticle.getMedias().get(key);
						// The counter is 1-based: the third of three media shows i=3 with a total
						// of 3.
						updateProgress(String.format(getString(R.string.publish_progress_media), i, keys.size()));
					    // Only media still without a server id are uploaded; the reply updates
					    // that Media in place.
					    if (m.getId() == -1) {
				    		json = App.mHttpCliAPI.newPostMedia(
				    			mArticle.getId(), m, getResources().getInteger(R.integer.pictures_max_width_px)
				    		);
				    		try {
								m.updateFromJSON(json);
							} catch (JSONException e) {
								e.printStackTrace();
							}
							if (saveAsDraft) {
				            	Storage s = Storage.getInstance(getApplicationContext(), App.mUser.getId());	
				            	mArticle.saveToStorage(s);
							}
					    }
					    numbers[keys.size() - i] = m.getNumberInPost();
					    i++;
					}
				
					for (i = 0; i < numbers.length; i++) {
			    		mArticle.addMediaBBCode(numbers[i]);
					}
				}
				
				// Location BBCode is added only when location is shown and a longitude was set,
				// with -1 counting as unset.
				if (mArticle.getShowLocation() && mArticle.getLongitude() != -1) {
					mArticle.addGeoBBCode();
				}
				
				updateProgress(getString(R.string.publish_progress_set_online));
				// The article, now carrying its BBCode, is sent as the final update.
				App.mHttpCliAPI.updatePost(mArticle);
				
				try {
					// Success is reported as a new object holding only post_url, whatever the
					// earlier calls returned.
					json = new JSONObject();
					json.put("post_url", mArticle.getConsultURL());
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				// Sharing failures are only logged and do not turn a published article into an
				// error.
				ArrayList<Integer> shareOn = mArticle.getEnabledShareOn();
				if (shareOn.size() > 0) {
					try {
			    		App.mHttpCliAPI.newPostShare(mArticle.getId(), shareOn);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			} catch (HttpCliIOException e) {
				// Network and server errors set the dialog text; an unauthorized reply also
				// finishes the activity with RESULT_DISCONNECTED.
				mPublishErrorRes = R.string.network_unavailable;
				e.printStackTrace();
				json = null;
			} catch (HttpCliAPIUnauthorizedException e) {
				mPublishErrorRes = R.string.server_unavailable;
				setResult(RESULT_DISCONNECTED);
				finish();
				json = null;
			}catch (HttpCliException e) {
				mPublishErrorRes = R.string.server_unavailable;
				e.printStackTrace();
				
				json = null;
			}
			
    		return json;
		}
		
		/**
		 * Runs on the worker thread, so the message change is posted through mHandler instead of
		 * touching the dialog directly.
		 */
		private void updateProgress(final String msg) {	 
			if (!mStopped && mProgress != null && mProgress.getDialog() != null) {
				mHandler.post(new Runnable() { 
					@Override
					public void run() {
						((ProgressDialog)mProgress.getDialog()).setMessage(msg);
					}
				});
			}
		}

		@Override
		protected void onPostExecute(JSONObject json) {
			if (mStopped) {	return; }
			
			mProgress.dismiss();

	    	if (json == null) {
				showPublishError();
			} else {
	    		// Read before resetForm, which replaces mArticle with a new one.
	    		Boolean showPost = mArticle.getOnline();
	    		
				// The local draft copy is removed once the article has a server id.
				if (mArticle.getId() != -1) {
	    			Storage.getInstance(getApplicationContext(), App.mUser.getId()).removeDraft(mArticle.getDraftId());
				}
				
				resetForm();
	    		
				try {
					if (showPost) {
						startWebActivity(json.getString("post_url"));
					} else {
						finish();
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}		
	}	
    
    /**
     * Full-screen view of one picture; setPicture must be called before show because onStart reads
     * mMedia. Tapping the image closes it, and the remove button deletes the media through
     * removeMedia before closing.
     */
    public class ImageDialog extends Dialog implements android.view.View.OnClickListener {
		private Media mMedia;
		
		public ImageDialog(Context context) {
			super(context);
		}
		
		public void setPicture(Media m) {
			mMedia = m;
		}
		
		@Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
	    	requestWindowFeature(Window.FEATURE_NO_TITLE);
	    	setContentView(R.layout.publish_zoom_picture);
	    	getWindow().setLayout(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
	    	
	    	((Button)findViewById(R.id.btnRemovePicture)).setOnClickListener(this);
	    	
		}
		
		@Override
		public void onStart() {
			super.onStart();
			
			String src;
			// The local file is preferred over the URL, as in the grid.
			if (mMedia.getLocalPath().length() > 0) {
				src = "file://" + mMedia.getLocalPath();
			} else {
				src = mMedia.getURL();
			}
			
			findViewById(R.id.imgZoomPicture).setOnClickListener(this);
			
			final View prg = findViewById(R.id.prgZoomPicture);
			prg.setVisibility(View.VISIBLE);
			
			Picasso.get()
				.load(src)
				.into((ImageView)findViewById(R.id.imgZoomPicture), (Callback)new Callback() {
					@Override
					public void onSuccess() {
						prg.setVisibility(View.INVISIBLE);
					}
					@Override
					public void onError(Exception e) {
						prg.setVisibility(View.INVISIBLE);
					}
				});
		}
		
		public void onClick(View v) {
    		if (v.getId() == R.id.btnRemovePicture) {
    			removeMedia(mMedia.getNumberInPost(), mMedia.getId());
    		}
			
    		dismiss(); 
		}
	}
    
    /**
     * Fetches the article and its media by server id and replaces mArticle on the worker thread,
     * keying each media by its number in the post. JSON and other errors set server_unavailable,
     * I/O errors network_unavailable, and an unauthorized reply finishes the activity.
     */
    private class LoadArticleTask extends AsyncTask<Long,Void,Boolean> {
		private SkProgressDialog mProgress;
		
		@Override
		protected void onPreExecute() {
			mProgress = SkProgressDialog.newInstance(
				getString(R.string.article_loading),
				"",        			
				null,
				false    
			);
			showDialog(mProgress, "article_loading");
		}

		@Override
		protected Boolean doInBackground(Long... params) {
			try {
				JSONObject rawArticle = App.mHttpCliAPI.getArticle(params[0]);
				mArticle = Article.getFromServerJSON(rawArticle);
				
				JSONArray medias = App.mHttpCliAPI.getPostMedias(params[0]);
				for (int i = 0; i < medias.length(); i++) {
					Media m = Media.getFromJSON(medias.getJSONObject(i));
					mArticle.addMedia(m.getNumberInPost(), m);
				}
				
				return true;
			}catch (JSONException e) {
				mPublishErrorRes = R.string.server_unavailable;
				e.printStackTrace();
			} catch (HttpCliIOException e) {
				mPublishErrorRes = R.string.network_unavailable;
				e.printStackTrace();
			} catch (HttpCliAPIUnauthorizedException e) {
				setResult(RESULT_DISCONNECTED);
				finish();
			} catch (Exception e) {
				mPublishErrorRes = R.string.server_unavailable;
				e.printStackTrace();
			}
    		
			return false;
		}

		@Override
		protected void onPostExecute(Boolean res) {
			if (mStopped) {
				return;
			}
			
			if (res) {
				mProgress.dismiss();
				
				// addSelectedMedia opens the editor for an empty article and attaches any pending
				// picture; setInitialLayout then copies the loaded fields into the form.
				addSelectedMedia();
		        
		        updateMediasGrid();
		        
		        setInitialLayout();
			} else {
				mProgress.dismiss();
				showPublishError();
			}
		}		
	}
    
	/**
	 * Fetches suggestions for the typed text; any failure yields an empty list, which hides the
	 * drop-down.
	 */
	private class SuggestTagsTask extends AsyncTask<String, Void, ArrayList<String>> {
		@Override
		protected ArrayList<String> doInBackground(String... params) {
			Util.log(LOG_TAG, "run timertask");
			try {
				return App.mHttpCliAPI.getTagSuggestions(params[0]);
			} catch (Exception e) {
				e.printStackTrace();
			}
			
			return new ArrayList<String>();
		}
		@Override
		protected void onPostExecute(final ArrayList<String> result) {
			if (mStopped) { return; }
			
			mHandler.post(new Runnable() { 
				@Override
				public void run() {
					try {
						if (result.size() > 0) {
							synchronized (mTagsSuggestList) {			
								// Each result gets a new adapter that becomes both the field's
								// adapter and mTagsSuggestList, so the next clear in the text
								// watcher acts on these suggestions.
								mTagsSuggestList = new ArrayAdapter<String>(PublishArticle.this, R.layout.tag_autocomplete_item, result);
								mEdtTags.setAdapter(mTagsSuggestList);
								mEdtTags.showDropDown();
							}
						} else {
							mEdtTags.dismissDropDown();
						}
					} catch (Exception e) {
					}
				}
			});
		}
	}	
	
    /**
     * Counts stored drafts in the background and, while the start view is shown, turns the header
     * button into the drafts link with the count beside it.
     */
    private class SetDraftButtonTask extends AsyncTask<Void,Void,Integer> {

		@Override
		protected Integer doInBackground(Void... params) {
			Storage s = Storage.getInstance(getApplicationContext(), App.mUser.getId());
	    	return s.getDraftsCount();
		}

		@Override
		protected void onPostExecute(Integer result) {
			// Once the editor is shown, the header keeps its cancel button.
			if (mStopped || mContentContainer.getParent() != null) {	return; }
			
			TextView headerBtn = findViewById(R.id.txtHeaderRight);
	        headerBtn.setText(R.string.article_drafts_title);
	        headerBtn.setVisibility(View.VISIBLE);
	        headerBtn.setOnClickListener(PublishArticle.this);
	        headerBtn.setTag("draft");
	        
	        // The draft count is handed to setCounterViewValue to fill the counter next to the
	        // button.
	        TextView nb = findViewById(R.id.txtHeaderRightNb);	               
	        setCounterViewValue(nb, result);        					        
		}		
	}
}
