/*
 * Lets the user pick one entry from a string-array resource of output paths and saves its position
 * under the "output_path_type" preference. onCreate turns each entry into a map with "text",
 * "check" and "ispress" keys. PathAdapter draws those same maps, because setItems keeps the list
 * itself rather than a copy. A click rewrites the "check" values of all rows, refreshes the list
 * and commits the clicked position. On start the stored position is checked; without secondary
 * storage, row 1 is disabled and row 0 is checked instead.
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.blueapp.appvideoeditor.R;
import com.norrerix.videoeditor.VideoEditorApplication;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SettingPathActivity extends Activity {
	PathAdapter adapter;
	List<HashMap<String, String>> pathList = new ArrayList<HashMap<String, String>>();
	private Context context;
	private Button backButton;
	private ListView listView;
	/**
	 * Position of the last accepted click, committed to preferences right after the rows are
	 * updated.
	 */
	int selectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.vde_setting_path_activity);
		this.context = this;
		backButton = (Button) findViewById(R.id.vde_bt_back);
		backButton.setOnClickListener(new android.view.View.OnClickListener() {
			public void onClick(View arg0) {
				finish();
			}
		});

		listView = (ListView) findViewById(R.id.vde_st_path_listview);
		String[] paths = context.getResources().getStringArray(
				R.array.vde_set_path_list);

		// Every key gets a non-null value here, so the later equals calls on map values never see
		// null. An empty "ispress" means the row is enabled, and an empty "check" means it is
		// unmarked.
		for (int i = 0; i < paths.length; i++) {
			HashMap<String, String> map = new HashMap<String, String>();
			map.put("text", String.valueOf(paths[i]));
			map.put("check", "");
			map.put("ispress", "");
			pathList.add(map);
		}

		adapter = new PathAdapter(context);
		adapter.setItems(pathList);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg0, View view,
					int position, long id) {
				// A row whose "ispress" is "false" is disabled, so the click returns before any row
				// changes, without redrawing the list or saving a choice.
				if (adapter.getItemMap(position).get("ispress").equals("false")) {
					return;
				}
				// Marks the clicked row and clears every other one, so only one row shows the
				// check icon after a click. For example, clicking position 2 of three rows leaves
				// the check values false, false, true.
				for (int i = 0; i < pathList.size(); i++) {
					@SuppressWarnings({ "unchecked" })
					HashMap<String, String> map = (HashMap<String, String>) adapter
							.getItemMap(i);
					if (position == i) {

						// A disabled row has already returned above.
						if (!map.get("ispress").equals("false")) {
							map.put("check", "true");
							selectedIndex = position;
						} else {
							return;
						}
					} else {
						map.put("check", "false");
					}

				}
				adapter.notifyDataSetChanged();
				VideoEditorApplication
						.getDefaultPreferences()
						.edit()
						.putInt("output_path_type",
								selectedIndex).commit();
			}

		});

		// Falls back to position 1 when nothing was saved. A stored value outside the array's
		// range would make getItemMap throw.
		int index = VideoEditorApplication.getDefaultPreferences().getInt(
				"output_path_type", 1);

		HashMap<String, String> indexMap = (HashMap<String, String>) adapter
				.getItemMap(index);
		indexMap.put("check", "true");
		// Row 1 is disabled and row 0 is checked in its place, but the saved preference stays as
		// it was until the user clicks a row.
		if (!VideoEditorApplication.hasSecondaryStorage) {
			HashMap<String, String> map = (HashMap<String, String>) adapter
					.getItemMap(1);
			map.put("ispress", "false");
			map.put("check", "");
			((HashMap<String, String>) adapter.getItemMap(0)).put("check",
					"true");
		}
		adapter.notifyDataSetChanged();
	}

	public final class PathAdapter extends BaseAdapter {
		private final Context context;
		private List<HashMap<String, String>> items;

		public PathAdapter(Context context) {
			this.context = context;
		}

		public void setItems(List<HashMap<String, String>> items) {
			this.items = items;
			notifyDataSetChanged();
		}

		public int getCount() {
			return items.size();
		}

		public Object getItem(int position) {
			return getItemMap(position);
		}

		/**
		 * Row ids are simply list positions.
		 */
		public long getItemId(int position) {
			return position;
		}

		public Map<String, String> getItemMap(int position) {
			return items.get(position);
		}

		/**
		 * Builds a new row view on every call from that row's map. Disabled rows get gray text,
		 * and the check icon shows only when "check" is exactly "true".
		 */
		public android.view.View getView(int position, android.view.View view,
				android.view.ViewGroup container) {
			view = LayoutInflater.from(context).inflate(
					R.layout.vde_setting_editor_item, null);
			TextView textView = (TextView) view.findViewById(R.id.vde_tx_st_item);
			ImageView imageView = (ImageView) view
					.findViewById(R.id.vde_img_st_item);
			Map<String, String> map = getItemMap(position);
			textView.setText(map.get("text"));
			if (map.get("ispress").equals("false")) {
				textView.setTextColor(Color.GRAY);
			}
			if (map.get("check").equals("true")) {

				imageView.setVisibility(View.VISIBLE);
			} else {
				imageView.setVisibility(View.GONE);
			}
			// Only the last row hides its divider line.
			if (items.size() - 1 == position) {
				view.findViewById(R.id.vde_line).setVisibility(View.GONE);
			}

			return view;
		}
	}

}
