/*
 * Adapter that shows each FileData as one line of text in the folder browser, with the list
 * position doubling as the item id.
 */
package com.telbenor.lomag.scanner.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.telbenor.lomag.scanner.file_selector.FileData;

import java.util.ArrayList;

/**
 * Rows of the folder browser. A folder's name ends with "/", as the "../" entry does, so it
 * stands apart from a file's.
 */
public class FileListAdapter extends BaseAdapter {
	private final Context context;
	private final ArrayList<FileData> files;

	public FileListAdapter(Context context, ArrayList<FileData> files) {
		this.context = context;
		this.files = files;
	}

	@Override
	public int getCount() {
		return files.size();
	}

	@Override
	public FileData getItem(int position) {
		return files.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position is the only id available, so ids change whenever the list is re-sorted or
		// rebuilt.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			// The root of simple_list_item_1 is a TextView, which is why the reused or inflated
			// view can be cast to TextView below.
			convertView = LayoutInflater.from(context).inflate(
					android.R.layout.simple_list_item_1, parent, false);
		}
		// Type 1 rows are folders and get a trailing "/", so "Music" shows as "Music/". Other
		// types show the name unchanged.
		FileData fileData = files.get(position);
		((TextView) convertView).setText(fileData.getType() == 1
				? fileData.getFileName() + "/" : fileData.getFileName());
		return convertView;
	}
}
