/*
 * Builds the blog page of the home pager, which has two forms depending on whether the current
 * user has a blog. Without a blog, the button row and mood box are emptied and replaced by one
 * centered create-blog button. With a blog, the existing buttons, username, blog title and avatar
 * are wired up, and every click funnels into onClick, which opens web pages, activities or config
 * screens. A first-run overlay held in a ViewStub is shown once, as tracked by the
 * "didac_blog_shown" preference. ConfigBlog returns under request code 503, and its result
 * refreshes the title and avatar.
 */
package mobi.zalmerix.Zalmerix;

import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewStub;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class HomeBlogFragment extends SkFragment implements View.OnClickListener {
	private Home mActivity;
	private View mBlogView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Without a logged-in user the view cannot be filled, so the app is restarted and no view
		// is returned.
		if (App.mUser == null) {
			restartApp();
			return null;
		}

		mActivity = (Home) getActivity();
		
        mBlogView = inflater.inflate(R.layout.home_blog, container, false);
        
        ImageView fndBackgroundStar = mBlogView.findViewById(R.id.backgroundStar);
        if (fndBackgroundStar != null) {
	        fndBackgroundStar.getLayoutParams().width = ((Home)getActivity()).getStarWidth();
	        fndBackgroundStar.getLayoutParams().height = ((Home)getActivity()).getStarHeight();
        }
		
		// The overlay check passes if either the stub is still uninflated or the overlay has
		// already been inflated; a layout without either skips the whole block.
		if (mBlogView.findViewById(R.id.didacBlogViewStub)!=null || mBlogView.findViewById(R.id.didacBlog)!=null) {
			Boolean isShown = App.mPrefs.getBoolean("didac_blog_shown", false);
			// The overlay is shown automatically only on the first creation; the preference is set
			// immediately, so every later creation starts with it hidden.
			if (isShown)
				hideDidacBlog();
			else {
				showDidacBlog();
				App.mPrefs.set("didac_blog_shown", true);
			}
			mBlogView.findViewById(R.id.btnDidacBlog).setOnClickListener(this);
		}
		
		// Index 1 marks this page as the second pager position, matching its slot in
		// HomePagerAdapter.
		mActivity.setDotsPosition((ViewGroup) mBlogView.findViewById(R.id.llPagerPosition), 1);

		TextView txtTitle = mBlogView.findViewById(R.id.txtMainTitle);
		txtTitle.setText(R.string.title_my_blog);
		
		mBlogView.findViewById(R.id.btnPlus).setOnClickListener(this);
		
		((SkActivity)getActivity()).setWidthToDeviceWidth(mBlogView.findViewById(R.id.llMoodBox));
		((SkActivity)getActivity()).setWidthToDeviceWidth(mBlogView.findViewById(R.id.flCircleBackground), true);
		
		ViewGroup llBtns = mBlogView.findViewById(R.id.homeBtnContainer);
		
		// The user don't have a blog
		if (!App.mUser.hasBlog()) {
			llBtns.removeAllViews();
			((LinearLayout) mBlogView.findViewById(R.id.llMoodBox)).removeAllViews();
			
			// Inflated with no parent, so the button gets its layout parameters only from the
			// addView call below, which centers it.
			Button createBlogButton = (Button) inflater.inflate( R.layout.btn_create, null);
			createBlogButton.setId(R.id.btn_create_blog);
			createBlogButton.setText(R.string.create_blog);
			createBlogButton.setOnClickListener(this);
			llBtns.addView(createBlogButton, new FrameLayout.LayoutParams( FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
		} else {
			// Each existing child of the button container is routed to this fragment's onClick,
			// and unknown ids fall through to the activity there.
			for (int i = 0; i < llBtns.getChildCount() ; i++) {
				llBtns.getChildAt(i).setOnClickListener(this);
			}
			
			// Add listeners : blog options
			mBlogView.findViewById(R.id.btnBlogComs).setOnClickListener(this);
			mBlogView.findViewById(R.id.btnRight).setOnClickListener(this);
			mBlogView.findViewById(R.id.btnLeft).setOnClickListener(this);
			((TextView)mBlogView.findViewById(R.id.txtPseudoHome)).setText(App.mUser.getUsername());		
			
			displayBlogAvatar();
			
			((ImageView)mBlogView.findViewById(R.id.imgAvatarHome)).setTag("blog");
			((ImageView)mBlogView.findViewById(R.id.imgAvatarHome)).setOnClickListener(this);
	
			// Tagging the mood box and avatar with "blog" makes the shared click case below open
			// ConfigBlog rather than ConfigProfile.
			FrameLayout frlEditMood = (mBlogView.findViewById(R.id.frlEditMood));
			((TextView) mBlogView.findViewById(R.id.txtMood)).setText( App.mUser.getBlogTitle());
			((ProgressBar)mBlogView.findViewById(R.id.prgMood)).setVisibility(View.INVISIBLE);
			frlEditMood.setTag("blog");
			frlEditMood.setOnClickListener(this);
			
			mBlogView.findViewById(R.id.txtUnreadBlogComs).setVisibility(View.INVISIBLE);
		}
		
		mActivity.setHeaderViews(mBlogView);

		return mBlogView;
	}

	@Override
	public View getLayout() {
		return mBlogView;
	}

	@Override
	public void onClick(View v) {
		// Request code 503 is handled by this fragment's onActivityResult, while 504 and
		// REQUEST_WEB_ACTIVITY results are forwarded to the activity there.
		switch (v.getId()) {
		case R.id.btnBlogWrite:
			startActivity(new Intent(getActivity(), PublishArticle.class));
			break;
			
		case R.id.btnBlogArticles:
			startActivityForResult((new Intent(Intent.ACTION_VIEW, Uri.parse(mActivity.getWebViewURL("blogs_articles_show")), getActivity(), SkWebArticles.class)), SkActivity.REQUEST_WEB_ACTIVITY);
			break;
			
		case R.id.btnBlogComs:
			mActivity.startWebActivity( mActivity.getWebViewURL("blogs_unread_comments_show") );
			break;
			
		case R.id.btnBlogStats:
			mActivity.startWebActivity( mActivity.getWebViewURL("blogs_stats_show") );
			break;
			
		case R.id.btnBlogView:
			mActivity.startWebActivity( App.mUser.getBlogURL() );
			break;
			
		case R.id.btnDidacBlog:
			showDidacBlog();
			break;
			
		case R.id.btnBlogConfig:
			startActivityForResult(new Intent(getActivity(), ConfigBlog.class), 503);
			break;
			
		// Change user mood or picture	
		case R.id.frlEditMood:
		case R.id.imgAvatarHome:
			// A tag equal to "blog" opens ConfigBlog under 503, and any other tag opens
			// ConfigProfile under 504; both views tagged here carry "blog".
			String destination = (String) v.getTag();
			if (destination.equals("blog"))
					// User's blog
					startActivityForResult(new Intent(getActivity(), ConfigBlog.class), 503);
				else
					// ask for myprofile details change (mood, picture, ...)
					startActivityForResult(new Intent(getActivity(), ConfigProfile.class), 504);
			break;
			
		case R.id.didacBlog:
			hideDidacBlog();
			break;
			
		case R.id.btn_create_blog:
			mActivity.startWebActivity(mActivity.getWebViewURL("blogs_create_show") );
			break;
			
		default:
			(mActivity).onClick(v);
			break;
		}
	}

	private void showDidacBlog() {
		
		if (mBlogView != null) {
			// Making a ViewStub visible inflates it and replaces it in the hierarchy, so the stub
			// id is found only the first time. Later calls take the else branch and just re-show
			// the inflated overlay.
			if (mBlogView.findViewById(R.id.didacBlogViewStub) != null) {
				((ViewStub)mBlogView.findViewById(R.id.didacBlogViewStub)).setVisibility(View.VISIBLE);
				((SkActivity)getActivity()).setWidthToDeviceWidth(mBlogView.findViewById(R.id.didacBlogContainer));
				// The font is loaded from assets once per inflation and applied to every overlay
				// caption.
				Typeface font = Typeface.createFromAsset(this.getActivity().getAssets(), "fonts/mvboli.ttf"); 
				((TextView)mBlogView.findViewById(R.id.txtDidacAlertes)).setTypeface(font);
				((TextView)mBlogView.findViewById(R.id.txtDidacMenu)).setTypeface(font);
				((TextView)mBlogView.findViewById(R.id.txtDidacAmis)).setTypeface(font);
				((TextView)mBlogView.findViewById(R.id.txtDidacMessages)).setTypeface(font);
				((TextView)mBlogView.findViewById(R.id.txtDidacBlogGauche)).setTypeface(font);
				((TextView)mBlogView.findViewById(R.id.txtDidacBlogDroite)).setTypeface(font);
				// Tapping the inflated overlay reaches the didacBlog case in onClick, which hides
				// it again.
				mBlogView.findViewById(R.id.didacBlog).setOnClickListener(this);
			} else {
				if (mBlogView.findViewById(R.id.didacBlog) != null)
					mBlogView.findViewById(R.id.didacBlog).setVisibility(View.VISIBLE);
			}
		}		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// 503 comes back from ConfigBlog, so the title and avatar are re-read because they may
		// have changed. Other codes, such as REQUEST_WEB_ACTIVITY, are passed to the activity.
		if (requestCode == 503) {
			if (mBlogView != null) {
				((TextView) mBlogView.findViewById(R.id.txtMood)).setText( App.mUser.getBlogTitle());
				
				displayBlogAvatar();
			}
		} else {
			mActivity.onActivityResult(requestCode, resultCode, data);
		}
	}

	/**
	 * Uses INVISIBLE rather than GONE, so the overlay keeps its space in the layout.
	 */
	private void hideDidacBlog() {
		if (mBlogView != null && mBlogView.findViewById(R.id.didacBlog)!=null)
			mBlogView.findViewById(R.id.didacBlog).setVisibility(View.INVISIBLE);
	}

	private void displayBlogAvatar() {
		if (mBlogView == null) return;
		
		final View prgAvatar  = mBlogView.findViewById(R.id.prgAvatarHome);
		final ImageView imgAvatar = mBlogView.findViewById(R.id.imgAvatarHome);
		
		// A null URL or the literal string "false" both mean there is no avatar, so the image and
		// its spinner are both hidden.
		if ( App.mUser.getBlogAvatarURL() == null || App.mUser.getBlogAvatarURL().equals("false")) {
			prgAvatar.setVisibility(View.INVISIBLE);
			imgAvatar.setVisibility(View.INVISIBLE);

		} else {
			prgAvatar.setVisibility(View.VISIBLE);
			imgAvatar.setVisibility(View.VISIBLE);
			// The spinner stays visible while Picasso loads; both callbacks hide it, so it
			// disappears whether the load succeeds or fails.
			Picasso.get()
				.load(App.mUser.getBlogAvatarURL())
				.into(imgAvatar, new Callback() {
				
					@Override
					public void onSuccess() {
						prgAvatar.setVisibility(View.INVISIBLE);
					}

					@Override
					public void onError(Exception e) {
						prgAvatar.setVisibility(View.INVISIBLE);
					}
				});
		}
	}
	
}
