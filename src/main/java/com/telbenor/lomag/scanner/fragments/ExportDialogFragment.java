/*
 * Offers two export choices, saving to a file or sending by email, in a dialog built from a custom
 * layout. Tapping either layout cancels the dialog and then calls the matching method of
 * ExportDialogListener, which onAttach requires the host activity to implement.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.LinearLayout;

import com.telbenor.lomag.scanner.R;

public class ExportDialogFragment extends DialogFragment implements View.OnClickListener{
    private ExportDialogListener mListener;

    private LinearLayout layoutSaveInFile, layoutSendMail;

    public interface ExportDialogListener {
        public void onExportFileButtonClicked();
        public void onEmailButtonClicked();
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (ExportDialogListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement ExportDialogListener");
        }

    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.send_file_fragment_view, null);

        layoutSaveInFile = (LinearLayout) view.findViewById(R.id.linearLayoutFileSaveSave);
        layoutSendMail = (LinearLayout) view.findViewById(R.id.linearLayoutFileSaveMail);

        // The click targets belong to the inflated view, so listeners can be set after the dialog
        // is created.
        AlertDialog dialog = builder.setView(view).create();
        layoutSaveInFile.setOnClickListener(this);
        layoutSendMail.setOnClickListener(this);

        return dialog;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.linearLayoutFileSaveMail:
                // Each choice cancels this dialog before notifying the host, so the host's next
                // step runs after this dialog has started closing.
                getDialog().cancel();
                mListener.onEmailButtonClicked();
                break;

            case R.id.linearLayoutFileSaveSave:
                getDialog().cancel();
                mListener.onExportFileButtonClicked();
                break;
        }

    }

}
