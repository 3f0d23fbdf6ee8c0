/*
 * Dialog that asks for a name for a new scanning file, filled in with a timestamped default. It
 * rejects empty names and names with reserved characters, then inserts a FileItem into
 * ScanningHistoryDatabase. It passes the new row id and the name to the host's
 * StartNewFileListener, which onAttach requires the host to implement.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.FileItem;

import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class NewFileDialogFragment extends DialogFragment implements
		View.OnClickListener {

	/**
	 * A name containing any of these characters is refused, and the whole set is added to the
	 * error text so the user can see it.
	 */
	private static final String ReservedChars = "|\\?*<\":>+[]/'";

	public interface StartNewFileListener {
		public void onNewFileDialogPositiveClick(long new_file_id,
				String file_name);
	}

	private Button buttonAddFile;
	private Button buttonCancel;
	private EditText editTextFileName;

	private StartNewFileListener mListener;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (StartNewFileListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement StatrtNewFileListener");
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

		LayoutInflater inflater = getActivity().getLayoutInflater();
		View view = inflater.inflate(R.layout.new_file_dialog_fragment, null);

		editTextFileName = (EditText) view.findViewById(R.id.editTextNewFile);
		buttonAddFile = (Button) view.findViewById(R.id.buttonNewFileDialogAdd);
		buttonCancel = (Button) view.findViewById(R.id.buttonNewFileCancel);

		buttonAddFile.setOnClickListener(this);
		buttonCancel.setOnClickListener(this);

		Date d = new Date();
		// Locale.US keeps the digits ASCII on any device. The pattern uses only '-' and '_' as
		// separators, so the default name passes containsIllegals.
		Format formatter = new SimpleDateFormat("dd-MM-yyyy_HH-mm-ss",
				Locale.US);
		String s = formatter.format(d);
		editTextFileName.setText(String.format("LoMag_%s", s));

		AlertDialog dialog = builder.create();
		// The view is set on the built dialog with zero spacing rather than through the builder.
		dialog.setView(view, 0, 0, 0, 0);
		// Applied to the dialog's window so the soft keyboard stays hidden when the dialog
		// opens.
		dialog.getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);

		return dialog;
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonNewFileDialogAdd) {
			String fileName = editTextFileName.getText().toString();
			// Both checks put an error on the field and keep the dialog open.
			if (fileName.length() == 0) {
				editTextFileName.setError(getActivity().getResources()
						.getString(R.string.file_name_empty));
			} else if (containsIllegals(fileName)) {
				editTextFileName.setError(getActivity().getResources()
						.getString(R.string.file_name_illegal_chars)
						+ ReservedChars);
			} else {
				ScanningHistoryDatabase dataBase = new ScanningHistoryDatabase(
						getActivity());
				// The FileItem takes the current time as its date, and insertFile's return value
				// is passed on as the new file id.
				long file_id = dataBase.insertFile(new FileItem(
						editTextFileName.getText().toString(), new Date()));
				dataBase.close();
				// The dialog closes before the host is notified, and the name is read from the
				// field again for the callback.
				this.dismiss();
				mListener.onNewFileDialogPositiveClick(file_id,
						editTextFileName.getText().toString());
			}
		} else if (v.getId() == R.id.buttonNewFileCancel) {
			this.dismiss();
		}
	}

	/**
	 * Returns true at the first reserved character found in the name, and false after checking all
	 * of them.
	 */
	private boolean containsIllegals(String toExamine) {
		for (int i = 0; i < ReservedChars.length(); i++) {
			if (toExamine.indexOf(ReservedChars.charAt(i)) != -1) {
				return true;
			}
		}
		return false;
	}
}
