/*
 * Lets the user search YouTube videos and then either open one or hand it back to the calling
 * activity. The search button, the keyboard's Done action and the Enter key each call
 * launchSearch, which runs SearchTask off the main thread. SearchTask fetches up to 50 results and
 * turns each into a Video. On the main thread it then replaces the SearchAdapter list that feeds
 * the ListView. Tapping a row stores its Video in mSelected and opens a two-choice dialog whose
 * listener reads that field.
 */
package mobi.zalmerix.Zalmerix;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.squareup.picasso.Picasso;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.regex.Pattern;

import okhttp3.Request;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoSearch extends SkLoggedActivity implements AdapterView.OnItemClickListener,
    TextView.OnEditorActionListener, View.OnKeyListener {

  public static final String YOUTUBE_THUMB_URL = "https://i.ytimg.com/vi/%s/default.jpg";
  public static final String YOUTUBE_VIDEO_URL = "https://www.youtube.com/watch?v=";
  public static final Pattern YOUTUBE_VIDEO_URL_PATTERN = Pattern.compile("https://[^.]+\\.youtube\\.[^?]+\\?v=([^&]+)&?.*");

  ////////////
  // SEARCH //
  ////////////

  private static final String YOUTUBE_QUERY_URI = System.getProperty("youtube.api.url", "https://www.googleapis.com/youtube/v3") + "/search?part=snippet&maxResults=50&key=YOUR_YOUTUBE_API_KEY&q=";

  /**
   * Holds the current results; after each search its whole list is replaced.
   */
  private SearchAdapter mAdapter;
  private EditText mEdtQuery;
  private ListView mListView;
  private ProgressBar mProgress;
  /**
   * Row last tapped, kept in a field because the dialog listener reads it after onItemClick has
   * returned.
   */
  private Video mSelected;

  public VideoSearch() {
    super(true, true, "admin_blog", "video_search");
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.video_search);

    mListView = findViewById(R.id.lstSearchVideo);
    mAdapter = new SearchAdapter();
    mListView.setAdapter(mAdapter);
    mListView.setOnItemClickListener(this);

    mEdtQuery = findViewById(R.id.edtSearchVideo);
    mEdtQuery.setOnEditorActionListener(this);
    mEdtQuery.setOnKeyListener(this);

    mProgress = findViewById(R.id.prgSearchVideo);
    mProgress.setVisibility(View.INVISIBLE);

    View btnSearch = findViewById(R.id.btnSearchVideo);
    btnSearch.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        launchSearch();
      }
    });
  }

  /**
   * Hides the keyboard first, then starts a new task for the field text exactly as typed.
   */
  private void launchSearch() {
    closeKeyboard();
    String query = mEdtQuery.getEditableText().toString();
    new SearchTask().execute(query);
  }

  @Override
  public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
    mSelected = mAdapter.getItem(position);
    SkListDialog.AlertPositiveListener listener = new SkListDialog.AlertPositiveListener(){
      @Override public void onItemClick(int position) {
        // Choice 0 opens the watch URL in whatever app handles ACTION_VIEW. Choice 1 returns
        // RESULT_OK with an ATTACH_DATA intent carrying the URL, the title and the medium
        // thumbnail URL, then closes this screen.
        switch (position) {
          case 0:
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(mSelected.url)));
            break;
          case 1:
            Intent intent = new Intent("android.intent.action.ATTACH_DATA", Uri.parse(mSelected.url));
            intent.putExtra("title", mSelected.title);
            intent.putExtra("thumb", mSelected.bigThumb);
            setResult(Activity.RESULT_OK, intent);
            finish();
            break;
        }
      }
    };

    // The order of these items must match the positions handled in the switch above.
    CharSequence[] items = new CharSequence[2];
    items[0] = getString(R.string.video_view);
    items[1] = getString(R.string.video_select);
    SkListDialog dialog = SkListDialog.newInstance(mSelected.title, items, listener);
    showDialog(dialog, "dialog");
  }

  private class SearchTask extends AsyncTask<String, Integer, ArrayList<Video>> {

    @Override
    protected void onPreExecute() {
      mProgress.setVisibility(View.VISIBLE);
    }

    @Override
    protected ArrayList<Video> doInBackground(String... queries) {
      ArrayList<Video> list = new ArrayList<>();

    Request.Builder bld = new Request.Builder();
    try {
      // The query is form-encoded, so "cats & dogs" becomes "cats+%26+dogs". Java always provides
      // UTF-8, so the catch only satisfies the checked exception.
      bld.get().url(YOUTUBE_QUERY_URI + URLEncoder.encode(queries[0], "UTF-8"));
    } catch (UnsupportedEncodingException e) {
      e.printStackTrace();
      return list;
    }

    try {
      HttpCliResponse rsp = App.mHttpCliAPI.makeRequest(bld, 0);
      // Any non-success HTTP code yields an empty list, which onPostExecute reports as no result.
      if (rsp.getCode() != HttpCliAPI.CODE_SUCCESS) return list;
      JSONObject root = rsp.getJSON();
      JSONArray items = root.getJSONArray("items");
      // A JSONException on any item ends the loop and keeps the videos already added. An item with
      // no id.videoId, for example, throws here.
      for (int i = 0 ; i < items.length() ; ++i) {
        JSONObject item = items.getJSONObject(i);
        JSONObject snippet = item.getJSONObject("snippet");
        JSONObject thumbnails = snippet.getJSONObject("thumbnails");
        // The watch URL is YOUTUBE_VIDEO_URL followed by the video id, so id "abc" gives the base
        // URL plus "abc". smallThumb takes the "default" thumbnail and bigThumb the "medium" one.
        Video vid = new Video(
                snippet.getString("title"),
                YOUTUBE_VIDEO_URL + item.getJSONObject("id").getString("videoId"),
                thumbnails.getJSONObject("default").getString("url"),
                thumbnails.getJSONObject("medium").getString("url")
        );
        list.add(vid);
      }
    } catch (JSONException e) {
      e.printStackTrace();
    } catch (HttpCliIOException e) {
      e.printStackTrace();
    }

      return list;
    }

    @Override
    protected void onPostExecute(ArrayList<Video> list) {
      // When mStopped is set the results are dropped and the progress bar is left as it is.
      if (mStopped) return;
      // An empty list still replaces the adapter's list, so the previous results are cleared as
      // well.
      if (list.size() == 0) {
        Toast toast = Toast.makeText(VideoSearch.this, R.string.no_result, Toast.LENGTH_SHORT);
        // Places the toast near the top of the screen, 100 dp down, converted to pixels for this
        // display.
        toast.setGravity(Gravity.TOP, 0, Util.dpToPx(VideoSearch.this, 100));
        toast.show();
      }
      mAdapter.setList(list);
      mAdapter.notifyDataSetChanged();
      mProgress.setVisibility(View.INVISIBLE);
    }
  }

  public class SearchAdapter extends BaseAdapter {

    private ArrayList<Video> mList = new ArrayList<>();

    /**
     * Keeps the given list itself rather than a copy. Callers must then call notifyDataSetChanged,
     * as onPostExecute does.
     */
    public void setList(ArrayList<Video> list) {
      mList = list;
    }

    @Override
    public int getCount() {
      return mList.size();
    }

    @Override
    public Video getItem(int position) {
      return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
      // Every row reports id 0; rows are told apart by position only.
      return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
      LinearLayout item;
      // Reuses the recycled row when one is passed in, otherwise inflates a new one from the
      // application context.
      if (view == null) {
        Context context = VideoSearch.this.getApplicationContext();
        item = (LinearLayout) View.inflate(context, R.layout.video_search_item, null);
      } else {
        item = (LinearLayout) view;
      }
      Video video = mList.get(position);
      TextView txtVideoTitle = item.findViewById(R.id.txtVideoItem);
      txtVideoTitle.setText(video.title);
      ImageView imgVideoThumb = item.findViewById(R.id.imgVideoItem);
      // Resets the image to the grey placeholder first, so a recycled row does not show the
      // previous video's thumbnail while Picasso loads the medium one.
      imgVideoThumb.setImageResource(R.drawable.grey);
      Picasso.get()
          .load(video.bigThumb)
          .into(imgVideoThumb);

      return item;
    }
  }

  @Override
  public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
    // Returns false in every case, so the editor's default handling of the action still runs.
    if (actionId == EditorInfo.IME_ACTION_DONE) {
      launchSearch();
    }
    return false;
  }

  @Override
  public boolean onKey(View v, int keyCode, KeyEvent event) {
    if (keyCode == KeyEvent.KEYCODE_ENTER) {
      // The key comes down and then up; only the first searches.
      if (event.getAction() == KeyEvent.ACTION_DOWN)
        launchSearch();
      // Both the down and up Enter events are consumed, so the field never receives a newline.
      return true;
    }
    return false;
  }

  private void closeKeyboard() {
    InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    // Passes the query field's window token so the input method knows which window to hide the
    // keyboard for.
    imm.hideSoftInputFromWindow(mEdtQuery.getWindowToken(), 0);
  }

  public static class Video {

    /**
     * Holds one search result: url is the full watch URL, and both thumbnails are image URLs.
     */
    public Video(String title, String url, String smallThumb, String bigThumb) {
      this.title = title;
      this.url = url;
      this.smallThumb = smallThumb;
      this.bigThumb = bigThumb;
    }

    public String title;
    public String url;
    public String smallThumb;
    public String bigThumb;
  }
}
