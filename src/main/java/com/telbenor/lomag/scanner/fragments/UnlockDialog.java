/*
 * Licence stand-in. The check of an unlock code is not part of this code, so this dialog refuses
 * every code it is given: it never unlocks the full version, and nothing else may.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;

import com.telbenor.lomag.scanner.R;

/**
 * Asks for the code that unlocks the full version.
 */
public class UnlockDialog extends DialogFragment implements View.OnClickListener {
	private EditText editTextCode;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		View view = getActivity().getLayoutInflater().inflate(R.layout.unlock_dialog, null);
		editTextCode = (EditText) view.findViewById(R.id.editTextUnlockCode);
		view.findViewById(R.id.buttonUnlock).setOnClickListener(this);
		view.findViewById(R.id.buttonUnlockCancel).setOnClickListener(this);
		return new AlertDialog.Builder(getActivity()).setView(view).create();
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buttonUnlock) {
			editTextCode.setError(getString(R.string.unlock_code_wrong));
		} else {
			dismiss();
		}
	}
}
