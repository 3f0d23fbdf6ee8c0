/*
 * Backs an editable list of custom field definitions, where each row shows a one-based number, a
 * name box, a spinner of field types, and up, down and delete icons. The adapter works directly on
 * the caller's list, so reorders, deletions and edits made through row listeners land in that same
 * list, which getItems hands back. Each bind writes the row index into its item with
 * setFieldPosition, keeping stored positions in step with the on-screen order. While the scrolling
 * flag is set, rows are built with the name box hidden and with no icon or text listeners.
 */
package com.telbenor.lomag.scanner.adapters;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.DataType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class CustomTypesSettingsListAdapter extends BaseAdapter {

	private final Context mContext;
	private final ArrayList<DataType> mTypesArray;
	private List<String> typeList;
	private boolean scrolling = false;

	public CustomTypesSettingsListAdapter(Context context,
			List<DataType> aDataArray) {
		// Casts rather than copies, so the adapter shares the caller's list, and a List that is
		// not an ArrayList fails here with ClassCastException.
		this.mTypesArray = (ArrayList<DataType>) aDataArray;
		mContext = context;

		// Spinner entries. The spinner index chosen is what gets stored as the field type, so the
		// order of this array decides which entry each stored type shows.
		typeList = Arrays.asList(mContext.getResources().getStringArray(
				R.array.types_fields));
	}

	@Override
	public int getCount() {
		return mTypesArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mTypesArray.get(position);
	}

	public void addItem(DataType dataType) {
		mTypesArray.add(dataType);
		this.notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	public ArrayList<DataType> getItems() {
		return mTypesArray;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DataType tempDataType = mTypesArray.get(position);
		// A new row is inflated on every call and convertView is not reused, so each row's
		// listeners capture exactly this position and item.
		final CustomViewHolder holder = new CustomViewHolder();
		LayoutInflater infalInflater = (LayoutInflater) mContext
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View itemView = infalInflater.inflate(
				R.layout.configure_custom_type_item, null);
		holder.nrTextView = (TextView) itemView.findViewById(R.id.textViewNr);
		holder.typeSpinner = (Spinner) itemView
				.findViewById(R.id.spinnerCustomFieldValue);
		holder.nameEditText = (EditText) itemView
				.findViewById(R.id.editTextCustomFieldName);

		if (!scrolling) {
			holder.nameEditText.setVisibility(View.VISIBLE);
			holder.upArrow = (ImageView) itemView
					.findViewById(R.id.imageViewArrowUp);
			holder.downArrow = (ImageView) itemView
					.findViewById(R.id.imageViewArowDown);
			holder.delateIcon = (ImageView) itemView
					.findViewById(R.id.imageViewDelete);

			holder.upArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Swaps with the previous row; for example, at position 2 the items at 1 and 2
					// trade places. The arrow is hidden at position 0, so the UI never offers
					// position - 1 below zero.
					DataType tmp = mTypesArray.get(position - 1);
					mTypesArray.set(position - 1, mTypesArray.get(position));
					mTypesArray.set(position, tmp);
					notifyDataSetChanged();
				}
			});

			holder.downArrow.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Mirror of the up swap. The arrow is hidden on the last row, so position + 1
					// stays in range.
					DataType tmp = mTypesArray.get(position + 1);
					mTypesArray.set(position + 1, mTypesArray.get(position));
					mTypesArray.set(position, tmp);
					notifyDataSetChanged();
				}
			});
			holder.delateIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Marks the field unplaced before passing it to deleteDataType, then drops it
					// from the list so the remaining rows renumber on the next bind.
					mTypesArray.get(position).setFieldPosition(-1);
					ScanningHistoryDatabase db = new ScanningHistoryDatabase(
							mContext);
					db.deleteDataType(mTypesArray.get(position));
					db.close();
					mTypesArray.remove(position);
					notifyDataSetChanged();
				}
			});

			if (position == 0) {
				holder.upArrow.setVisibility(View.INVISIBLE);
			}
			if (position == this.getCount() - 1) {
				holder.downArrow.setVisibility(View.INVISIBLE);
			}
			// Added before the setText call below, so setting the initial name also fires
			// afterTextChanged, which writes the same name back into the item.
			holder.nameEditText.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
					tempDataType.setFieldName(s.toString());
				}
			});
		} else {
			// In scrolling mode no watcher is attached and no icon listeners are set, so this row
			// cannot change the item.
			holder.nameEditText.setVisibility(View.INVISIBLE);
		}
		holder.nameEditText.setText(tempDataType.getFieldName());
		holder.typeSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					public void onItemSelected(AdapterView<?> parent,
							View view, int pos, long id) {
						// Stores the spinner index as the type. setSelection below restores it, so
						// both sides work by index into typeList.
						tempDataType.setFieldType(pos);
					}

					public void onNothingSelected(AdapterView<?> parent) {
						// Do nothing.
					}
				});
		ArrayAdapter<String> dataAdapter = new ArrayAdapter<String>(mContext,
				android.R.layout.simple_spinner_item, typeList);

		dataAdapter
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		holder.typeSpinner.setAdapter(dataAdapter);
		// One-based label, so position 0 shows "1. ".
		holder.nrTextView.setText((position + 1) + ". ");
		holder.typeSpinner.setSelection(tempDataType.getFieldType());
		// Recorded on each bind so the item's position follows moves and removals.
		tempDataType.setFieldPosition(position);
		itemView.setTag(holder);

		return itemView;
	}

	public boolean isScrolling() {
		return scrolling;
	}

	public void setScrolling(boolean scrolling) {
		this.scrolling = scrolling;
	}

	private class CustomViewHolder {
		TextView nrTextView;
		Spinner typeSpinner;
		EditText nameEditText;
		ImageView upArrow;
		ImageView downArrow;
		ImageView delateIcon;
	}
}
