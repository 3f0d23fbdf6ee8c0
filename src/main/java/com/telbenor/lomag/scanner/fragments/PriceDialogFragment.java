package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.utils.Validate;

/**
 * Dialog that asks for a count and a price for the barcode passed in the "barcode" argument. Both
 * buttons require both fields to have text before they notify the host.
 */
public class PriceDialogFragment extends DialogFragment implements
		View.OnClickListener, DialogInterface.OnKeyListener {
	/**
	 * The host activity must implement this, or onAttach throws. Count and price arrive as parsed,
	 * and are 0 when the text is not a valid number.
	 */
	public interface PriceDialogListener {
		void onPriceDialogPositiveClick(double count, double price);

		void onPriceDialogNegativeClick(double count, double price);

		void onPriceBackButtonClicked();
	}

	// Use this instance of the interface to deliver action events
	private PriceDialogListener mListener;

	// Override the Fragment.onAttach() method to instantiate the
	// PriceDialogListener
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Verify that the host activity implements the callback interface
		try {
			// Instantiate the PriceDialogListener so we can send events to
			// the host
			mListener = (PriceDialogListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement NoticeDialogListener");
		}
	}

	private EditText editTextCount, editTextPrice;
	private TextView textViewBarcode;
	private Button negative, positive;

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Use the Builder class for convenient dialog construction
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
		// Get the layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		// Pass null as the parent view because its going in the dialog layout
		// get barcode from arguments
		String barcode = getArguments().getString("barcode");
		View view = inflater.inflate(R.layout.price_dialog, null);
		textViewBarcode = (TextView) view
				.findViewById(R.id.textViewPriceDialogBarcode);
		editTextCount = (EditText) view
				.findViewById(R.id.editTextPriceDialogCount);
		editTextPrice = (EditText) view
				.findViewById(R.id.editTextPriceDialogPrice);
		textViewBarcode.setText(barcode);
		positive = (Button) view.findViewById(R.id.buttonPricePositive);
		negative = (Button) view.findViewById(R.id.buttonPriceNegative);
		positive.setOnClickListener(this);
		negative.setOnClickListener(this);
		// Reset on every dialog creation, so the first back press only shows a warning and a
		// second one closes the dialog.
		canBeCanceled = false;
		editTextCount.requestFocus();
		// The keyboard request is posted with a 20 ms delay so that it runs after the dialog has
		// been built and focus has moved to the count field.
		editTextCount.postDelayed(new Runnable() {
			@Override
			public void run() {
				InputMethodManager keyboard = (InputMethodManager) getActivity()
						.getSystemService(Context.INPUT_METHOD_SERVICE);
				keyboard.showSoftInput(editTextCount, 0);
			}
		}, 20);
		AlertDialog dialog = builder.setView(
		// Inflate and set the layout for the dialog
				view)
				.create();
		dialog.setOnKeyListener(this);
		return dialog;
	}

	@Override
	public void onClick(View v) {
		// Both fields must hold text that parses as a number; otherwise their error is shown.
		boolean priceValidate = Validate.hasText(editTextPrice), countValidate = Validate
				.hasText(editTextCount);
		double count = 0, price = 0;
		try {
			count = Double.parseDouble(editTextCount.getText().toString());
		} catch (NumberFormatException e) {
			countValidate = false;
		}
		try {
			price = Double.parseDouble(editTextPrice.getText().toString());
		} catch (NumberFormatException e) {
			priceValidate = false;
		}
		switch (v.getId()) {
		case R.id.buttonPricePositive:
			if (priceValidate && countValidate) {
				mListener.onPriceDialogPositiveClick(count, price);
				dismiss();
			} else {
				// Only one error is shown at a time, and price is checked before count.
				if (!priceValidate)
					editTextPrice.setError(getResources().getString(
							R.string.price_empty));
				else if (!countValidate)
					editTextCount.setError(getResources().getString(
							R.string.count_empty));
			}
			break;
		case R.id.buttonPriceNegative:
			if (priceValidate && countValidate) {
				mListener.onPriceDialogNegativeClick(count, price);
				dismiss();
			} else {
				if (!priceValidate)
					editTextPrice.setError(getResources().getString(
							R.string.price_empty));
				else if (!countValidate)
					editTextCount.setError(getResources().getString(
							R.string.count_empty));
			}
			break;
		}
	}

	private boolean canBeCanceled;

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		boolean processed = false;
		// Reacting only to the key-up of a press that was not cancelled counts each back press
		// once. Returning true for it keeps the dialog's own back handling from closing it.
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_UP
				&& !event.isCanceled()) {
			if (canBeCanceled) {
				dialog.dismiss();
				mListener.onPriceBackButtonClicked();
			} else {
				Toast.makeText(getActivity(), R.string.back_confirmation,
						Toast.LENGTH_LONG).show();
				// Stays true until the dialog is created again, so every later back press closes
				// it.
				canBeCanceled = true;
			}
			processed = true;
		}
		return processed;
	}

}
