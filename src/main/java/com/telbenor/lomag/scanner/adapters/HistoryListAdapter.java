/*
 * Lists saved scan files by name. A flag fixed at construction decides whether every row shows a
 * forward arrow or a delete icon. Tapping delete opens a ConfirmationDialog whose arguments carry
 * the file's id under "file_id" and its current index under POSITION_TAG. The list passed in is
 * used directly, so addItem appends to the caller's own list.
 */
package com.telbenor.lomag.scanner.adapters;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.fragments.ConfirmationDialog;

import java.util.ArrayList;
import java.util.List;

public class HistoryListAdapter extends BaseAdapter {

	private static final String TAG = HistoryListAdapter.class.getName();
	private FragmentActivity context;

	/**
	 * Argument key under which the list index is passed to ConfirmationDialog.
	 */
	public static final String POSITION_TAG = "pos";

	private List<FileItem> mData = new ArrayList<FileItem>();
	private boolean scanIsNextItem;

	public HistoryListAdapter(FragmentActivity context,
			List<FileItem> items, boolean scanIsNextItem) {
		this.context = context;
		this.mData = items;
		this.scanIsNextItem = scanIsNextItem;
	}

	/**
	 * Add a new data item to the adapter
	 * 
	 * @param item
	 *            the file item to add
	 */
	public void addItem(FileItem item) {
		mData.add(item);
		this.notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return mData.size();
	}

	@Override
	public FileItem getItem(int position) {
		return mData.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.out.println("getView " + position + " " + convertView);

		Log.i(TAG, "getView " + position + " " + convertView);
		final FileViewHolder holder;
		if (convertView == null) {
			holder = new FileViewHolder();
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater
					.inflate(R.layout.file_list_item, null);

			holder.fileName = (TextView) convertView
					.findViewById(R.id.textViewFileListItemName);
			holder.delete = (ImageView) convertView
					.findViewById(R.id.imageViewDelete);
			holder.arrow = (ImageView) convertView
					.findViewById(R.id.imageViewArrow);
			
			// Set only at inflation, because the flag never changes after construction and every
			// recycled row shares it.
			if (scanIsNextItem){
				holder.arrow.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.GONE);
			}else{
				holder.arrow.setVisibility(View.GONE);
				holder.delete.setVisibility(View.VISIBLE);
			}
			convertView.setTag(holder);
		} else {
			holder = (FileViewHolder) convertView.getTag();
		}

		final FileItem fileItem = mData.get(position);

		// Rebound on each call so a recycled row deletes the file it now shows.
		holder.delete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The index is looked up at click time with indexOf rather than taken from the
				// bound position, so it reflects removals made since the row was drawn. indexOf
				// matches items with equals.
				int position = mData.indexOf(fileItem);

				FragmentManager fragmentManager = context
						.getSupportFragmentManager();

				ConfirmationDialog confDialog = new ConfirmationDialog();

				Bundle arguments = new Bundle();

				arguments.putLong("file_id", mData.get(position)
						.getId());
				arguments.putInt(POSITION_TAG, position);

				confDialog.setArguments(arguments);
				confDialog.show(fragmentManager, "dialog");
			}
		});
		holder.fileName.setText(fileItem.getName());
		return convertView;
	}

	private class FileViewHolder {
		protected TextView fileName;
		protected ImageView delete;
		protected ImageView arrow;
	}
}
