package adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.zalnonor.R;

import java.util.ArrayList;

import pojo.PojoAddtask;

/**
 * Adapter for the subject chooser. Each row shows a subject, an optional name and a color dot.
 */
public class addTaskAdapter extends BaseAdapter {

	private LayoutInflater layoutInflater;
	private ArrayList<PojoAddtask> taskModel = new ArrayList<PojoAddtask>();;
	

	public addTaskAdapter(Activity mContext, ArrayList<PojoAddtask> lst) {
		// Cache the LayoutInflate to avoid asking for a new one each time.
		this.layoutInflater = LayoutInflater.from(mContext);
		// The list is kept by reference. A null list yields zero rows through getCount.
		this.taskModel = lst;
		
	}

	/**
	 * The count of items which will be displayed in list.
	 */
	public int getCount() {
		if (taskModel != null) {
			return taskModel.size();
		}
		return 0;

	}

	/**
	 * Returns an item in the list, but here we use this to fetch reference of
	 * model class rather than actual model.
	 */
	public Object getItem(int position) {
		return taskModel.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	static class ViewHolder {
		TextView txttitle;
		TextView txtname;
		View circleview;
	}

	public void notifyDataSetChanged() {
		super.notifyDataSetChanged();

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

			convertView = layoutInflater.inflate(
					R.layout.choose_subjects, null);

			holder.txttitle = (TextView) convertView
					.findViewById(R.id.txtguid);
			holder.circleview = convertView
					.findViewById(R.id.circleview);
			holder.txtname = (TextView) convertView.findViewById(R.id.txtname);
			// Hook into the ViewHolder using the view.
			convertView.setTag(holder);
		} else {
			// Get the ViewHolder back to get fast access to the TextViews
			// And avoid calls to findViewById().
			holder = (ViewHolder) convertView.getTag();
		}

		holder.txttitle.setText(taskModel.get(position).getSubject().toString());
		// An empty name hides the name line with GONE, so it takes no space. Both branches set the
		// visibility, because a reused row may still hold the previous item's state.
		if (taskModel.get(position).getName().toString() != null && !taskModel.get(position).getName().toString().equalsIgnoreCase("")) {
			holder.txtname.setVisibility(View.VISIBLE);
		}else{
			holder.txtname.setVisibility(View.GONE);
		}
		// The text is set even when the line is hidden, so the view always matches the bound item.
		holder.txtname.setText(taskModel.get(position).getName().toString());
		// getColor must return a resource id, because it is passed to setBackgroundResource.
		holder.circleview.setBackgroundResource(taskModel.get(position).getColor());

		

		return convertView;
	}

}
