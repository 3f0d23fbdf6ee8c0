/*
 * Shows the contents of one scanned file as a list, in one of two modes chosen from the FileItem.
 * When the item's map is non-null and non-empty, each scanned code becomes a group of custom
 * DataType fields and every field gets its own row; the last row of each group carries the
 * delimiter and the edit and delete icons. Otherwise each ScanItem is one row, and its visible
 * columns follow its type. Delete and edit taps are forwarded to the HistoryDetailsFragment, while
 * removeItem updates the adapter's own data. Photo fields load their bitmap on a background
 * AsyncTask.
 */
package com.telbenor.lomag.scanner.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.data.entities.ScanItem;
import com.telbenor.lomag.scanner.data.entities.ScanItemCount;
import com.telbenor.lomag.scanner.data.entities.ScanItemPrice;
import com.telbenor.lomag.scanner.data.entities.ScanItemSerial;
import com.telbenor.lomag.scanner.fragments.CustomTypeDialogFragment;
import com.telbenor.lomag.scanner.fragments.HistoryDetailsFragment;
import com.telbenor.lomag.scanner.utils.FileGenerator;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class HistoryDeteilsListAdapter extends BaseAdapter {

	/**
	 * ListView needs getItemViewType to return values from 0 to 4. showHideElements handles 0 to 3
	 * for scan items and 4 for custom field rows.
	 */
	private static final int VIEW_TYPE_COUNT = 5;

	/**
	 * params[0] is the target ImageView and params[1] is the file path. If an IOException occurs,
	 * result[0] stays null, and the image view is then cleared. The image is set only while the
	 * view's tag still names this path, so a recycled row keeps its own photo.
	 */
	public class AsyncTaskLoadImage extends AsyncTask<Object, Void, Object[]> {
		@Override
		protected Object[] doInBackground(Object... params) {
			ImageView imageView = (ImageView) params[0];

			String path = (String) params[1];
			// Slot 0 holds the bitmap, slot 1 the view and slot 2 the path, so onPostExecute has
			// all it needs on the UI thread.
			Object[] result = new Object[3];
			result[1] = imageView;
			result[2] = path;
			try {
				// Decoding happens here in doInBackground, off the UI thread.
				result[0] = CustomTypesListAdapter.getCorrectlyOrientedImage(
						context, Uri.fromFile(new File(path)));
			} catch (IOException e) {
				Log.e(getClass().getName(), "problem with image file: " + path);
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(Object[] result) {
			ImageView imageView = (ImageView) result[1];
			if (result[2].equals(imageView.getTag()))
				imageView.setImageBitmap((Bitmap) result[0]);
			super.onPostExecute(result);
		}

	}

	private static final String TAG = HistoryDeteilsListAdapter.class.getName();
	private Context context;

	private FileItem mData = new FileItem();
	/**
	 * Kept apart from mData: setFileitem replaces only this field, and edit reads its id.
	 */
	private FileItem fileitem;
	ArrayList<Long> codeIds;
	ArrayList<ArrayList<DataType>> customDataTypesArray;
	HistoryDetailsFragment fragment;
	private boolean isCustom;
	/**
	 * Number of fields in one group, taken from one map entry. The row arithmetic in getView
	 * assumes every group has this many.
	 */
	private int fieldsInScanItem;

	public HistoryDeteilsListAdapter(Context context, FileItem item,
			HistoryDetailsFragment fragment) {
		refreash(context, item, fragment);
	}

	/**
	 * Rebuilds the mode and grouping for a new FileItem but does not call notifyDataSetChanged
	 * itself. When the new item is not custom, the old groups and field count stay in place but
	 * are no longer read.
	 */
	public void refreash(Context context, FileItem item,
			HistoryDetailsFragment fragment) {
		fileitem = item;
		this.context = context;
		this.fragment = fragment;
		mData = item;
		isCustom = mData.getMap() != null ? !mData.getMap().isEmpty() : false;
		if (isCustom) {
			customDataTypesArray = FileGenerator.createListFormMap(mData
					.getMap());
			// The map is non-empty here, so the loop always replaces this 0 with the first key the
			// iterator yields.
			long anyKey = 0;
			for (Iterator<Long> it = mData.getMap().keySet().iterator(); it
					.hasNext();) {
				anyKey = it.next();
				break;
			}
			fieldsInScanItem = mData.getMap().get(anyKey).size();
		}
	}

	@Override
	public int getCount() {
		// In custom mode the row count is groups times fields; for example, 3 groups of 4 fields
		// give 12 rows.
		return isCustom ? customDataTypesArray.size() * fieldsInScanItem
				: mData.getScanItems().size();
	}

	@Override
	public ScanItem getItem(int position) {
		return mData.getScanItems().get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Remove item from the adapter
	 * 
	 * @param position
	 *            position of the item to be removed from adapter
	 */
	public void removeItem(int position) {
		if (isCustom) {
			// Groups are keyed in the map by their first field's key position. An empty group has
			// no such field, so only its list entry is removed, and fieldsInScanItem is left
			// unchanged.
			if (!customDataTypesArray.get(position).isEmpty()) {
				mData.getMap().remove(
						Long.valueOf(customDataTypesArray.get(position).get(0)
								.getKeyPosition()));
			}
			customDataTypesArray.remove(position);

		} else {
			mData.getScanItems().remove(position);
		}
		this.notifyDataSetChanged();
	}

	@Override
	public int getItemViewType(int position) {
		return isCustom ? 4 : mData.getScanItems().get(position).getType();
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_COUNT;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		System.out.println("getView " + position + " " + convertView);
		int type = getItemViewType(position);
		Log.i(TAG, "getView " + position + " " + convertView + " type = "
				+ type);
		ScanViewHolder holder;
		// Views are built and their visibilities fixed only on creation. A recycled view comes
		// from the pool for the same view type, so its holder already matches this type.
		if (convertView == null) {
			holder = new ScanViewHolder();
			LayoutInflater infalInflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			convertView = infalInflater.inflate(R.layout.scan_list_item, null);

			// initChildFields looks up only the views for this type and leaves the rest of the
			// holder null.
			holder = initChildFields(holder, convertView, type);
			holder = showHideElements(holder, type);
			convertView.setTag(holder);
		} else {
			holder = (ScanViewHolder) convertView.getTag();
		}

		if (type == 4) {

			final ArrayList<DataType> dataTypes = customDataTypesArray
					.get(position / (fieldsInScanItem));
			final DataType dt = dataTypes.get(position % (fieldsInScanItem));
			addListenersForDeleteAndEdit(holder, dt, null, position
					/ (fieldsInScanItem));
			// Only the last row of a group shows the delimiter and icons. With 4 fields, row 11
			// gives (11 + 1) % 4 == 0, while row 9 gives 2.
			if ((position + 1) % (fieldsInScanItem) == 0) {
				holder.delimiter.setVisibility(View.VISIBLE);
				holder.imageViewDelete.setVisibility(View.VISIBLE);
				holder.imageViewEdit.setVisibility(View.VISIBLE);
			} else {
				holder.delimiter.setVisibility(View.GONE);
				holder.imageViewDelete.setVisibility(View.INVISIBLE);
				holder.imageViewEdit.setVisibility(View.INVISIBLE);
			}

			// a photo field holds the path to its photo
			if (dt.getFieldType() == DataType.TYPE_PHOTO) {
				holder.imageView.setVisibility(ImageView.VISIBLE);
				holder.textViewValue.setVisibility(TextView.GONE);
				// Cleared and retagged before the load starts, so a recycled view shows no stale
				// photo and the tag check rejects an older task's result.
				holder.imageView.setImageDrawable(null);
				holder.imageView.setTag(dt.getValue());
				if (dt.getValue() != null)
					new AsyncTaskLoadImage().execute(holder.imageView,
							dt.getValue());
			} else {
				holder.imageView.setVisibility(ImageView.GONE);
				holder.textViewValue.setVisibility(TextView.VISIBLE);
			}
			holder.textViewName.setText(dt.getFieldName());
			// Also set for photo rows, where the text view is hidden.
			holder.textViewValue.setText(dt.getValue());

		} else {
			final ScanItem scanItem = mData.getScanItems().get(position);

			// Listeners are set again on every bind so a recycled row acts on its current
			// position.
			addListenersForDeleteAndEdit(holder, null, scanItem, position);
			holder.delimiter.setVisibility(View.GONE);
			holder.textViewBarcode.setText(scanItem.getBarcode());
			// Price is tested first, and only the first matching instanceof branch sets any text.
			if (scanItem instanceof ScanItemPrice) {

				holder.textViewCount.setText(""
						+ ((ScanItemPrice) scanItem).getCount());
				holder.textViewPrice.setText(""
						+ ((ScanItemPrice) scanItem).getPrice());
			} else if (scanItem instanceof ScanItemCount) {
				holder.textViewCount.setText(""
						+ ((ScanItemCount) scanItem).getCount());
			} else if (scanItem instanceof ScanItemSerial) {
				holder.textViewSerialNumber
						.setText(((ScanItemSerial) scanItem).getSerialNumber());
			}

		}
		return convertView;
	}

	/**
	 * Hands the whole group to the fragment for editing. It then stores in
	 * CustomTypeDialogFragment.position what getCodeCountForCode returns for this file's id and
	 * the group's first code id.
	 */
	private void edit(int position) {
		fragment.onEditItem(customDataTypesArray.get(position));
		ScanningHistoryDatabase db = new ScanningHistoryDatabase(context);
		CustomTypeDialogFragment.position = db.getCodeCountForCode(
				fileitem.getId(), customDataTypesArray.get(position).get(0)
						.getCodeId());
	}

	private void remove(int position, DataType dataType, ScanItem scanItem) {
		// dataType is null in normal mode and scanItem is null in custom mode, so isCustom picks
		// the argument that was supplied. The fragment then gets either the code id or the scan
		// item id.
		fragment.onRemovedButtonClicked(position,
				isCustom ? dataType.getCodeId() : scanItem.getId());
	}

	private void addListenersForDeleteAndEdit(final ScanViewHolder holder,
			final DataType dataType, final ScanItem scanItem,
			final int position) {
		// The same remove and edit actions are bound to both icon sets, and showHideElements
		// decides which set is visible for the row's type.
		holder.imageViewDeleteNormal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				remove(position, dataType, scanItem);

			}
		});
		holder.imageViewEditNormal.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edit(position);
			}
		});
		holder.imageViewDeleteNormal2.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				remove(position, dataType, scanItem);
			}
		});

		holder.imageViewDelete.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				remove(position, dataType, scanItem);
			}
		});
		holder.imageViewEdit.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				edit(position);

			}
		});
	}

	private ScanViewHolder showHideElements(ScanViewHolder initialViewHolder,
			int type) {
		// Starts from the normal container; only type 4 switches to the custom one.
		initialViewHolder.relativeLayoutNormalView.setVisibility(View.VISIBLE);
		initialViewHolder.linearLayoutCustomView.setVisibility(View.GONE);
		switch (type) {
		case 0:
			// GONE frees the space for rows that show only a barcode, while the other types use
			// INVISIBLE so the columns keep their layout.
			initialViewHolder.textViewCount.setVisibility(View.GONE);
			initialViewHolder.textViewCountLabel.setVisibility(View.GONE);
			initialViewHolder.textViewPrice.setVisibility(View.GONE);
			initialViewHolder.textViewPriceLabel.setVisibility(View.GONE);
			initialViewHolder.textViewSerialNumber.setVisibility(View.GONE);
			initialViewHolder.textViewSerialNumberLabel.setVisibility(View.GONE);
			break;
		case 1:
			initialViewHolder.textViewCount.setVisibility(View.VISIBLE);
			initialViewHolder.textViewCountLabel.setVisibility(View.VISIBLE);
			initialViewHolder.textViewPrice.setVisibility(View.INVISIBLE);
			initialViewHolder.textViewPriceLabel.setVisibility(View.INVISIBLE);
			initialViewHolder.textViewSerialNumber.setVisibility(View.INVISIBLE);
			initialViewHolder.textViewSerialNumberLabel
					.setVisibility(View.INVISIBLE);
			break;
		case 2:
			initialViewHolder.textViewCount.setVisibility(View.VISIBLE);
			initialViewHolder.textViewCountLabel.setVisibility(View.VISIBLE);
			initialViewHolder.textViewPrice.setVisibility(View.VISIBLE);
			initialViewHolder.textViewPriceLabel.setVisibility(View.VISIBLE);
			initialViewHolder.textViewSerialNumber.setVisibility(View.INVISIBLE);
			initialViewHolder.textViewSerialNumberLabel
					.setVisibility(View.INVISIBLE);
			break;
		case 3:
			initialViewHolder.textViewCount.setVisibility(View.INVISIBLE);
			initialViewHolder.textViewCountLabel.setVisibility(View.INVISIBLE);
			initialViewHolder.textViewPrice.setVisibility(View.INVISIBLE);
			initialViewHolder.textViewPriceLabel.setVisibility(View.INVISIBLE);
			initialViewHolder.textViewSerialNumber.setVisibility(View.VISIBLE);
			initialViewHolder.textViewSerialNumberLabel
					.setVisibility(View.VISIBLE);
			break;
		case 4:
			// Custom rows use the per-group icons inside the custom container, so the normal
			// container's delete and edit icons are hidden.
			initialViewHolder.relativeLayoutNormalView.setVisibility(View.GONE);
			initialViewHolder.linearLayoutCustomView.setVisibility(View.VISIBLE);
			initialViewHolder.imageViewDeleteNormal
					.setVisibility(View.GONE);
			initialViewHolder.imageViewEditNormal
					.setVisibility(View.GONE);

			break;

		default:
			break;
		}
		return initialViewHolder;
	}

	private ScanViewHolder initChildFields(ScanViewHolder initialViewHolder,
			View convertView, int type) {
		/**
		 * child fields for custom view container
		 */
		initialViewHolder.linearLayoutCustomView = (RelativeLayout) convertView
				.findViewById(R.id.linearLayoutCustomLayout);
		initialViewHolder.relativeLayoutNormalView = (RelativeLayout) convertView
				.findViewById(R.id.relativeLayoutScanNormalLayout);

		initialViewHolder.delimiter = convertView
				.findViewById(R.id.delimiter);

		initialViewHolder.imageViewDeleteNormal = (ImageView) convertView
				.findViewById(R.id.imageViewDeleteItemNormal);
		initialViewHolder.imageViewEditNormal = (ImageView) convertView
				.findViewById(R.id.imageViewEditItemNormal);

		initialViewHolder.imageViewDeleteNormal2 = (ImageView) convertView
				.findViewById(R.id.imageViewDeleteItemNormal2);

		initialViewHolder.imageViewDelete = (ImageView) convertView
				.findViewById(R.id.imageViewDeleteItem);
		initialViewHolder.imageViewEdit = (ImageView) convertView
				.findViewById(R.id.imageViewEditItem);

		// Only one container's children are looked up. A holder made for type 4 therefore has null
		// normal fields and depends on the per-type recycle pools never giving it a normal row.
		if (type == 4) {
			initialViewHolder.textViewName = (TextView) convertView
					.findViewById(R.id.textViewCustomName);
			initialViewHolder.textViewValue = (TextView) convertView
					.findViewById(R.id.textViewCustomValue);
			initialViewHolder.imageView = (ImageView) convertView
					.findViewById(R.id.imageViewCustomDisplay);
		} else {
			/**
			 * child fields for normal view container
			 */
			initialViewHolder.textViewBarcode = (TextView) convertView
					.findViewById(R.id.textViewListItemBarcode);
			initialViewHolder.textViewCount = (TextView) convertView
					.findViewById(R.id.textViewListItemCount);
			initialViewHolder.textViewCountLabel = (TextView) convertView
					.findViewById(R.id.textViewListItemCountLabel);
			initialViewHolder.textViewPrice = (TextView) convertView
					.findViewById(R.id.textViewListItemPrice);
			initialViewHolder.textViewPriceLabel = (TextView) convertView
					.findViewById(R.id.textViewListItemPriceLabel);
			initialViewHolder.textViewSerialNumber = (TextView) convertView
					.findViewById(R.id.textViewListItemSerialNumber);
			initialViewHolder.textViewSerialNumberLabel = (TextView) convertView
					.findViewById(R.id.textViewListItemSerialNumberLabel);
		}
		return initialViewHolder;
	}

	private class ScanViewHolder {
		protected TextView textViewBarcode;
		protected TextView textViewCount;
		protected TextView textViewCountLabel;
		protected TextView textViewPrice;
		protected TextView textViewPriceLabel;
		protected TextView textViewSerialNumber;
		protected TextView textViewSerialNumberLabel;
		protected RelativeLayout linearLayoutCustomView;
		protected ImageView imageViewDeleteNormal;
		protected ImageView imageViewEditNormal;
		protected ImageView imageViewDeleteNormal2;
		protected ImageView imageViewEditNormal2;
		protected ImageView imageViewDelete;
		protected ImageView imageViewEdit;
		protected RelativeLayout relativeLayoutNormalView;
		protected TextView textViewName;
		protected TextView textViewValue;
		protected ImageView imageView;
		protected View delimiter;
	}

	public FileItem getFileitem() {
		return fileitem;
	}

	public void setFileitem(FileItem fileitem) {
		this.fileitem = fileitem;
	}
}
