/*
 * Feeds an expandable list with one group whose children are the given strings. The group is
 * titled with the translated "more" text unless setGroupname replaces it. Each child's icon is
 * chosen from its child id, and getChildId maps positions to ids differently for master and
 * non-master users.
 */
package ir.selnora.selnora.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import ir.selnora.selnora.R;
import ir.selnora.selnora.core.Cache;
import ir.selnora.selnora.core.Utility;

import java.util.List;

public class MoreMenuAdapter extends BaseExpandableListAdapter {
	private Context con;
	private List<String> parentheader;
	private String groupname = Utility.getTrans(R.string.more);

	public MoreMenuAdapter(Context con, List<String> md) {
		this.con = con;
		this.parentheader = md;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		// groupPosition is ignored because there is only one group.
		return parentheader.get(childPosition);
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// For a master user the position is the id. Otherwise ids 0, 1 and 5 are skipped:
		// positions 0, 1 and 2 give 2, 3 and 4, and position 3 gives 6, so the fourth non-master
		// item gets the logout icon.
		return Cache.isMaster() ? childPosition : childPosition >= 3 ? childPosition + 3 : childPosition + 2;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {
		String headertitle = (String) getChild(groupPosition, childPosition);
		if (convertView == null) {
			LayoutInflater infalInflater = LayoutInflater.from(this.con);
			convertView = infalInflater.inflate(R.layout.headers_items, null);
		}

		TextView headertext = convertView.findViewById(R.id.headeritem);
		headertext.setText(headertitle);

		ImageView headerimage = convertView.findViewById(R.id.headericon);

		// The id from getChildId picks the icon. An id outside 0 to 6 sets nothing, so a reused
		// convertView keeps its previous icon.
		switch ((int) getChildId(groupPosition, childPosition)) {
			case 0:
				headerimage.setImageResource(R.drawable.notifs);
				break;
			case 1:
				headerimage.setImageResource(R.drawable.carsettings);
				break;
			case 2:
				headerimage.setImageResource(R.drawable.ic_command);
				break;
			case 3:
				headerimage.setImageResource(R.drawable.ic_events);
				break;
			case 4:
				headerimage.setImageResource(R.drawable.ic_language);
				break;
			case 5:
				headerimage.setImageResource(R.drawable.ic_assignment);
				break;
			case 6:
				headerimage.setImageResource(R.drawable.ic_logout);
				break;
			default:
				break;
		}

		return convertView;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// One child per given string, all under the single group.
		return this.parentheader.size();

	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupname;
	}

	@Override
	public int getGroupCount() {
		return 1;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		android.widget.TextView expandheader;
		String headertitle = (String) getGroup(groupPosition);

		if (convertView == null) {
			LayoutInflater infalInflater = LayoutInflater.from(this.con);
			convertView = infalInflater.inflate(R.layout.listview_header, null);
		}
		expandheader = convertView.findViewById(R.id.expandheader);
		expandheader.setText(headertitle);
		return convertView;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Changes only the stored title, which the list shows the next time the group view is built.
	 */
	public void setGroupname(String groupname) {
		this.groupname = groupname;
	}
}
