/*
 * Builds a yes/no dialog that covers three cases chosen by its arguments: deleting a scan file,
 * deleting one code, or resetting a file's types after a wrong scanning mode. onCreateDialog reads
 * file_id, pos and the two flag tags, inflates the layout and relabels it for the flag cases.
 * onClick then makes the database change for that case and reports it to the host activity through
 * OnFileRemoved, which onAttach requires the activity to implement.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;

public class ConfirmationDialog extends DialogFragment implements View.OnClickListener{
	private Button buttonNo, buttonYes;
	private long fileId;
	private int position;
	public static final String WRONG_SETTINGS_TAG="wrong_settings";
	public static final String CODE_REMOVED_TAG="code_removed";
	private boolean wrongSettings=false, onCodeRemove=false;
	//listener to call Activity
	private OnFileRemoved mListener;
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// This makes sure that the container activity has implemented
		// the callback interface. If not, it throws an exception
		try {
			mListener = (OnFileRemoved) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnFileRemoved");
		}
	}
	
	
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// getLong without a default gives 0 when file_id is missing; pos and both flags fall back
		// to 0 and false.
		fileId=getArguments().getLong("file_id");
		position=getArguments().getInt("pos", 0);
		wrongSettings=getArguments().getBoolean(WRONG_SETTINGS_TAG, false);
		onCodeRemove=getArguments().getBoolean(CODE_REMOVED_TAG, false);
		View view = inflater.inflate(R.layout.confirmation_dialog, null);
		buttonNo=(Button) view.findViewById(R.id.buttonDontDelete);
		buttonYes=(Button) view.findViewById(R.id.buttonDelete);
		buttonNo.setOnClickListener(this);
		buttonYes.setOnClickListener(this);
		if(wrongSettings){
			TextView confirmationText=(TextView)view.findViewById(R.id.textViewConfirmationText);
			confirmationText.setText(getString(R.string.wrong_scanning_mode));
			buttonYes.setText(getString(R.string.change_settings));
		}
		if(onCodeRemove){
			TextView confirmationText=(TextView)view.findViewById(R.id.textViewConfirmationText);
			confirmationText.setText(getString(R.string.code_item_remove));
		}
		builder.setView(view);
		// Create the AlertDialog object and return it
		return builder.create();
	}
	
	@Override
	public void onClick(View v) {
		if(v.getId()==R.id.buttonDelete){
			if(wrongSettings){
				ScanningHistoryDatabase base=new ScanningHistoryDatabase(getActivity());
				// Types are reset before dismiss and the callback, so the host sees the updated
				// file when it is told the settings changed.
				base.setTypesForFile(fileId, getActivity());
				base.close();
				this.dismiss();
				mListener.onSettingChange(true, fileId);
			}else if(onCodeRemove){
				// Here the host is told first and the row is deleted afterwards; in this case
				// fileId is the id passed to deleteCode.
				mListener.onCodeRemoved(position);
				ScanningHistoryDatabase base=new ScanningHistoryDatabase(getActivity());
				base.deleteCode(fileId);
				base.close();
				this.dismiss();
			}
			else{
				// In the default case the file row is deleted, then the host receives the position
				// of the removed entry.
				ScanningHistoryDatabase base=new ScanningHistoryDatabase(getActivity());
				base.deleteFile(fileId);
				base.close();
				this.dismiss();
				mListener.onFileRemoved(position);
			}
		}
		else if(v.getId()==R.id.buttonDontDelete){
			this.dismiss();
			// Only the wrong-settings case reports a refusal; declining a delete tells the host
			// nothing.
			if(wrongSettings)
				mListener.onSettingChange(false, fileId);
		}
	}
	/**
	 * Callbacks the host activity must implement; onAttach throws ClassCastException otherwise.
	 */
	public interface OnFileRemoved{
		public void onFileRemoved(int position);
		public void onSettingChange(boolean positive, long fileId);
		public void onCodeRemoved(int position);
	}

}
