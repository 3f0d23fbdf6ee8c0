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
 * Asks for a count for the "barcode" argument. The host gets the parsed number from either button.
 * Back must be pressed twice to leave.
 */
public class CountDialogFragment extends DialogFragment implements View.OnClickListener,DialogInterface.OnKeyListener {
	 /* The activity that creates an instance of this dialog fragment must
     * implement this interface in order to receive event callbacks. */
    public interface CountDialogListener {
        public void onCountDialogPositiveClick(double count);
        public void onCountDialogNegativeClick(double count);
        public void onCountBackButtonClick();
    }
    // Use this instance of the interface to deliver action events
    private CountDialogListener mListener;
    
    private Button positive, negative;
    private TextView textViewBarcode;
    private EditText editTextCount;
    private boolean canBeCanceled;
    
    // Override the Fragment.onAttach() method to instantiate the CountDialogListener
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // Verify that the host activity implements the callback interface
        try {
            // Instantiate the CountDialogListener so we can send events to the host
            mListener = (CountDialogListener) activity;
        } catch (ClassCastException e) {
            // The activity doesn't implement the interface, throw exception
            throw new ClassCastException(activity.toString()
                    + " must implement NoticeDialogListener");
        }
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
    		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
    		// Get the layout inflater
    		LayoutInflater inflater = getActivity().getLayoutInflater();
    		String barcode=getArguments().getString("barcode"); 
    		View view = inflater.inflate(R.layout.count_dialog, null);
    		textViewBarcode=(TextView) view.findViewById(R.id.textViewCountDialogBarcode);
    		editTextCount=(EditText) view.findViewById(R.id.editTextCountDialogCount);
    		positive=(Button) view.findViewById(R.id.buttonCountPositive);
    		negative=(Button) view.findViewById(R.id.buttonCountNegative);
    		// Reset on each creation, so the first back press only warns.
    		this.canBeCanceled=false;
    		positive.setOnClickListener(this);
    		negative.setOnClickListener(this);
    		textViewBarcode.setText(barcode);
    		editTextCount.requestFocus();
    		// Deferred by 20 ms so it runs after the dialog's view has been created and focused,
    		// not during onCreateDialog.
    		editTextCount.postDelayed(new Runnable() {
                @Override
                public void run() {
                    InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                    imm.showSoftInput(editTextCount, 0);
                }
            }, 20);
    		AlertDialog d = builder.setView(view).create();
    		d.setOnKeyListener(this);
    		// Create the AlertDialog object and return it
    		return d;
    }
    
    @Override
    public void onClick(View v) {
    		// The field must hold text that parses as a number; otherwise the error is shown.
    		boolean isCountOk=Validate.hasText(editTextCount);
    		double count=0;
    		try{
    			count=Double.parseDouble(editTextCount.getText().toString());
    		}catch(NumberFormatException e){
    			isCountOk=false;
    		}
    		// Both buttons share the same check. The callback runs before dismiss.
    		if(v.getId()==R.id.buttonCountPositive){
    			if(isCountOk){
    				// Send the positive button event back to the host activity
    				mListener.onCountDialogPositiveClick(count);
    				this.dismiss();
    			}else
    				editTextCount.setError(getResources().getString(R.string.count_empty));
    				
    		}
    		if(v.getId()==R.id.buttonCountNegative){
    			if(isCountOk){
    				// Send the negative button event back to the host activity
    				mListener.onCountDialogNegativeClick(count);
    				this.dismiss();
    			}else
    				editTextCount.setError(getResources().getString(R.string.count_empty));
    		}
    }

	/**
	 * Nothing is reported on cancel. Leaving by back goes through onKey.
	 */
	@Override
	public void onCancel(DialogInterface d) {
	}

	@Override
	public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
		// The first back release shows a toast and arms canBeCanceled. The next one dismisses and
		// calls onCountBackButtonClick. Consuming the key-up keeps the dialog's own back handling
		// from closing it.
		if ((keyCode == KeyEvent.KEYCODE_BACK)) {
            if (event.getAction() == KeyEvent.ACTION_UP && !event.isCanceled()) {
            	if(canBeCanceled){
                dialog.dismiss();
                mListener.onCountBackButtonClick();
            	}else{
            		Toast.makeText(getActivity(), R.string.back_confirmation, Toast.LENGTH_LONG).show();
            		this.canBeCanceled=true;
            	}
                return true;
            }
        }
		else
			return false;
		// Key-down and cancelled releases fall through unconsumed.
		return false;
		
	}
}
