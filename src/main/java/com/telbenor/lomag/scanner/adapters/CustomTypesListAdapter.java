/*
 * Binds a list of DataType field definitions to list rows, and each row shows the one input
 * section that matches its field type: text, number, read-only date or time, date spinners, hour
 * and minute boxes, barcode with a scan button, checkbox or photo. Edits flow back through
 * listeners into a DataType value. Some rows write to the adapter's own item; others write to the
 * entry at the same index in CustomTypeDialogFragment.currentDataTypes. Every listener records its
 * row in lastClickedPosition. Scanning goes out through scanCustomType to the hosting context and
 * comes back through addCustomItemCode, and photos go out through dispatchTakePictureIntent and
 * come back through setPhoto. Photo state sits in static fields shared by all instances until
 * reset() clears them.
 */
package com.telbenor.lomag.scanner.adapters;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.location.LocationServices;
import com.telbenor.lomag.scanner.MainActivity;
import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.fragments.CustomTypeDialogFragment;
import com.telbenor.lomag.scanner.utils.InputFilterMinMax;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

/**
 * Each getView call inflates a new row and builds a new holder, so convertView is never reused and
 * no input state lives in the views. The values live only in the DataType items, and a rebind
 * redraws each row from them.
 */
public class CustomTypesListAdapter extends BaseAdapter {
	/**
	 * This is the caller's list object itself, because the constructor only casts it. addItem and
	 * the setValue calls therefore change the caller's data as well.
	 */
	private final ArrayList<DataType> mTypesArray;
	private Context mContext = null;
	/**
	 * Read once in the constructor, so every default date or time that getView fills in is the
	 * moment the adapter was created, not the moment the row is shown.
	 */
	private Calendar calendar;
	/**
	 * Spinner entries built by makeDateStringArrays. A spinner index maps back to a value by
	 * adding 1 for days and months, or 1950 for years.
	 */
	private String[] days;
	private String[] months;
	private String[] years;
	/**
	 * Static and sized only while null, so the array keeps its entries and length across adapter
	 * instances until reset(). It is indexed by row position; getView grows it for a photo row
	 * beyond the first size.
	 */
	private static String[] photos;
	private static String[] photoPaths;
	private TextView viewToFocus;
	public static File lastFile;
	public static String imagePath;
	public static final int REQUEST_IMAGE_CAPTURE = 1;
	/**
	 * Set to a new empty list by scanCustomType in auto mode and to null in manual mode.
	 * addCustomItemCode reads it and then sets it back to null.
	 */
	public static ArrayList<String> customAutoScannedElements;
	/**
	 * Row whose photo button was pressed last. setPhoto writes to this row, so it must hold a
	 * valid index when setPhoto runs, and reset() sets it to -1.
	 */
	public static int requestedImage;
	/**
	 * Static, so it keeps the last row touched through any instance; -1 until some listener fires.
	 */
	public static int lastClickedPosition = -1;
	/**
	 * Row that should take focus on its next bind, or -1 when no request is pending.
	 */
	private int itemWithFocus = -1;
	/**
	 * Thumbnail bound in dp; toPx converts it to pixels before it is compared with the image size.
	 */
	public static final int MAX_IMAGE_DIMENSION = 70;

		// view holder class
	private class CustomViewHolder {
		/**
		 * Only the fields for the row's own type are looked up; all others stay null. A new holder
		 * is made on every bind and attached as the row's tag.
		 */
		RelativeLayout codeFieldLayout;
		RelativeLayout dateFieldLayout;
		RelativeLayout timeFieldLayout;
		LinearLayout textFieldLayout;
		LinearLayout numberFieldLayout;
		LinearLayout pictureLayout;
		TextView codefieldName;
		TextView dateFieldName;
		TextView timeFieldName;
		TextView textFieldName;
		TextView nrfieldName;
		TextView pictureName;
		EditText codeEditText;
		EditText textEditText;
		EditText nrEditText;
		EditText hourEditText;
		EditText minuteEditText;
		ImageView codeScanButton;
		ImageView pictureThumbneil;
		Button takeAPictureButton;
		// date
		Spinner daySpinner;
		Spinner monthSpinner;
		Spinner yearSpinner;	
		// boolean
		CheckBox booleanField;
	}

