/*
 * Shows the user-defined fields (DataType entries) for one scanned item in a list backed by
 * CustomTypesListAdapter, and stores the filled-in values through ScanningHistoryDatabase under
 * the file id in currentFileId. The field list is read from the database once and kept in the
 * static currentDataTypes, so the list handed to the adapter is the same object that saveItemInDb
 * and editItemInDb later write. The host activity must implement CustomDialogListener. It is told
 * when the fragment starts and when a button or a confirmed back press finishes the entry. Scanned
 * barcodes and photo paths come back in through setBarcode and setPhoto, which need the adapter
 * that onCreateView builds only for a non-empty field list.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.adapters.CustomTypesListAdapter;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.DataType;

import java.util.ArrayList;

public class CustomTypeDialogFragment extends Fragment implements View.OnClickListener, DialogInterface.OnKeyListener {

    private CustomDialogListener mListener;
    private TextView textViewCofigureCustom;
    private ListView listViewFields;
    private Button positive, negative;
    private boolean canBeCanceled, isEdit;

    /**
     * Shared by all instances and not assigned in this class, so it must hold the target file id
     * before either button is pressed.
     */
    public static long currentFileId;
    /**
     * Once non-null, onCreateView reuses this list instead of reading the database again, and both
     * save methods write it as it stands.
     */
    public static ArrayList<DataType> currentDataTypes;


    private CustomTypesListAdapter adapter;

    /**
     * Set in onStart to the most recently started instance.
     */
    public static CustomTypeDialogFragment customTypeDialogFragment;

    /**
     * Passed to the adapter as the second argument of addCustomItemCode whenever setBarcode
     * delivers a code.
     */
    public static int currentlyScanned;
    public static int position;

    public interface CustomDialogListener {
        public void onCustomDialogPositiveClick(double nettoVal,
                                                Fragment fragment);

        public void onCustomDialogNegativeClick(double nettoVal,
                                                Fragment fragment);

        public void onCustomDialogCreated(CustomTypeDialogFragment customTypeDialogFragment);

        public void onCustomBackButtonClick();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            // A host that does not implement the listener fails here with a message naming the
            // activity, not later at the first callback.
            mListener = (CustomDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement CustomDialogListener");
        }

    }

    /**
     * With no arguments, isEdit keeps whatever setEdit stored; with arguments, a missing "edit"
     * key yields false.
     */
    private void readArguments() {
        Bundle args = getArguments();
        if (args != null) {
            isEdit = args.getBoolean("edit", false);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.custom_type_dialog, null);



        textViewCofigureCustom = (TextView) view.findViewById(R.id.textViewConfigureType);
        listViewFields = (ListView) view.findViewById(R.id.listViewFields);

        positive = (Button) view.findViewById(R.id.buttonCountPositive);
        negative = (Button) view.findViewById(R.id.buttonCountNegative);

        readArguments();

        // Resetting here means every new view starts with a back press that only warns.
        canBeCanceled = false;

        positive.setOnClickListener(this);
        negative.setOnClickListener(this);

        // In edit mode only the negative button remains, and it updates the existing row instead
        // of inserting a new one.
        if (isEdit) {
            positive.setVisibility(View.GONE);
        }
        // The click position is reset only for a fresh view; on recreation it is kept, which stops
        // the auto-scan below from firing again.
        if (savedInstanceState == null) {
            Log.i("LoMagScannerApp", "CustomTypeDialogFragment - onCreateView - savedInstanceState is null - this should be made only when new  view is mede and not on resume");
            CustomTypesListAdapter.lastClickedPosition = -1;
        }

        ArrayList<DataType> dataTypes;
        if (currentDataTypes != null) {
            dataTypes = currentDataTypes;
        } else {
            ScanningHistoryDatabase db = new ScanningHistoryDatabase(getActivity());
            dataTypes = db.readDataTypes();
            db.close();
            currentDataTypes = dataTypes;
        }


        // With no configured fields only the hint text shows, no adapter is created, and
        // setBarcode and setPhoto have nothing to deliver to.
        if (dataTypes.isEmpty()) {
            textViewCofigureCustom.setVisibility(View.VISIBLE);
            positive.setVisibility(View.GONE);
            negative.setVisibility(View.GONE);
            listViewFields.setVisibility(View.GONE);

        } else {
            textViewCofigureCustom.setVisibility(View.GONE);
            listViewFields.setVisibility(View.VISIBLE);

            DefaultDataMemory ddm = new DefaultDataMemory(getActivity());
            // auto scan the first field only on a fresh, non-edit entry whose first field is a barcode field
            boolean shouldAutoScan = (dataTypes.get(0).getFieldType() == DataType.TYPE_CODE && ddm.isAutoScanInCustomMode(true) && CustomTypesListAdapter.customAutoScannedElements == null && CustomTypesListAdapter.lastClickedPosition == -1 && !isEdit);

            Log.i("LoMagScannerApp", "CustomTypeDialog - onCreateView - should auto scan:" + shouldAutoScan + " first field type: " + dataTypes.get(0).getFieldType() + " first field value:" + dataTypes.get(0).getValue() + " custom types value: " + CustomTypesListAdapter.customAutoScannedElements + " lastClickedPos:" + CustomTypesListAdapter.lastClickedPosition);

            adapter = new CustomTypesListAdapter(getActivity(), dataTypes);
            listViewFields.setAdapter(adapter);

            // Example: the first field is TYPE_CODE, auto-scan is on, no element was auto-scanned,
            // the position is -1 and this is not an edit, so position 0 is marked and its scan
            // starts; a later onCreateView sees 0 and skips it.
            if (shouldAutoScan) {
                Log.i("LoMagScannerApp", "CustomTypeDialog - onCreateView - scanning first autoscan type");
                CustomTypesListAdapter.lastClickedPosition = 0;
                adapter.scanCustomType(0);
            }

        }

        return view;
    }

    public void setBarcode(String barcode) {
        adapter.addCustomItemCode(barcode, currentlyScanned);

    }

    /**
     * The listener and the static reference are updated before super.onStart, so both point at
     * this instance by the time it is visible.
     */
    @Override
    public void onStart() {
        mListener.onCustomDialogCreated(this);
        customTypeDialogFragment = this;

        super.onStart();
    }


    @Override
    public void onResume() {
        ((ActionBarActivity) getActivity()).getSupportActionBar().show();
        ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.add_file);
        ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        super.onResume();
    }

    /**
     * Inserts a new row, even if the same list was saved before.
     */
    public void saveItemInDb() {
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(getActivity());
        db.insertCode(currentFileId, currentDataTypes);
        db.close();
    }

    public void editItemInDb() {
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(getActivity());
        db.editCode(currentFileId, currentDataTypes);
        db.close();
    }


    /**
     * The positive button always inserts; the negative button inserts or edits depending on
     * isEdit. Both report 0 as the value to the listener.
     */
    @Override
    public void onClick(View view) {

        switch (view.getId()) {
            case R.id.buttonCountPositive:
                saveItemInDb();
                mListener.onCustomDialogPositiveClick(0, this);
                break;


            case R.id.buttonCountNegative:
                if (isEdit) {
                    editItemInDb();
                } else {
                    saveItemInDb();
                }
                mListener.onCustomDialogNegativeClick(0, this);
                break;
        }

    }

    /**
     * Only a back key release that was not cancelled is consumed; key-down events and other keys
     * return false and are left to the dialog. Example: the first release shows the toast and sets
     * the flag, and the second dismisses the dialog and notifies the host.
     */
    @Override
    public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {

        boolean handled = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {

                // the first back press only warns, the second one closes
                if (canBeCanceled) {
                    dialog.dismiss();
                    mListener.onCustomBackButtonClick();
                } else {
                    Toast.makeText(getActivity(), R.string.back_confirmation, Toast.LENGTH_LONG).show();
                    canBeCanceled = true;
                }

                handled = true;
            }
        }
        return handled;
    }

    public void setPhoto(String photoPath) {
        adapter.setPhoto(photoPath);
    }

    public boolean isEdit() {
        return isEdit;
    }

    public void setEdit(boolean isEdit) {
        this.isEdit = isEdit;
    }

}
