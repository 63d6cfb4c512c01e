/*
 * Builds one flat list for the bookmarks tab and shows it through the inner adapter. A non-blank
 * dashboard constant comes first, then each non-empty database section with a header entry in
 * front of it. Entries with a null type are headers: the adapter inflates a different layout for
 * them and disables them. A tap on any other entry opens its trimmed address. The list is rebuilt
 * each time the fragment's view is created, so a tab that is detached and attached again reloads
 * from the database.
 */
package com.zalnonor;

import android.app.Fragment;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.zalnonor.constantclass.ConstantCodes;
import com.zalnonor.database.DBHelper;
import com.zalnonor.myapplication.MyApplication;

import java.util.ArrayList;

import pojo.PojoBookmarks;

/**
 * The bookmarks tab: the dashboard link, the personal bookmarks and the latest recommended links,
 * each list under a section header. A tap opens the link in the browser.
 */
public class BookmarksActivity extends Fragment implements AdapterView.OnItemClickListener {

	private ListView lstBookmarks;
	private TextView txtNoBookmarks;
	/**
	 * Section headers are the entries with no type; every other entry is a link.
	 */
	private ArrayList<PojoBookmarks> bookmarkList = new ArrayList<PojoBookmarks>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.bookmark_screen, container, false);

		lstBookmarks = (ListView) v.findViewById(R.id.lstBookmarks);
		txtNoBookmarks = (TextView) v.findViewById(R.id.txtnobookmarks);

		// Filled before the visibility check below, which depends only on the list size.
		fillBookmarkList();

		lstBookmarks.setAdapter(new BookmarkAdapter(inflater));
		lstBookmarks.setOnItemClickListener(this);

		// A header is only added together with at least one row, so the list is empty only when
		// there is no dashboard link and both queries return nothing.
		if (bookmarkList.size() != 0) {
			txtNoBookmarks.setVisibility(View.GONE);
			lstBookmarks.setVisibility(View.VISIBLE);
		} else {
			txtNoBookmarks.setVisibility(View.VISIBLE);
			lstBookmarks.setVisibility(View.GONE);
		}

		return v;
	}

	private void fillBookmarkList() {
		bookmarkList.clear();

		String dashboard = ConstantCodes.BASE_DASHBOARD_URL;
		// The dashboard entry has the type "dashboard", so it counts as a link even though no
		// header precedes it.
		if (dashboard != null && dashboard.trim().length() > 0) {
			bookmarkList.add(newBookmark("dashboard", "Dashboard", dashboard.trim()));
		}

		DBHelper dbHelper = new DBHelper(getActivity());
		// The database is opened from the application path rather than through dbHelper. It is
		// closed only after both sections are read, and addSection closes each cursor itself.
		SQLiteDatabase db = SQLiteDatabase.openDatabase(MyApplication.DB_PATH, null, SQLiteDatabase.OPEN_READWRITE);
		addSection("Personal Bookmarks", dbHelper.getPersonalBookmarks(db, "personal"));
		addSection("Recommended Links", dbHelper.getRecoBookmarks(db, "recommended"));
		db.close();
		dbHelper.close();
	}

	/**
	 * Adds the header and the cursor's rows, or nothing when the cursor is empty.
	 */
	private void addSection(String header, Cursor cursor) {
		// moveToFirst is false for an empty cursor, which skips the header as well as the rows.
		if (cursor.moveToFirst()) {
			bookmarkList.add(newBookmark(null, header, null));
			do {
				// Bookmark columns: type, link_href, title, isosenttime
				PojoBookmarks bookmark = newBookmark(cursor.getString(0), cursor.getString(2), cursor.getString(1));
				bookmark.setIsosenttime(cursor.getString(3));
				bookmarkList.add(bookmark);
			} while (cursor.moveToNext());
		}
		cursor.close();
	}

	private static PojoBookmarks newBookmark(String type, String title, String link) {
		PojoBookmarks bookmark = new PojoBookmarks();
		bookmark.setType(type);
		bookmark.setTitle(title);
		bookmark.sethRef(link);
		return bookmark;
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		PojoBookmarks bookmark = bookmarkList.get(position);
		String link = bookmark.gethRef();

		// A null type marks a header. isEnabled already blocks taps on headers, so this mainly
		// skips blank links. When no app can handle the address, the exception is printed and
		// nothing opens.
		if (bookmark.getType() != null && link != null && link.trim().length() > 0) {
			try {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link.trim())));
			} catch (ActivityNotFoundException e) {
				e.printStackTrace();
			}
		}
	}

	class BookmarkAdapter extends BaseAdapter {

		private LayoutInflater layoutInflater;

		BookmarkAdapter(LayoutInflater layoutInflater) {
			this.layoutInflater = layoutInflater;
		}

		@Override
		public int getCount() {
			return bookmarkList.size();
		}

		@Override
		public Object getItem(int position) {
			return bookmarkList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public int getViewTypeCount() {
			// With two types, the list only recycles header views for headers and row views for
			// rows, which lets getView reuse convertView without checking its layout.
			return 2;
		}

		/**
		 * 0 for a section header, 1 for a link.
		 */
		@Override
		public int getItemViewType(int position) {
			return bookmarkList.get(position).getType() == null ? 0 : 1;
		}

		@Override
		public boolean areAllItemsEnabled() {
			// Returning false makes the list ask isEnabled for each position, so headers cannot be
			// tapped or selected.
			return false;
		}

		@Override
		public boolean isEnabled(int position) {
			return getItemViewType(position) == 1;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			PojoBookmarks bookmark = bookmarkList.get(position);

			// Both layouts need a TextView as their root, because the whole row view is cast to
			// TextView below.
			if (convertView == null) {
				int layout = getItemViewType(position) == 0 ? R.layout.bookmark_header : R.layout.bookmark_row;
				convertView = layoutInflater.inflate(layout, parent, false);
			}

			// A link without a title shows its address.
			String title = bookmark.getTitle();
			if (title == null || title.trim().length() == 0) {
				// Example: a link whose title is "  " shows its address instead.
				title = bookmark.gethRef();
			}
			((TextView) convertView).setText(title);

			return convertView;
		}
	}
}