	/**
	 * aDataArray must really be an ArrayList, or the cast throws ClassCastException. The date
	 * arrays are rebuilt per instance, but the photo arrays are created only when reset() or first
	 * use has left them null.
	 */
	public CustomTypesListAdapter(Context context, List<DataType> aDataArray) {
		mTypesArray = (ArrayList<DataType>) aDataArray;
		mContext = context;
		calendar = Calendar.getInstance();
		makeDateStringArrays();
		if (photos == null) {
			photos = new String[aDataArray.size()];
		}
		if (photoPaths == null) {
			photoPaths = new String[aDataArray.size()];
		}
		// Refreshes the shared last known location, so latitude and longitude rows bound
		// afterwards show it.
		if (MainActivity.mGoogleApiClient != null) {
			MainActivity.mLastLocation = LocationServices.FusedLocationApi.getLastLocation(MainActivity.mGoogleApiClient);
		}
	}
	
	/**
	 * Call this before building an adapter for a new form. Otherwise the constructor keeps the old
	 * non-null photo arrays, and their entries appear in rows at the same positions.
	 */
	public static void reset() {
		photos = null;
		photoPaths = null;
		requestedImage = -1;
		lastFile = null;
		imagePath = null;
	}

	/**
	 * Produces days "1" to "31", months "1" to "12" and years "1950" to "2029", with 80 entries
	 * for years. A stored year outside that range cannot be mapped to a year spinner index.
	 */
	private void makeDateStringArrays() {
		days = new String[31];
		int i = 0;
		for (i = 0; i < 31; i++) {
			days[i] = Integer.valueOf(i + 1).toString();
		}
		months = new String[12];
		for (i = 0; i < 12; i++) {
			months[i] = Integer.valueOf(i + 1).toString();
		}
		years = new String[80];
		for (i = 0; i < 80; i++) {
			years[i] = Integer.valueOf(i + 1950).toString();
		}
	}

	@Override
	public int getCount() {
		return mTypesArray.size();
	}

	@Override
	public Object getItem(int position) {
		return mTypesArray.get(position);
	}
	
	/**
	 * Appends to the shared list and redraws. The static photo arrays are not resized here;
	 * getView grows them when a photo row lies past their end.
	 */
	public void addItem(DataType dataType) {
		mTypesArray.add(dataType);
		notifyDataSetChanged();
	}

	@Override
	public long getItemId(int position) {
		// Row position doubles as the id, so ids are not stable when items are inserted before
		// others.
		return position;
	}

	/**
	 * Returns the live list, so the values reflect every edit made through the rows.
	 */
	public ArrayList<DataType> getItems() {
		return mTypesArray;
	}

