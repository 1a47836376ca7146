/*
 * Supplies the four home pager pages, with positions 0 to 3 mapped to the editorial, blog, profile
 * and shortcuts fragments.
 */
package mobi.zalmerix.Zalmerix;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

public class HomePagerAdapter extends FragmentPagerAdapter {

	private FragmentManager mFragmentManager;
	private ViewPager       mPager;

	public HomePagerAdapter( FragmentManager fm, ViewPager pager) {
		super( fm);
        mFragmentManager = fm;
        mPager = pager;
	}

	@Override
	public SkFragment getItem( int position) {
		// Called only when the FragmentManager has no fragment for this position, so each call
		// builds a new instance.
		Util.log( "FragmentPagerAdapter", "getItem " + String.valueOf( position));

		switch( position) {
		case 0: return new HomeEditoFragment();
		case 1: return new HomeBlogFragment();
		case 2: return new HomeProfileFragment();
		case 3: return new HomeShortcutsFragment();
		}
		return null;
	}
	
	public SkFragment findFragmentByPosition( int position) {
		// Finds an already added page by the tag FragmentPagerAdapter gives it, which is built
		// from the pager id and the position, and returns null if that page has not been created.
		return (SkFragment) mFragmentManager.findFragmentByTag( "android:switcher:" + mPager.getId() + ":" + position);
	}

	public SkFragment getFragment( int position) {
		return findFragmentByPosition( position);
	}

	public boolean hasFragment( int position) {
		return (findFragmentByPosition( position) != null);
	}

	@Override
	public int getCount() {
		// Should match the four positions handled by getItem.
		return Home.NUM_PAGER_FRAGMENTS;
	}
}
