package adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbedex.ImageLoader;
import com.ixbedex.Utils;
import com.zalnonor.R;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import pojo.PojoEvents;

/**
 * Adapter that shows one diary event per row of the list passed in, and highlights the events
 * whose time span includes the current moment.
 */
public class DiaryAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private ArrayList<PojoEvents> dairyModel = new ArrayList<PojoEvents>();;
	private Activity activity;
	/**
	 * Formats only the clock time in 12-hour form with an AM/PM marker, so a start of 14:05 shows
	 * as "02:05 PM". It is static, so every instance shares this one formatter.
	 */
	private static DateFormat dateFormatter = new SimpleDateFormat("hh:mm a");
	private ImageLoader imgLoader;

	public DiaryAdapter(Activity mContext, ArrayList<PojoEvents> lst) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		this.layoutInflater = LayoutInflater.from(mContext);
		// The caller's list is kept by reference, so changes the caller makes to it appear here
		// once notifyDataSetChanged is called.
		this.dairyModel = lst;
		this.activity = mContext;
		imgLoader = new ImageLoader(activity);
	}

	/**
	 * The count of items which will be displayed in list.
	 */
	public int getCount() {
		// A null list counts as empty, so the list shows no rows.
		if (dairyModel != null) {
			return dairyModel.size();
		}
		return 0;

	}

	/**
	 * Returns an item in the list, but here we use this to fetch reference of
	 * model class rather than actual model.
	 */
	public Object getItem(int position) {
		return dairyModel.get(position);
	}

	public long getItemId(int position) {
		// The position doubles as the id, so an item's id changes when items before it are added
		// or removed.
		return position;
	}

	static class ViewHolder {
		ImageView imgTeacher;
		TextView txtSubject, txtTeacher, txttime, txtLocation;
		LinearLayout lnrdevider;
		View circleview;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

	}

	@SuppressLint({ "DefaultLocale", "SimpleDateFormat" })
	public View getView(int position, View convertView, ViewGroup parent) {

		// A ViewHolder keeps references to children views to avoid unneccessary
		// calls
		// to findViewById() on each row.
		ViewHolder holder;
		// When convertView is not null, we can reuse it directly, there is no
		// need
		// to re-inflate it. We only inflate a new View when the convertView
		// supplied
		// by ListView is null.
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = layoutInflater.inflate(R.layout.diary_row, null);
			holder.imgTeacher = (ImageView) convertView
					.findViewById(R.id.imgLogo);

			holder.txttime = (TextView) convertView
					.findViewById(R.id.textView1);
			holder.txtSubject = (TextView) convertView
					.findViewById(R.id.textView2);
			holder.txtTeacher = (TextView) convertView
					.findViewById(R.id.textView3);
			holder.txtLocation = (TextView) convertView.findViewById(R.id.textView4);
			holder.lnrdevider = (LinearLayout) convertView
					.findViewById(R.id.llseparator);
			holder.circleview = convertView
					.findViewById(R.id.circleview);
			// Hook into the ViewHolder using the view.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews
			// And avoid calls to findViewById().
			holder = (ViewHolder) convertView.getTag();
		}

		// This runs on every call, including for reused rows, so the logo always follows the item
		// now bound to the row.
		imgLoader.DisplayImage(dairyModel.get(position).getGuid(),
				holder.imgTeacher);

		// Both dates must match Utils.fullDateFormat. They are trimmed before they are parsed.
		String isostartdate = dairyModel.get(position).getIsostartdate()
				.toString().trim();
		String isoenddate = dairyModel.get(position).getIsoenddate().toString()
				.trim();

		// Events in progress are highlighted, others are greyed out
		if (compareDates(isostartdate, isoenddate)) {
			// Both branches set the time colors and the divider color, because a reused row may
			// still carry the other state's colors.
			Date startdate = null;
			try {
				startdate = Utils.fullDateFormat.parse(isostartdate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.txttime.setText(dateFormatter.format(startdate));
			holder.txttime.setTextColor(activity.getResources().getColor(
					R.color.white));
			holder.txttime.setBackgroundColor(activity.getResources().getColor(
					R.color.blue));
			holder.lnrdevider.setBackgroundColor(activity.getResources()
					.getColor(R.color.blue));
		} else {
			Date startdate = null;
			try {
				startdate = Utils.fullDateFormat.parse(isostartdate);
			} catch (ParseException e) {
				e.printStackTrace();
			}
			holder.txttime.setText(dateFormatter.format(startdate));
			holder.txttime.setTextColor(activity.getResources().getColor(
					R.color.gray));
			holder.txttime.setBackgroundColor(activity.getResources().getColor(
					R.color.lightgray));
			holder.lnrdevider.setBackgroundColor(activity.getResources()
					.getColor(R.color.lightgray));
		}

		holder.txtSubject.setText(dairyModel.get(position).getSubject().toString());
		holder.txtTeacher.setText(dairyModel.get(position).getCname()
				.toString());
		holder.txtLocation.setText(dairyModel.get(position).getLocation().toString());
		// getColor must return a resource id, because it is passed to setBackgroundResource.
		holder.circleview.setBackgroundResource(dairyModel.get(position)
				.getColor());

		return convertView;
	}

	/**
	 * Returns true when now falls in the half-open span from start to due. For a start of 09:00
	 * and a due time of 10:00, this is true at 09:00 and at 09:59, but false at 10:00.
	 */
	private boolean compareDates(String isostartdate, String isoduedate) {

		// The time is read on each call, so a row's highlight reflects the moment the row was last
		// bound.
		Calendar c = Calendar.getInstance();
		long CurrentTimemillis = c.getTimeInMillis();

		Date Previous = null; 
		Date Next = null;

		try {
			Previous = Utils.fullDateFormat.parse(isostartdate);
			Next = Utils.fullDateFormat.parse(isoduedate);
		} catch (ParseException e) {
			e.printStackTrace();
		}

		long PreviousTimemilli = Previous.getTime();
		long NextTimemilli = Next.getTime();

		if (PreviousTimemilli <= CurrentTimemillis
				&& CurrentTimemillis < NextTimemilli) {
			return true;// current
		} else {
			return false; // past or upcoming
		}
	}
}