	/**
	 * Picks the section by comparing getFieldType with each DataType constant in turn. A type that
	 * matches none leaves an inflated row with no section made visible.
	 */
	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {
		final DataType tempDataType = mTypesArray.get(position);
	
		final CustomViewHolder holder = new CustomViewHolder();

		LayoutInflater infalInflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		convertView = infalInflater.inflate(R.layout.custom_type_scan_element,null);			
		
		// text field
		if (tempDataType.getFieldType() == DataType.TYPE_TEXT) {				
			holder.textFieldLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutTextField);
			holder.textFieldName = (TextView) convertView.findViewById(R.id.textViewTextFieldName);
			holder.textEditText = (EditText) convertView.findViewById(R.id.editTextTextField);
			// The text is set before the watcher is added, so binding does not write the value
			// back or change lastClickedPosition.
			holder.textFieldName.setText(tempDataType.getFieldName() + ":");
			holder.textEditText.setText(tempDataType.getValue());
			holder.textFieldLayout.setVisibility(LinearLayout.VISIBLE);
			setFocusIfNeeded(position, holder.textEditText);
			holder.textEditText.addTextChangedListener(new TextWatcher() {				
				public void onTextChanged(CharSequence s, int start,int before, int count){}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}					
				public void afterTextChanged(Editable s) {
					Log.i("LoMagScannerApp","CustomTypes - after text changed - text edit wiew from cutom type adapter, after text change: "+s);
					lastClickedPosition = position;
					// Writes into the dialog fragment's list at this index, not into tempDataType.
					// The two lists must line up by position.
					CustomTypeDialogFragment.currentDataTypes.get(position).setValue(s.toString());
				}
			});
		}
		// number, latitude, longitude and current number fields
		else if(tempDataType.getFieldType() == DataType.TYPE_NR ||
				tempDataType.getFieldType() == DataType.TYPE_LATITUDE ||						
				tempDataType.getFieldType() == DataType.TYPE_LONGITUDE ||
				tempDataType.getFieldType() == DataType.TYPE_COUNT_NR) {

			// Latitude and longitude are overwritten on every bind while a last location
			// exists. Edits to them last only until the next rebind.
			if (tempDataType.getFieldType() == DataType.TYPE_LATITUDE && MainActivity.mLastLocation != null) {
				// The coordinate is turned into a string by plain concatenation, so it gets Java's
				// default double formatting.
				tempDataType.setValue(""+MainActivity.mLastLocation.getLatitude());
			}
			else if (tempDataType.getFieldType() == DataType.TYPE_LONGITUDE && MainActivity.mLastLocation != null) {
				tempDataType.setValue(""+MainActivity.mLastLocation.getLongitude());
			}

			holder.numberFieldLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutNrField);
			holder.nrfieldName = (TextView) convertView.findViewById(R.id.textViewNrFieldName);
			holder.nrEditText = (EditText) convertView.findViewById(R.id.editTextNrField);
			setFocusIfNeeded(position, holder.nrEditText);
			
			if (tempDataType.getFieldType() == DataType.TYPE_COUNT_NR) {
				// Shows the dialog's current position counted from one: position 0 gives "1". The
				// value is rewritten on every bind, and the field is made non-editable.
				tempDataType.setValue(""+(CustomTypeDialogFragment.position + 1));
				holder.nrEditText.setFocusable(false);
				holder.nrEditText.setClickable(false);
			}
			holder.nrfieldName.setText(tempDataType.getFieldName() + ":");
			holder.nrEditText.setText(tempDataType.getValue());
			holder.numberFieldLayout.setVisibility(LinearLayout.VISIBLE);
			holder.nrEditText.addTextChangedListener(new TextWatcher() {				
				public void onTextChanged(CharSequence s, int start,	int before, int count){}
				public void beforeTextChanged(CharSequence s, int start, int count, int after) {}					
				public void afterTextChanged(Editable s) {
					Log.i("LoMagScannerApp","CustomTypes - after text changed - nr edit wiew from cutom type adapter, after text change: "+s);
					lastClickedPosition = position;
					CustomTypeDialogFragment.currentDataTypes.get(position).setValue(s.toString());
				}
			});
		}
		// read-only date shown as text
		else if(tempDataType.getFieldType() == DataType.TYPE_ACTUAL_DATE) {
			// A stored value is kept as it is; only a null value is replaced by the creation date
			// in dd.MM.yyyy form. An empty string is therefore shown as empty.
			SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MM.yyyy");

			if (tempDataType.getValue() == null) {
				tempDataType.setValue(inputFormat.format(calendar.getTime()));
			}

			holder.textFieldLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutTextField);
			holder.textFieldName = (TextView) convertView.findViewById(R.id.textViewTextFieldName);
			holder.textEditText = (EditText) convertView.findViewById(R.id.editTextTextField);
			holder.textFieldName.setText(tempDataType.getFieldName() + ":");
			holder.textEditText.setText(tempDataType.getValue());
			holder.textFieldLayout.setVisibility(LinearLayout.VISIBLE);	
			// Not clickable or focusable, so this row has no watcher and its value only changes
			// through code.
			holder.textEditText.setClickable(false);
			holder.textEditText.setFocusable(false);
			holder.textEditText.setText(tempDataType.getValue());
		}
		// date picked with day, month and year spinners
		else if(tempDataType.getFieldType() == DataType.TYPE_DATE) {
			SimpleDateFormat inputFormat = new SimpleDateFormat("dd.MM.yyyy");

			// A null value gets the creation date in dd.MM.yyyy form, so the split below always
			// finds three parts for a default value.
			if (tempDataType.getValue() == null) {
				tempDataType.setValue(inputFormat.format(calendar.getTime()));
			}

			ArrayAdapter<String> daysAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
					days);
			ArrayAdapter<String> monthsAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
					months);
			ArrayAdapter<String> yearsAdapter = new ArrayAdapter<String>(mContext, android.R.layout.simple_spinner_item,
					years);
			holder.daySpinner = (Spinner) convertView.findViewById(R.id.spinnerDay);
			holder.monthSpinner = (Spinner) convertView.findViewById(R.id.spinnerMonth);
			holder.yearSpinner = (Spinner) convertView.findViewById(R.id.spinnerYear);
			holder.dateFieldLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLeyoutDateField);
			holder.dateFieldName = (TextView) convertView.findViewById(R.id.textViewDateFieldName);
			
			holder.dateFieldLayout.setVisibility(RelativeLayout.VISIBLE);
			holder.dateFieldName.setText(tempDataType.getFieldName() + ":");
			daysAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			monthsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			yearsAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			holder.daySpinner.setAdapter(daysAdapter);
			holder.monthSpinner.setAdapter(monthsAdapter);
			holder.yearSpinner.setAdapter(yearsAdapter);

			// Splits on literal dots and maps each part to a spinner index. For example, "05"
			// gives day index 4, "11" gives month index 10, and a year part of 1975 gives index
			// 25.
			if (tempDataType.getValue() != null && !tempDataType.getValue().equals("")) {
				String[] time = tempDataType.getValue().split("\\.");
				if (time[0] != null) {
					holder.daySpinner.setSelection(Integer.parseInt(time[0])-1);
				}
				if (time[1] != null) {
					holder.monthSpinner.setSelection(Integer.parseInt(time[1])-1);
				}
				if (time[2] != null) {
					holder.yearSpinner.setSelection(Integer.parseInt(time[2])-1950);
				}
			}

			// Spinner listeners write to tempDataType directly rather than to the dialog's list.
			// They write numbers without zero padding: day index 4 with month item "3" writes
			// "5.3." followed by the year.
			holder.daySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int positionDay, long id) {
					Log.i("LoMagScannerApp","CustomTypes - onItemSelected - day spinner: "+positionDay);
					lastClickedPosition = position;
					tempDataType.setValue(String.valueOf(positionDay+1) + "." +
							holder.monthSpinner.getSelectedItem()+ "."+
							Integer.parseInt(holder.yearSpinner.getSelectedItem().toString()));
				}					
				public void onNothingSelected(AdapterView<?> parent) {}
			});

			holder.monthSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int positionMonth, long id) {
					Log.i("LoMagScannerApp","CustomTypes - onItemSelected - month spinner: "+positionMonth);
					lastClickedPosition = position;
					tempDataType.setValue(holder.daySpinner.getSelectedItem()+"."+(positionMonth+1)+"."+
							Integer.parseInt(holder.yearSpinner.getSelectedItem().toString()));
				}					
				public void onNothingSelected(AdapterView<?> parent) {}
			});
			
			holder.yearSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
				public void onItemSelected(AdapterView<?> parent, View view, int positionYear, long id) {
					Log.i("LoMagScannerApp","CustomTypes - onItemSelected - year spinner: "+positionYear);
					lastClickedPosition = position;
					// The year is taken from the position as positionYear + 1950, so index 25
					// gives 1975, matching makeDateStringArrays.
					tempDataType.setValue(holder.daySpinner.getSelectedItem()+"."+ holder.monthSpinner.getSelectedItem() +"."+
							(positionYear+1950));
				}					
				public void onNothingSelected(AdapterView<?> parent) {}
			});
		}
		// read-only time shown as text
		else if(tempDataType.getFieldType() == DataType.TYPE_ACTUAL_TIME) {
			// Same read-only text layout as the date row, but the default is the creation time in
			// HH:mm form.
			SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm");
			if (tempDataType.getValue() == null) {
				tempDataType.setValue(inputFormat.format(calendar.getTime()));
			}
			
			holder.textFieldLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutTextField);
			holder.textFieldName = (TextView) convertView.findViewById(R.id.textViewTextFieldName);
			holder.textEditText = (EditText) convertView.findViewById(R.id.editTextTextField);
			holder.textFieldName.setText(tempDataType.getFieldName() + ":");
			holder.textEditText.setText(tempDataType.getValue());
			holder.textFieldLayout.setVisibility(LinearLayout.VISIBLE);
			holder.textEditText.setClickable(false);
			holder.textEditText.setFocusable(false);
			holder.textEditText.setText(tempDataType.getValue());
		}
		// time entered as hour and minute
		else if(tempDataType.getFieldType() == DataType.TYPE_TIME) {
			// A null value becomes the creation time, so a new time row starts filled in with
			// something like "14:30".
			String[] time;
			SimpleDateFormat inputFormat = new SimpleDateFormat("HH:mm");
			if (tempDataType.getValue() == null) {
				tempDataType.setValue(inputFormat.format(calendar.getTime()));
			}
			
			holder.timeFieldLayout = (RelativeLayout) convertView.findViewById(R.id.relativeLeyoutTimeField);
			holder.timeFieldName = (TextView) convertView.findViewById(R.id.textViewHourFieldName);
			holder.hourEditText = (EditText) convertView.findViewById(R.id.editTextHour);
			holder.minuteEditText = (EditText) convertView.findViewById(R.id.editTextMinute);
			// InputFilterMinMax receives the hour bounds 0 and 23 here and the minute bounds 0 and
			// 59 on the next line.
			holder.hourEditText.setFilters(new InputFilter[]{new InputFilterMinMax("0", "23")});
			holder.minuteEditText.setFilters(new InputFilter[]{new InputFilterMinMax("0", "59")});
			
			// Both watchers are attached before the setText calls below, so binding fires them.
			// Setting the hour to "14" first writes "14:" plus the still-empty minute box, and
			// setting the minute "30" then writes "14:30".
			holder.minuteEditText.addTextChangedListener(new TextWatcher() {				
				public void onTextChanged(CharSequence s, int start,	int before, int count){}
				public void beforeTextChanged(CharSequence s, int start,	int count, int after) {}					
				public void afterTextChanged(Editable s) {
					Log.i("LoMagScannerApp","CustomTypes - after text changed - minute edit wiew from cutom type adapter, after text change: "+s);
					lastClickedPosition = position;
					tempDataType.setValue((holder.hourEditText.getText().toString())+":" + s.toString());
				}
			});
			
			holder.hourEditText.addTextChangedListener(new TextWatcher() {
				
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {}
				
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {}
				
				public void afterTextChanged(Editable s) {
					Log.i("LoMagScannerApp","CustomTypes - after text changed - hour edit wiew from cutom type adapter, after text change: "+s);
					lastClickedPosition = position;
					// The minute comes from the other box at this moment: hour "9" with minute box
					// "05" writes "9:05".
					tempDataType.setValue(s.toString()+":" + holder.minuteEditText.getText());
				}
			});
			
			holder.timeFieldLayout.setVisibility(LinearLayout.VISIBLE);
			holder.timeFieldName.setText(tempDataType.getFieldName() + ":");
			// The stored value is read and split before the setText calls below overwrite it. It
			// must hold exactly one colon, hour first; an empty minute ("14:") stays an empty part.
			if (tempDataType.getValue() != null && !tempDataType.getValue().equals("")) {
				time = tempDataType.getValue().split(":", -1);
				holder.hourEditText.setText(time[0]);
				holder.minuteEditText.setText(time[1]);
			}
		}
		// barcode field
		else if(tempDataType.getFieldType() == DataType.TYPE_CODE) {
			holder.codeFieldLayout = (RelativeLayout) convertView.findViewById(R.id.RelativeLayoutCodeField);
			holder.codefieldName = (TextView) convertView.findViewById(R.id.textViewCodeFieldName);
			holder.codeEditText = (EditText) convertView.findViewById(R.id.editTextCodeField);
			holder.codeScanButton = (ImageView) convertView.findViewById(R.id.imageViewCodeFieldScan);
	
			holder.codeFieldLayout.setVisibility(RelativeLayout.VISIBLE);
			// Tapping the scan icon starts a scan from this row; in auto mode the scan also covers
			// the code rows that follow.
			holder.codeScanButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					Log.i("LoMagScannerApp","CustomTypes - onClick - scan Code manually ");
					lastClickedPosition = position;
					scanCustomType(position);
				}
			});

			holder.codefieldName.setText(tempDataType.getFieldName() + ":");
			// The value is set before the watcher is attached, so the initial fill is not echoed
			// back into the dialog's list.
			holder.codeEditText.setText(tempDataType.getValue());
			
			holder.codeEditText.addTextChangedListener(new TextWatcher() {				
				public void onTextChanged(CharSequence s, int start,	int before, int count){}

				public void beforeTextChanged(CharSequence s, int start,	int count, int after) {}					
				public void afterTextChanged(Editable s) {
					Log.i("LoMagScannerApp","CustomTypes - after text changed - code edit wiew from cutom type adapter, after text change: "+s);
					lastClickedPosition = position;
					CustomTypeDialogFragment.currentDataTypes.get(position).setValue(s.toString());
				}
			});
		}
		// boolean field
		else if(tempDataType.getFieldType() == DataType.TYPE_BOOLEAN) {
			holder.booleanField = (CheckBox) convertView.findViewById(R.id.checkBoxBooleanField);
			holder.booleanField.setVisibility(CheckBox.VISIBLE);
			holder.booleanField.setText(tempDataType.getFieldName() + ":");
			// Boolean.parseBoolean yields true only for "true" in any letter case; null or any
			// other text leaves the box unchecked.
			holder.booleanField.setChecked(Boolean.parseBoolean(tempDataType.getValue()));
			// Attached after setChecked, so the initial state is not written back. A later toggle
			// stores "true" or "false" in the dialog's list.
			holder.booleanField.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					Log.i("LoMagScannerApp","CustomTypes - on checked changed - checkbox wiew from cutom type adapter, after text change: "+isChecked);
					lastClickedPosition = position;
					CustomTypeDialogFragment.currentDataTypes.get(position).setValue(String.valueOf(isChecked));
				}
			});
		}
		// photo field
		else if (tempDataType.getFieldType() == DataType.TYPE_PHOTO) {
			holder.pictureLayout = (LinearLayout) convertView.findViewById(R.id.linearLayoutPhotoField);
			holder.pictureName = (TextView) convertView.findViewById(R.id.textViewPhotoFieldName);
			holder.pictureThumbneil = (ImageView) convertView.findViewById(R.id.imageViewPhotothumbnail);
			holder.takeAPictureButton = (Button) convertView.findViewById(R.id.buttonTakeAPicture);
			
			holder.pictureLayout.setVisibility(LinearLayout.VISIBLE);
			holder.pictureName.setText(tempDataType.getFieldName() + ":");
			// Grows both static arrays to the current item count when this photo row lies past
			// their end. For example, arrays of length 3 and a photo at position 4 in a list of 5
			// become length 5.
			if (photos != null && position >= photos.length) {
				photos = Arrays.copyOf(photos, mTypesArray.size());
				photoPaths = Arrays.copyOf(photoPaths, mTypesArray.size());
			}
			holder.takeAPictureButton.setOnClickListener(new View.OnClickListener() {				
				public void onClick(View v) {
					Log.i("LoMagScannerApp","CustomTypes - onclicked - make Photo: ");
					// The row is saved in a static field before the camera opens, so setPhoto
					// knows where to put the result when it comes back.
					requestedImage = position;
					dispatchTakePictureIntent(position);
				}
			});
			
			// A photo path already in the item fills an empty slot in photos, so a rebuilt adapter
			// can show earlier photos again.
			if (tempDataType.getValue() != null && !tempDataType.getValue().equals("")) {
				if (photos != null && (photos[position] == null || photos[position].equals("")) && tempDataType.getValue() != null) {
					photos[position] = tempDataType.getValue();
				}				
			}
			// Path "/a/b/pic.jpg" is wrapped in a file URI and decoded as a thumbnail. If the
			// decode throws IOException, the image view is still made visible but left without a
			// bitmap.
			if (photos != null && photos[position] != null) {
				Bitmap bitmap= null;
				try {
					bitmap = getCorrectlyOrientedImage(mContext,  Uri.fromFile(new File(photos[position])));	
					holder.pictureThumbneil.setImageBitmap(bitmap);
				} catch (IOException e) {
					e.printStackTrace();
				}
				holder.pictureThumbneil.setVisibility(ImageView.VISIBLE);
				// The label switches from the field name to the file name only when a camera path
				// was recorded and the thumbnail decoded: "/a/b/pic.jpg" shows "pic.jpg".
				if (photoPaths[position] != null && bitmap != null) {
					final String[] pathArray = photoPaths[position].split("/");
					final String fileName = pathArray[pathArray.length -1];
					holder.pictureName.setText(fileName);
					holder.pictureName.setVisibility(TextView.VISIBLE);
				}
			}
		}
		convertView.setTag(holder);
		return convertView;
	}
	
	/**
	 * Uses the display density: 70 dp at density 2.0 becomes 140 px. The fraction is dropped by
	 * the int cast.
	 */
	static public int toPx(int dp, Context context) {
	    Resources r = context.getResources();
	    float px = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, r.getDisplayMetrics()); 
	    return (int)px;
	}
	  
	/**
	 * Reads the image twice, first for its size only, then to decode a reduced bitmap that fits
	 * the thumbnail bound. Throws IOException if the URI cannot be opened.
	 */
	public static Bitmap getCorrectlyOrientedImage(Context context, Uri photoUri) throws IOException {
	  
	   InputStream is = context.getContentResolver().openInputStream(photoUri);

	   BitmapFactory.Options dbo = new BitmapFactory.Options();
	   // This pass reads only the header into outWidth and outHeight without allocating pixels,
	   // and the stream is used up by it.
	   dbo.inJustDecodeBounds = true;
	   BitmapFactory.decodeStream(is, null, dbo);
	   is.close();

	   int rotatedWidth, rotatedHeight;
	   int orientation = 0;

	   if (orientation == 90 || orientation == 270) {
	       rotatedWidth = dbo.outHeight;
	       rotatedHeight = dbo.outWidth;
	   } else {
	       rotatedWidth = dbo.outWidth;
	       rotatedHeight = dbo.outHeight;
	   }

	   // The stream is opened a second time because the first one was consumed by the bounds pass.
	   Bitmap srcBitmap;
	   is = context.getContentResolver().openInputStream(photoUri);
	   int dim = toPx(MAX_IMAGE_DIMENSION, context);
	   // Scales by the larger ratio. A 4000x3000 image with dim 140 gives ratios 28.57 and 21.43,
	   // so inSampleSize is 28.
	   if (rotatedWidth > dim || rotatedHeight > dim) {
	       float widthRatio = ((float) rotatedWidth) / ((float) dim);
	       float heightRatio = ((float) rotatedHeight) / ((float) dim);

	       // Create the bitmap from file
	       BitmapFactory.Options options = new BitmapFactory.Options();
	       options.inSampleSize = (int) Math.max(widthRatio, heightRatio);
	       srcBitmap = BitmapFactory.decodeStream(is, null, options);
	   } else {
	       // An image already within the bound on both sides is decoded at full size.
	       srcBitmap = BitmapFactory.decodeStream(is);
	   }
	   is.close();

	   /*
	    * if the orientation is not 0 (or -1, which means we don't know), we
	    * have to do a rotation.
	    */
	   if (orientation > 0) {
	       Matrix matrix = new Matrix();
	       matrix.postRotate(orientation);

	       srcBitmap = Bitmap.createBitmap(srcBitmap, 0, 0, srcBitmap.getWidth(),
	               srcBitmap.getHeight(), matrix, true);
	   }

	   return srcBitmap;
	}

	/**
	 * Asks the content resolver for the ORIENTATION column of the URI.
	 */
	public static int getOrientation(Context context, Uri photoUri) {
		Cursor cursor = context.getContentResolver().query(photoUri,
				new String[] { MediaStore.Images.ImageColumns.ORIENTATION },
				null, null, null);

		// Any row count other than exactly one, including zero, gives -1.
		if (cursor.getCount() != 1) {
			cursor.close();
			return -1;
		}

		cursor.moveToFirst();
		int orientation = cursor.getInt(0);
		cursor.close();
		return orientation;
	}

	/**
	 * Stores the path in both the static array and the item, then redraws so the photo row loads
	 * the thumbnail.
	 */
	public void setPhoto(String photo) {
		photos[requestedImage] = photo;
		mTypesArray.get(requestedImage).setValue(photo);
		notifyDataSetChanged();
	}
	
	/**
	 * The path is stored in photoPaths and imagePath before the camera starts. The camera writes
	 * into that file through EXTRA_OUTPUT. mContext must be an Activity.
	 */
	private void dispatchTakePictureIntent(int position) {
	    // If no app can handle the capture intent, the method does nothing and shows no message.
	    Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
	    // Ensure that there's a camera activity to handle the intent
	    if (takePictureIntent.resolveActivity(mContext.getPackageManager()) != null) {
	        // Create the File where the photo should go
	        File photoFile = null;
	        try {
	            photoFile = createImageFile();
	            // The path is recorded per row before the camera runs; getView later shows its
	            // file name under the thumbnail.
	            photoPaths[position] = photoFile.getAbsolutePath();
	        } catch (IOException ex) {
	            // Error occurred while creating the File
	            Toast.makeText(mContext, R.string.file_error, Toast.LENGTH_LONG).show();
	        }
	        // Continue only if the File was successfully created
	        if (photoFile != null) {
	            takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT,
	                    Uri.fromFile(photoFile));
	            // Kept in a static field so the result handler can find the file after the
	            // activity returns.
	            imagePath = photoFile.getAbsolutePath();
	            ((Activity) mContext).startActivityForResult(takePictureIntent, REQUEST_IMAGE_CAPTURE);
	        }
	    }
	}
	
	/**
	 * Fills code rows after a scan. A pending auto-scan list fills consecutive rows from
	 * currentlyScannedNr; otherwise only that one row receives the barcode.
	 */
	public void addCustomItemCode(String barcode, int currentlyScannedNr) {
		Log.i("LoMagScannerApp","CustomTypesListAdapter - addCustomItemCode - barcode:" + barcode + " currentlyscannedNr" +currentlyScannedNr);
		if (customAutoScannedElements != null) {
			Log.i("LoMagScannerApp","CustomTypesListAdapter - addCustomItemCode - codes scaned:" + customAutoScannedElements);
			int size = customAutoScannedElements.size();
			// Codes go to rows currentlyScannedNr + i. With start row 2 and three codes, rows 2, 3
			// and 4 are filled and focus is requested for row 5.
			for (int i =0;i< size;i++) {				
				((DataType)getItem(currentlyScannedNr+i)).setValue(customAutoScannedElements.get(i));
			}
			requestFocus(currentlyScannedNr+size);			
			// Cleared so the next call falls back to single-barcode mode unless a new auto scan
			// begins.
			customAutoScannedElements = null;
		}
		else {
			Log.i("LoMagScannerApp","CustomTypesListAdapter - addCustomItemCode - setting one barcode");
			((DataType)getItem(currentlyScannedNr)).setValue(barcode);
		}
		notifyDataSetChanged();
	}
	
	/**
	 * The mode comes from DefaultDataMemory. In auto mode the listener gets the names of the run
	 * of code rows; in manual mode it gets null.
	 */
	public void scanCustomType(int position) {
		Log.i("LoMagScannerApp","CustomTypesListAdapter - scanCustomType");
		boolean isAuto = new DefaultDataMemory(mContext).isAutoScanInCustomMode(true);
		ArrayList<String> scannedFieldsNames = null;
		if (isAuto) {
			scannedFieldsNames = new ArrayList<String>();
			// Stops at the first non-code row or at the end of the list. Code, code, text from
			// position 0 yields two names.
			int tempPosition = position;
			// collect the consecutive barcode fields starting at this position
			while (tempPosition < mTypesArray.size() && mTypesArray.get(tempPosition).getFieldType() == DataType.TYPE_CODE) {
				scannedFieldsNames.add(mTypesArray.get(tempPosition).getFieldName());
				tempPosition++;
			}
			Log.i("LoMagScannerApp","CustomTypesListAdapter - scanCustomType - customScannedElements reset");
			customAutoScannedElements = new ArrayList<String>();
		}
		else customAutoScannedElements = null;
		
		// Records the starting row in the dialog fragment before handing off. mContext must
		// implement CustomScanListener, or the cast below throws ClassCastException.
		CustomTypeDialogFragment.currentlyScanned = position;
		((CustomScanListener)mContext).scanCodeforCustomType(scannedFieldsNames);
	}

	/**
	 * Implemented by the hosting context to start a scan; a null list means a single manual scan.
	 */
	public static interface CustomScanListener {
		public abstract void scanCodeforCustomType(ArrayList<String> scannedFieldsNames);
	}
	
	  /**
	   * Creates an empty .jpg in the public Pictures directory, named by a yyyyMMdd_HHmmss prefix.
	   */
	  private File createImageFile() throws IOException {
	        // Create an image file name
	        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
	        File storageDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
	        // File.createTempFile adds random characters after the prefix, so two photos taken in
	        // the same second still get distinct files.
	        File image = File.createTempFile(
	            timeStamp,      /* prefix */
	            ".jpg",         /* suffix */
	            storageDir      /* directory */
	        );

	        return image;
	    }
	  
	  /**
	   * Only sets the pending row and redraws; the focus itself is taken in getView through
	   * setFocusIfNeeded.
	   */
	  private void requestFocus(int position) {
		  Log.i("LoMagScannerApp","CustomTypesListAdapter - requestFocus - focus will be requested for nr: "+position);
		  itemWithFocus  = position;
		  notifyDataSetChanged();
	  }
	  
	  private void makeClick(View aView) {
		  Log.i("LoMagScannerApp","CustomTypesListAdapter - makeClick");
		  int[] location = new int[2];
		  aView.getLocationOnScreen(location);
		  Log.i("LoMagScannerApp","CustomTypesListAdapter - makeClick - position: "+Arrays.toString(location));
		  long downTime = SystemClock.uptimeMillis();
			long eventTime = SystemClock.uptimeMillis() + 100;
			float x = (float) location[0] + 30;
			float y = (float) location[1] + 30;
			int metaState = 0;
			MotionEvent motionEvent = MotionEvent.obtain(
			    downTime, 
			    eventTime, 
			    MotionEvent.ACTION_UP, 
			    x, 
			    y, 
			    metaState
			);
			aView.dispatchTouchEvent(motionEvent);
	  }
	  
	/**
	 * One-shot: the request is cleared after use, so later rebinds of the same row do not grab
	 * focus again.
	 */
	private void setFocusIfNeeded(int position, View aView) {
		// Only the text and number rows call this method, so a request for any other kind of row
		// stays pending until such a row is bound at that position.
		if (position == itemWithFocus) {
			aView.requestFocus();
			InputMethodManager lManager = (InputMethodManager)mContext.getSystemService(Context.INPUT_METHOD_SERVICE);
			lManager.showSoftInput(aView, InputMethodManager.SHOW_FORCED);
			Log.i("LoMagScannerApp","CustomTypesListAdapter - setFocusIfNeeded - requesting focus for nr: "+position);
			itemWithFocus = -1;
		}
	}
	
}
