/*
 * Binds a list of PojoTaskRow items to task_row rows, reusing recycled rows through a ViewHolder
 * kept in each row's tag. getView picks one of six icon drawables from the task type, the checked
 * flag, the completion and archive fields, and whether the due date has passed relative to the day
 * fixed when the adapter was built. It then fills in the subject, message, colour circle and an
 * optional section header. IsCheckedChanged swaps the list and the flag together, and
 * notifyDataSetChanged has to follow for the visible rows to redraw.
 */
package adapter;

import android.annotation.SuppressLint;
import android.content.Context;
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

import java.util.ArrayList;
import java.util.Date;

import pojo.PojoTaskRow;

public class TaskAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private ArrayList<PojoTaskRow> tasksModel = new ArrayList<PojoTaskRow>();

	/**
	 * currentTime and currentDate are taken once, when the adapter is created. Every due-date
	 * check compares against that day, even if the list stays on screen past midnight.
	 */
	long currentTime = System.currentTimeMillis();
	Date currentDate = new Date(currentTime);
	private ImageLoader imgLoader;

	/**
	 * Chooses between the two icon rule sets in getView. When true, completed or archived tasks
	 * get a "checked" icon. When false, rows only distinguish late from normal.
	 */
	private boolean isChecked = false;

	public TaskAdapter(Context mContext, ArrayList<PojoTaskRow> lst) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		this.layoutInflater = LayoutInflater.from(mContext);
		this.tasksModel = lst;
		imgLoader = new ImageLoader(mContext);
		// Strip the time of day so only the date is compared
		currentDate= new Date(currentDate.getYear(), currentDate.getMonth(),
				currentDate.getDate());
	}

	/**
	 * Returns 0 when the list is null, so an adapter built without data shows an empty list.
	 */
	public int getCount() {
		if (tasksModel != null) {
			return tasksModel.size();
		}
		return 0;

	}

	/**
	 * Returns an item in the list, but here we use this to fetch reference of
	 * model class rather than actual model.
	 */
	public Object getItem(int position) {
		return tasksModel.get(position);
	}

	/**
	 * The id is the row position, so ids shift when items are inserted or removed and are not tied
	 * to a particular task.
	 */
	public long getItemId(int position) {
		return position;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

	}

	/**
	 * Replaces the backing list and the flag but does not refresh anything itself. The caller has
	 * to call notifyDataSetChanged afterwards so getView runs again with the new rule set.
	 */
	public void IsCheckedChanged(ArrayList<PojoTaskRow> lst, boolean isChecked) {
		this.isChecked = isChecked;
		this.tasksModel = lst;
	}

	@SuppressLint("DefaultLocale")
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

			convertView = layoutInflater.inflate(R.layout.task_row, null);
			holder.imgTaskIcon = (ImageView) convertView
					.findViewById(R.id.imageView1);
			holder.textTaskTimeStatus = (TextView) convertView
					.findViewById(R.id.textTaskTimeStatus);
			holder.txtSubject = (TextView) convertView
					.findViewById(R.id.textView1);
			holder.txtTaskDescriptin = (TextView) convertView
					.findViewById(R.id.textView2);
			holder.vCircle = convertView.findViewById(R.id.circleview);
			holder.lnrSeparator1 = (LinearLayout) convertView
					.findViewById(R.id.llseparator1);
			holder.lnrSeparator2 = (LinearLayout) convertView
					.findViewById(R.id.llseparator2);
			// Hook into the ViewHolder using the view.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews
			// And avoid calls to findViewById().
			holder = (ViewHolder) convertView.getTag();
		}

		// The type match ignores case, so "onlinetask" and "OnlineTask" both get online_* icons.
		// Any other type gets the matching offline_* icons under the same rules.
		if (tasksModel.get(position).getType().toString()
				.equalsIgnoreCase("onlinetask")) {
			if (isChecked) {
				// Example: with isChecked true, a task with status "pending", archive "no" and a
				// due date that Utils.isDueDatePassed reports as passed falls through to
				// online_late. The same task with archive "yes" shows online_checked even though
				// it is overdue.
				if (tasksModel.get(position).getTest_status().toString()
						.equalsIgnoreCase("complete")
						|| tasksModel.get(position).getNotice_archived()
								.toString().equalsIgnoreCase("yes")) {
					holder.imgTaskIcon
							.setImageResource(R.drawable.online_checked);

				} else if (Utils.isDueDatePassed(currentDate, tasksModel.get(
						position).getIsoduedate())
						&& !tasksModel
								.get(position)
								.getTest_status()
								.toString()
								.equalsIgnoreCase(
										"complete")) {
					holder.imgTaskIcon
							.setImageResource(R.drawable.online_late);
				} else {
					holder.imgTaskIcon.setImageResource(R.drawable.online);
				}
			} else {

				// Without the checked flag, a "complete" status only keeps a task off the late
				// icon, and the archive field is not consulted at all.
				if (Utils.isDueDatePassed(currentDate, tasksModel.get(position)
						.getIsoduedate())
						&& !tasksModel.get(position).getTest_status()
								.toString().equalsIgnoreCase("complete")) {
					holder.imgTaskIcon
							.setImageResource(R.drawable.online_late);
				} else {
					holder.imgTaskIcon.setImageResource(R.drawable.online);
				}
			}
		} else {
			if (isChecked) {
				if (tasksModel.get(position).getTest_status().toString()
						.equalsIgnoreCase("complete")
						|| tasksModel.get(position).getNotice_archived()
								.toString().equalsIgnoreCase("yes")) {
					holder.imgTaskIcon
							.setImageResource(R.drawable.offline_checked);
				} else if (Utils.isDueDatePassed(currentDate, tasksModel.get(
						position).getIsoduedate())
						&& !tasksModel
								.get(position)
								.getTest_status()
								.toString()
								.equalsIgnoreCase(
										"complete")) {
					holder.imgTaskIcon
							.setImageResource(R.drawable.offline_late);
				} else {
					holder.imgTaskIcon.setImageResource(R.drawable.offline);
				}
			} else {
				if (Utils.isDueDatePassed(currentDate, tasksModel.get(position)
						.getIsoduedate())
						&& !tasksModel.get(position).getTest_status()
								.toString().equalsIgnoreCase("complete")) {
					holder.imgTaskIcon
							.setImageResource(R.drawable.offline_late);
				} else {
					holder.imgTaskIcon.setImageResource(R.drawable.offline);
				}
			}
		}

		// The sender's guid goes to the image loader together with the same ImageView that was
		// given a status icon just above.
		imgLoader.DisplayImage(tasksModel.get(position).getFrom_guid(),
				holder.imgTaskIcon);

		holder.txtTaskDescriptin.setText(tasksModel.get(position).getMsg()
				.toString());
		holder.vCircle.setBackgroundResource(tasksModel.get(position)
				.getColor());

		// Both visibility states are set explicitly because a recycled row keeps whatever
		// visibility the previous item left on its views.
		if (tasksModel.get(position).isSubject()) {
			holder.vCircle.setVisibility(View.VISIBLE);
		} else {
			holder.vCircle.setVisibility(View.GONE);
		}
		holder.txtSubject.setText(tasksModel.get(position).getSubject());

		// A row flagged as a section start shows its trimmed status text as a header and uses the
		// second separator. Other rows hide the header and use the first, so exactly one separator
		// is visible in each row.
		if (tasksModel.get(position).isDisplaySetcionTask()) {
			holder.textTaskTimeStatus.setText(tasksModel.get(position)
					.getTaskStatus().trim());
			holder.textTaskTimeStatus.setVisibility(View.VISIBLE);
			holder.lnrSeparator1.setVisibility(View.GONE);
			holder.lnrSeparator2.setVisibility(View.VISIBLE);
		} else {
			holder.textTaskTimeStatus.setVisibility(View.GONE);
			holder.lnrSeparator1.setVisibility(View.VISIBLE);
			holder.lnrSeparator2.setVisibility(View.GONE);
		}

		return convertView;
	}

	/**
	 * Holds the child views looked up once per inflated row. It is stored as the row's tag and
	 * read back when the row is reused.
	 */
	static class ViewHolder {
		ImageView imgTaskIcon;
		TextView txtSubject;
		TextView txtTaskDescriptin;
		TextView textTaskTimeStatus;
		View vCircle;
		LinearLayout lnrSeparator1;
		LinearLayout lnrSeparator2;
	}

}
