/*
 * Shows the export quality options from a string array as a single-choice list and stores the
 * chosen index under the "export_type" preference. Each option is a map holding its "text" and a
 * "check" flag. Tapping a row sets "check" to "true" on that row and "false" on the rest, redraws
 * the list and saves the index. On open, the stored index, 0 by default, is checked.
 * SettingAdapter draws each row from the shared list, showing the check image only when the flag
 * equals "true".
 */
package com.norrerix.videoeditor.activity;

import android.app.Activity;
import android.content.Context;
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

public class SettingEditorActivity extends Activity {

	private ListView listView;
	SettingAdapter adapter;
	List<HashMap<String,String>> items = new ArrayList<HashMap<String,String>>();
	private Context context;
	int selectedIndex;
	private Button backButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.vde_setting_editor_activity);

		context = this;
		
		backButton = (Button) findViewById(R.id.vde_bt_back);
		backButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		listView = (ListView)findViewById(R.id.vde_st_editor_listview);
		String[] str = context.getResources().getStringArray(R.array.vde_set_quality_list);
		for(int i=0;i<str.length;i++){  
    	      HashMap<String, String> map = new HashMap<String, String>();  
			map.put("text", String.valueOf(str[i]));  
			// An empty flag never equals "true", so no row shows a check until one is set below.
			map.put("check", "");  
    	      items.add(map);  
    	}

		adapter = new SettingAdapter(context);
		adapter.setEntries(items);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new android.widget.AdapterView.OnItemClickListener(){

			@Override
			public void onItemClick(AdapterView<?> paret, View v, int position,
					long id) {
				for (int i=0;i<items.size();i++) {
					HashMap<String, String> map = (HashMap<String, String>) adapter.getEntry(i);
					if (position == i) {
						map.put("check", "true");
						selectedIndex = position;
					} else {
						map.put("check", "false");
					}
				}
				adapter.notifyDataSetChanged();
				
				// commit writes the preference synchronously, so the choice is stored before the
				// handler returns.
				VideoEditorApplication.getDefaultPreferences().edit().putInt("export_type", selectedIndex).commit();
			}
			
		});
		// The stored index must lie within the option array, since it is looked up directly in the
		// list.
		int index = VideoEditorApplication.getDefaultPreferences().getInt("export_type", 0);
		HashMap<String, String> map = (HashMap<String, String>) adapter.getEntry(index);
		map.put("check", "true");
		adapter.notifyDataSetChanged();
	}

	public final class SettingAdapter extends BaseAdapter {
		private final Context context;
		private List<HashMap<String,String>> entries;

		public SettingAdapter(Context context) {
			this.context = context;
		}
		
		@Override
		public final int getCount() {
			return entries.size();
		}

		public final void setEntries(List<HashMap<String,String>> entries) {
			// Keeps the caller's list itself, so flag changes made by the activity appear after
			// notifyDataSetChanged.
			this.entries = entries;
			notifyDataSetChanged();
		}

		@Override
		public final Object getItem(int arg0) {
			return getEntry(arg0);
		}

		public final Map<String,String> getEntry(int index) {
			return this.entries.get(index);
		}
		
		@Override
		public final long getItemId(int position) {
			return position;
		}

		@Override
		public final View getView(int position, View convertView, ViewGroup arg2) {
			// A new row is inflated on each call, and every flag and visibility is set afresh from
			// the entry.
			View view = LayoutInflater.from(context).inflate(R.layout.vde_setting_editor_item, null);

			TextView lblText = (TextView) view.findViewById(R.id.vde_tx_st_item);
			ImageView imgCheck = (ImageView) view.findViewById(R.id.vde_img_st_item);
			
			Map<String,String> entry = this.getEntry(position);
			lblText.setText(entry.get("text"));
			if (entry.get("check").equals("true")) {
				imgCheck.setVisibility(View.VISIBLE);
			} else {
				imgCheck.setVisibility(View.GONE);
			}
			
			// Hides the divider under the last row only.
			if(this.entries.size()-1==position) {
				View line=view.findViewById(R.id.vde_line);
				line.setVisibility(View.GONE);
			}
			return view;
		}
	}
}
