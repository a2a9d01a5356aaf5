package com.torrora.android.apps.fb.btp.adapters;

import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.torrora.android.apps.fb.btp.R;

/**
 * Rows of the navigation drawer: an icon and a title each. The Report row also holds the list of
 * incident types, folded at first; a tap on a type is handed to the callback.
 */
public class NavDrawerAdapter extends RecyclerView.Adapter<NavDrawerAdapter.ViewHolder> {

	private final String[] titles;
	private final int[] icons;
	private final NavDrawerAdapterCallBack callBack;

	public interface NavDrawerAdapterCallBack {
		void reportIncidentMenuItemClicked(String menuItem);
	}

	public NavDrawerAdapter(String[] titles, int[] icons, NavDrawerAdapterCallBack callBack) {
		this.titles = titles;
		this.icons = icons;
		this.callBack = callBack;
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
		View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.nav_drawer_row, parent, false);
		return new ViewHolder(v);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position) {
		holder.rowText.setText(titles[position]);
		holder.rowIcon.setImageResource(icons[position]);
		holder.subMenus.setVisibility(View.GONE);
		if (titles[position].equals(holder.itemView.getContext().getString(R.string.report))) {
			holder.rowTextCollapse.setText("+");
			final String[] incidents = holder.itemView.getResources().getStringArray(R.array.incident_types);
			holder.subMenus.setAdapter(new ArrayAdapter<String>(holder.itemView.getContext(),
					R.layout.nav_drawer_submenu_item, incidents));
			holder.subMenus.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					callBack.reportIncidentMenuItemClicked(incidents[position]);
				}
			});
		} else {
			holder.rowTextCollapse.setText("");
			holder.subMenus.setAdapter(null);
		}
	}

	@Override
	public int getItemCount() {
		return titles.length;
	}

	public static class ViewHolder extends RecyclerView.ViewHolder {
		ImageView rowIcon;
		TextView rowText;
		TextView rowTextCollapse;
		ListView subMenus;

		public ViewHolder(View v) {
			super(v);
			rowIcon = (ImageView) v.findViewById(R.id.rowIcon);
			rowText = (TextView) v.findViewById(R.id.rowText);
			rowTextCollapse = (TextView) v.findViewById(R.id.rowTextCollapse);
			subMenus = (ListView) v.findViewById(R.id.submenus);
			// The drawer list takes every tap on a row; a touch on an incident type keeps it for
			// the sub-list, so that the type's click reaches its listener.
			subMenus.setOnTouchListener(new View.OnTouchListener() {
				@Override
				public boolean onTouch(View view, MotionEvent event) {
					if (event.getAction() == MotionEvent.ACTION_DOWN) {
						view.getParent().requestDisallowInterceptTouchEvent(true);
					}
					return false;
				}
			});
		}
	}
}
