package adapter;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.zalnonor.BookmarksActivity;
import com.zalnonor.DiaryActivity;
import com.zalnonor.TaskActivity;

/**
 * Pager adapter for Home's tabs: the diary at 0, the tasks at 1 and the bookmarks at 2.
 * 
 * The support library's FragmentPagerAdapter only takes support fragments, so the android.app
 * fragment transactions are done here. Each position keeps one fragment, added under the tag
 * "tabs:<container id>:<position>" so that it is found again after the activity is recreated. A
 * page that leaves the pager is detached (its view is destroyed, the fragment and its fields are
 * kept) and attached again when it comes back.
 */
public class TabsAdapter extends PagerAdapter {

	private final FragmentManager fragmentManager;
	private final Fragment[] fragments = new Fragment[3];
	private FragmentTransaction curTransaction = null;

	public TabsAdapter(FragmentManager fragmentManager) {
		this.fragmentManager = fragmentManager;
	}

	@Override
	public int getCount() {
		return fragments.length;
	}

	private Fragment newFragment(int position) {
		switch (position) {
		case 0:
			return new DiaryActivity();
		case 1:
			return new TaskActivity();
		default:
			return new BookmarksActivity();
		}
	}

	private static String makeTag(int viewId, int position) {
		return "tabs:" + viewId + ":" + position;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}

		String tag = makeTag(container.getId(), position);
		Fragment fragment = fragments[position];
		if (fragment == null) {
			fragment = fragmentManager.findFragmentByTag(tag);
		}

		if (fragment == null) {
			fragment = newFragment(position);
			curTransaction.add(container.getId(), fragment, tag);
		} else {
			curTransaction.attach(fragment);
		}
		fragments[position] = fragment;

		return fragment;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		if (curTransaction == null) {
			curTransaction = fragmentManager.beginTransaction();
		}
		curTransaction.detach((Fragment) object);
	}

	@Override
	public void finishUpdate(ViewGroup container) {
		if (curTransaction != null) {
			// The pager can change pages while Home is stopped (TaskDetail selects the diary tab
			// before it finishes), after the state was saved, so a plain commit would throw.
			curTransaction.commitAllowingStateLoss();
			curTransaction = null;
			fragmentManager.executePendingTransactions();
		}
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return ((Fragment) object).getView() == view;
	}
}
