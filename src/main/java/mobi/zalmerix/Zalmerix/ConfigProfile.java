/*
 * Hosts a four-page profile editor in a ViewPager with a matching sub-menu. Position i ties
 * together the page, MENU_ITEMS[i] and STAT_PAGES[i]: a menu click moves the pager, and
 * onPageSelected then highlights the item and sends the page's stat hit. Page 0 is a native form
 * and the other pages are web views.
 */
package mobi.zalmerix.Zalmerix;

import android.os.Bundle;
import android.view.View;
import android.view.WindowManager.LayoutParams;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class ConfigProfile extends SkLoggedActivity implements View.OnClickListener, ViewPager.OnPageChangeListener {

    public static final String STAT_GROUP = "profils_admin";
    /**
     * Indexed by pager position in onPageSelected, so it needs at least as many entries as there
     * are pages.
     */
    public static final String[] STAT_PAGES = {"profil_edition","profil_edition_mes_infos","profil_edition_mes_interets","profil_edition_mes_sites"};


	/**
	 * Its length also sets the page count through getCount.
	 */
	private static final int MENU_ITEMS[] = {R.id.menuGeneral, R.id.menuInfo, R.id.menuTags, R.id.menuMySites}; // MUST be ordered as pages

	private ViewPager mViewPager;
	private ConfigProfileFragmentPagerAdapter mPagerAdapter;

    public ConfigProfile()
    {
        super(true, true, STAT_GROUP, STAT_PAGES[0]);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.config_profile);

        getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_ADJUST_PAN | LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		((TextView) findViewById(R.id.txtMainTitle)).setText(R.string.config_profile);

		for (int i = 0; i < MENU_ITEMS.length; i++)
			findViewById(MENU_ITEMS[i]).setOnClickListener(this);

		findViewById(R.id.btnHome).setOnClickListener(this);

		Button btnHeaderRight = findViewById(R.id.btnHeaderRight);
		btnHeaderRight.setOnClickListener(this);
		btnHeaderRight.setBackgroundResource(R.drawable.seeprofile);
		btnHeaderRight.setVisibility(View.VISIBLE);

		mViewPager = findViewById(R.id.pgConfig);
		mPagerAdapter = new ConfigProfileFragmentPagerAdapter(getSupportFragmentManager());
		mViewPager.setAdapter(mPagerAdapter);
		mViewPager.setOnPageChangeListener(this);

		// Highlights the first item directly, since no page selection event has happened yet.
		setSubMenuSelected(MENU_ITEMS, R.id.menuGeneral);
	}

	@Override
	public void onClick(View v) {

		switch (v.getId()) {
		case R.id.menuGeneral:
			// Moving the pager fires onPageSelected, which updates the highlight and the stats.
			mViewPager.setCurrentItem(0);
			break;
		case R.id.menuInfo:
			mViewPager.setCurrentItem(1);
			break;
		case R.id.menuTags:
			mViewPager.setCurrentItem(2);
			break;
		case R.id.menuMySites:
			mViewPager.setCurrentItem(3);
			break;
		case R.id.btnHeaderRight:
			startWebActivity(App.mUser.getProfileURL());
			break;
		case R.id.btnHome:
			// Returns RESULT_GO_HOME to the caller, as ConfigBlog does.
			setResult(RESULT_GO_HOME);
			finish();
			break;
		}
	}

	private class ConfigProfileFragmentPagerAdapter extends FragmentPagerAdapter {

		public ConfigProfileFragmentPagerAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public Fragment getItem(int position) {

			switch (position) {
			case 0:
				return new ConfigProfileFragment();
			case 1:
				return WebviewFragment.newInstance(getWebViewURL("profiles_infos_show"));
			case 2:
				return WebviewFragment.newInstance(getWebViewURL("profiles_tags_show"));
			case 3:
				return WebviewFragment.newInstance(getWebViewURL("profiles_edit_sites"));
			default:
				return null;
			}
		}

		@Override
		public int getCount() {
			return MENU_ITEMS.length;
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
	}

	@Override
	public void onPageSelected(int position) {

		// Each page change shows the banner and records the newly shown page under STAT_GROUP.
		showBanner();
		sendStatHit(STAT_GROUP, STAT_PAGES[position]);

		switch (position) {
		case 0:
			setSubMenuSelected(MENU_ITEMS, R.id.menuGeneral);
			break;
		case 1:
			setSubMenuSelected(MENU_ITEMS, R.id.menuInfo);
			break;
		case 2:
			setSubMenuSelected(MENU_ITEMS, R.id.menuTags);
			break;
		case 3:
			setSubMenuSelected(MENU_ITEMS, R.id.menuMySites);
			break;
		}

	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}
}
