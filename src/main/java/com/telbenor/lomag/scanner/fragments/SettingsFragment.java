/*
 * Provides a settings screen whose controls are all loaded from DefaultDataMemory in onCreateView
 * and written back as soon as the user changes them. The controls are the scan-type radio group,
 * the scan-gap field, the auto-scan checkbox and one checkbox per barcode format. Button presses
 * and the custom-type panel are not handled here; they are forwarded to the host activity through
 * OnSettingsConfirmedListener. MainActivity.full_version decides whether the custom type and its
 * options are shown or the unlock and buy panels are shown instead. The firstTime flag is true
 * from onCreateView until onStart, which keeps the radio selection made while building the view
 * from opening the custom-type configuration.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;

import com.telbenor.lomag.scanner.MainActivity;
import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;

public class SettingsFragment extends Fragment implements View.OnClickListener, TextWatcher, RadioGroup.OnCheckedChangeListener{
	private RadioGroup radioScanTypeChooser;
	private EditText editTextScanGap;
	private CheckBox checkBoxIsAustoScanInCustomMode;
	private ImageButton minusButton, plusButton;
	private Button unlockFull;
	private Button buyFull;
	/**
	 * Host activity cast in onAttach; every button action and onResume call through it, so the
	 * fragment must be attached before any of them run.
	 */
	private OnSettingsConfirmedListener mListener;
	private LinearLayout linearLayoutUnlockFull;
	private LinearLayout linearLayoutBuyFull;
	private RelativeLayout configureTypeLayout;
	private Button buttonConfirm;
	private View viewCustomCheckBox;
	/**
	 * True when the history database returned no data types when the view was built; it is not
	 * refreshed while the view lives.
	 */
	private boolean noCustomSettings;
	/**
	 * Must be implemented by the host activity; onAttach throws ClassCastException otherwise.
	 */
	public interface OnSettingsConfirmedListener{
		public void onSettingsConfirmed();
		public void onUnlockFullVersion();
		public void onBuyFullVersion();
		public void onCustomTypeChoosed();
		public void onSettingsOpened();
	}
	private CheckBox checkBoxQR;
	private CheckBox checkBoxDM;
	private CheckBox checkBoxUPCE;
	private CheckBox checkBoxUPCA;
	private CheckBox checkBoxEAN8;
	private CheckBox checkBoxEAN13;
	private CheckBox checkBoxPDF417;
	private CheckBox checkBoxITF;
	private CheckBox checkBoxCODE128;
	private CheckBox checkBoxCODE39;
	private CheckBox checkBoxCODE93;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
        try {
            // A host that does not implement the interface fails here with a clearer message
            // instead of at the first callback.
            mListener = (OnSettingsConfirmedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnSettingsConfirmListener");
        }
	}
	/**
	 * Set in onCreateView and cleared in onStart, so it covers only the programmatic radio check
	 * done while the view is built.
	 */
	private boolean firstTime;
	@Override
	public void onStart(){
		firstTime = false;
		super.onStart();
	}
	/**
	 * Binds the eleven format checkboxes, labels them from R.array.codes and syncs them with the
	 * stored format flags. The array must hold at least eleven entries.
	 */
	private void initCheckBoxes(View view, final DefaultDataMemory ddm){
		checkBoxQR = (CheckBox)view.findViewById(R.id.checkBoxQR);
		checkBoxDM = (CheckBox)view.findViewById(R.id.checkBoxDM);
		checkBoxUPCE = (CheckBox)view.findViewById(R.id.checkBoxUPCE);
		checkBoxUPCA = (CheckBox)view.findViewById(R.id.checkBoxUPCA);
		checkBoxEAN8 = (CheckBox)view.findViewById(R.id.checkBoxEAN8);
		checkBoxEAN13 = (CheckBox)view.findViewById(R.id.checkBoxEAN13);
		checkBoxCODE39 = (CheckBox)view.findViewById(R.id.checkBoxCODE39);
		checkBoxCODE128 = (CheckBox)view.findViewById(R.id.checkBoxCODE128);
		checkBoxITF = (CheckBox)view.findViewById(R.id.checkBoxIDF);
		checkBoxPDF417 = (CheckBox)view.findViewById(R.id.checkBoxPDF417);
		checkBoxCODE93 = (CheckBox)view.findViewById(R.id.checkBoxCODE93);
		// Labels follow the array order, not field order: index 6 labels CODE_128 and index 7
		// labels CODE_39.
		String [] codes = getActivity().getResources().getStringArray(R.array.codes);
		checkBoxQR.setText(codes[0]);
		checkBoxDM.setText(codes[1]);
		checkBoxUPCE.setText(codes[2]);
		checkBoxUPCA.setText(codes[3]);
		checkBoxEAN8.setText(codes[4]);
		checkBoxEAN13.setText(codes[5]);
		checkBoxCODE39.setText(codes[7]);
		checkBoxCODE128.setText(codes[6]);
		checkBoxITF.setText(codes[8]);
		checkBoxPDF417.setText(codes[9]);
		checkBoxCODE93.setText(codes[10]);
		// Checked states are set before any listener is attached, so loading the stored values
		// does not write them straight back.
		checkBoxQR.setChecked(ddm.isCode("QR_CODE"));
		checkBoxDM.setChecked(ddm.isCode("DATAMATRIX"));
		checkBoxUPCE.setChecked(ddm.isCode("UPC_E"));
		checkBoxUPCA.setChecked(ddm.isCode("UPC_A"));
		checkBoxEAN8.setChecked(ddm.isCode("EAN_8"));
		checkBoxEAN13.setChecked(ddm.isCode("EAN_13"));
		checkBoxCODE39.setChecked(ddm.isCode("CODE_39"));
		checkBoxCODE128.setChecked(ddm.isCode("CODE_128"));
		checkBoxITF.setChecked(ddm.isCode("ITF"));
		checkBoxPDF417.setChecked(ddm.isCode("PDF_417"));
		checkBoxCODE93.setChecked(ddm.isCode("CODE_93"));
		// Each listener below stores its own format key immediately; there is no separate save
		// step.
		checkBoxQR.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("QR_CODE", isChecked);
			}
		});
		checkBoxDM.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("DATAMATRIX", isChecked);
			}
		});
		checkBoxUPCE.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("UPC_E", isChecked);
			}
		});
		checkBoxUPCA.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("UPC_A", isChecked);
			}
		});
		checkBoxEAN8.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("EAN_8", isChecked);
			}
		});
		checkBoxEAN13.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("EAN_13", isChecked);
			}
		});
		checkBoxCODE128.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("CODE_128", isChecked);
			}
		});
		checkBoxCODE39.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("CODE_39", isChecked);
			}
		});
		checkBoxITF.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("ITF", isChecked);
			}
		});
		checkBoxPDF417.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("PDF_417", isChecked);
			}
		});
		checkBoxCODE93.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,	boolean isChecked) {
				ddm.setCode("CODE_93", isChecked);
			}
		});	
	}
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,Bundle savedInstanceState) {
		// Any view built earlier is replaced, so firstTime is raised again to suppress the
		// custom-type callback during setup.
		View view = inflater.inflate(R.layout.settings_fragment_view,container, false);
		firstTime = true;
		this.radioScanTypeChooser = (RadioGroup)view.findViewById(R.id.radioScanType);
		this.editTextScanGap = (EditText)view.findViewById(R.id.editTextSettingsScanGap);
		this.checkBoxIsAustoScanInCustomMode = (CheckBox)view.findViewById(R.id.checkBoxAutoScanCustomMode);
		this.plusButton = (ImageButton)view.findViewById(R.id.buttonSettingsScanGapPlus);
		this.minusButton = (ImageButton)view.findViewById(R.id.buttonSettingsScanGapMinus);
		this.unlockFull = (Button)view.findViewById(R.id.buttonUnlockFull);
		this.buyFull = (Button)view.findViewById(R.id.buttonBuyFull);
		this.linearLayoutUnlockFull = (LinearLayout)view.findViewById(R.id.linearLayoutBuyFullVersion);
		this.linearLayoutBuyFull = (LinearLayout)view.findViewById(R.id.linearLayoutBuyFullVersionFromPlay);
		this.viewCustomCheckBox = view.findViewById(R.id.viewCustomCheckBox);
		// The auto-scan option applies only to the custom type, so it and its view are hidden
		// together in the free version.
		if (!MainActivity.full_version){
			this.checkBoxIsAustoScanInCustomMode.setVisibility(View.GONE);
			this.viewCustomCheckBox.setVisibility(View.GONE);
		}
		this.configureTypeLayout =(RelativeLayout)view.findViewById(R.id.relativeLayoutConfigureCustomSettings);
		this.buttonConfirm = (Button)view.findViewById(R.id.buttonSettingsConfirm);
		final DefaultDataMemory ddm = new DefaultDataMemory(getActivity());
		this.buttonConfirm.setOnClickListener(this);
		// The checkbox gets its stored value before its listener is attached, so the initial sync
		// is not saved again.
		this.checkBoxIsAustoScanInCustomMode.setChecked(ddm.isAutoScanInCustomMode(true));
		this.checkBoxIsAustoScanInCustomMode.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton buttonView,boolean isChecked) {
				DefaultDataMemory ddm = new DefaultDataMemory(getActivity());
				ddm.setAutoScanInCustomMode(isChecked);
			}
		});
		// In the free version the custom radio and its configure panel are hidden. In the full
		// version the two upgrade panels are hidden instead.
		if (!MainActivity.full_version){
			view.findViewById(R.id.radioSettingsCustomType).setVisibility(View.GONE);
			configureTypeLayout.setVisibility(View.GONE);
			// custom scan type is only available in the full version
			if (ddm.getScanType() == 4) ddm.setScanType(0);
		}else{
			linearLayoutUnlockFull.setVisibility(View.GONE);
			linearLayoutBuyFull.setVisibility(View.GONE);
		}
		ScanningHistoryDatabase database = new ScanningHistoryDatabase(getActivity());
		// Only when no custom data types exist does choosing the custom radio open the
		// configuration automatically.
		noCustomSettings = database.readDataTypes().size()==0;
		// Registered before the switch below, so the check() there runs onCheckedChanged and
		// stores the same type again while firstTime is still true.
		this.radioScanTypeChooser.setOnCheckedChangeListener(this);
		this.radioScanTypeChooser.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		this.plusButton.setOnClickListener(this);
		this.minusButton.setOnClickListener(this);
		this.unlockFull.setOnClickListener(this);
		this.buyFull.setOnClickListener(this);
		// Added before the text is filled in at the end of this method, so that setText also
		// passes through afterTextChanged.
		this.editTextScanGap.addTextChangedListener(this);
		this.configureTypeLayout.setOnClickListener(new View.OnClickListener() {				
			@Override
			public void onClick(View v) {
				mListener.onCustomTypeChoosed();
			}
		});
		// Stored type 0 to 4 maps to one radio button. Only type 4 shows the configure panel. Any
		// other value leaves nothing checked and the panel in its layout default.
		switch (ddm.getScanType()) {
			case 0:
				this.radioScanTypeChooser.check(R.id.radioSettingsBarcodeType);
				this.configureTypeLayout.setVisibility(View.GONE);
				break;
			case 1:
				this.radioScanTypeChooser.check(R.id.radioSettingsCountType);
				this.configureTypeLayout.setVisibility(View.GONE);
				break;
			case 2:
				this.radioScanTypeChooser.check(R.id.radioSettingsPriceType);
				this.configureTypeLayout.setVisibility(View.GONE);
				break;
			case 3:
				this.radioScanTypeChooser.check(R.id.radioSettingsSerialType);
				this.configureTypeLayout.setVisibility(View.GONE);
				break;
			case 4:
				this.radioScanTypeChooser.check(R.id.radioSettingsCustomType);
				this.configureTypeLayout.setVisibility(View.VISIBLE);
				break;
			default:
				break;
		}
		initCheckBoxes(view, ddm);
		// The gap is stored in milliseconds and shown in seconds, so a stored 2500 is shown as
		// "2.5".
		editTextScanGap.setText(String.valueOf(ddm.getScanGap()/1000.0));
		return view;
	}
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		DefaultDataMemory ddm = new DefaultDataMemory(getActivity());
		// An id matching no branch, such as -1 when the group is cleared, stores type 0.
		int  type = 0;
		if (checkedId == R.id.radioSettingsCustomType){
				configureTypeLayout.setVisibility(View.VISIBLE);
				type = 4;
				// During view creation firstTime is true, so restoring a saved custom type does
				// not reopen the configuration screen. A later user choice with no custom types
				// does.
				if (!firstTime&&noCustomSettings)
					mListener.onCustomTypeChoosed();
		}else{
			if (checkedId == R.id.radioSettingsBarcodeType){
				configureTypeLayout.setVisibility(View.GONE);
				type = 0;
			}else if (checkedId == R.id.radioSettingsCountType){
				configureTypeLayout.setVisibility(View.GONE);
				type = 1;
			}else if (checkedId == R.id.radioSettingsPriceType){
				configureTypeLayout.setVisibility(View.GONE);
				type = 2;
			}else if (checkedId == R.id.radioSettingsSerialType){
				type = 3;
				configureTypeLayout.setVisibility(View.GONE);
			}
		}
		ddm.setScanType(type);
	}
	@Override
	public void afterTextChanged(Editable s) {
		try{
			double value = Double.parseDouble(editTextScanGap.getText().toString());
			DefaultDataMemory ddm = new DefaultDataMemory(getActivity());
			ddm.setScanGap((long)(1000*value));
		}catch(Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void beforeTextChanged(CharSequence s, int start, int count,	int after) {
	}
	@Override
	public void onTextChanged(CharSequence s, int start, int before, int count) {
	}
	/**
	 * Handles the plus and minus gap buttons locally and forwards confirm, unlock and buy to the
	 * listener. Any exception, such as unparsable gap text, is printed and the click does nothing.
	 */
	@Override
	public void onClick(View v) {
		try{
			switch (v.getId()) {
			case R.id.buttonSettingsScanGapPlus: {
				double value = Double.parseDouble(editTextScanGap.getText().toString());
				// The new text goes through afterTextChanged, which stores it. For example, 2.5
				// becomes "3.5" and 3500 ms is saved.
				editTextScanGap.setText(String.valueOf(value+1));
				break;
			}
			case R.id.buttonSettingsScanGapMinus: {
				double value = Double.parseDouble(editTextScanGap.getText().toString());
				// The value is lowered only when it is above 1, so the button never takes a
				// positive gap to zero or below: 1.5 becomes 0.5, while 1 and 0.5 stay unchanged.
				if (value>1)
					editTextScanGap.setText(String.valueOf(value-1));
				break;
			}
			case R.id.buttonSettingsConfirm:
				mListener.onSettingsConfirmed();
				break;
			case R.id.buttonUnlockFull:
				mListener.onUnlockFullVersion();
				break;
			case R.id.buttonBuyFull:
				mListener.onBuyFullVersion();
				break;
			default:
				break;
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@Override
	public void onResume() {
		// Tells the host the settings screen is shown, then sets up its action bar. The host must
		// also be an ActionBarActivity or the casts below throw.
		mListener.onSettingsOpened();
		((ActionBarActivity)getActivity()).getSupportActionBar().show();
		((ActionBarActivity)getActivity()).getSupportActionBar().setTitle(R.string.settings);
		((ActionBarActivity)getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		super.onResume();
	}
}
