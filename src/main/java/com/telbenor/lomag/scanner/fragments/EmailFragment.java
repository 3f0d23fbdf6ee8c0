/*
 * Builds a spreadsheet of one stored file and hands it, together with any images, to an email app
 * chosen by the user. onCreateDialog reads the file id and name from the arguments, fills in the
 * subject and last used address, and disables Send. onActivityCreated starts DownloadScanTask,
 * which reads the FileItem off the main thread, then on the main thread writes the .xls file to
 * external storage and enables Send. Send validates the address, stores it as the default and
 * starts an ACTION_SEND_MULTIPLE chooser.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.utils.FileGenerator;
import com.telbenor.lomag.scanner.utils.Validate;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;

public class EmailFragment extends DialogFragment implements View.OnClickListener{
    private EditText editTextSubject, editTextEmail;
    private TextView textViewFileName;
    private Button buttonSend, buttonCancel;
    private ProgressBar progressBar;

    private long fileId;
    private FileItem fileItem;
    private File file;
    private LinkedList<File> imageFiles;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Use the Builder class for convenient dialog construction
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

        // The arguments must carry "file_name", since putDefaultData calls replaceAll on it; a
        // missing "file_id" reads as 0.
        fileId = getArguments().getLong("file_id");
        String fileName = getArguments().getString("file_name");

        // Get the layout inflater
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view = inflater.inflate(R.layout.email_fragment_view, null);

        editTextSubject = (EditText) view.findViewById(R.id.EditTextEmailSubject);
        editTextEmail = (EditText) view.findViewById(R.id.editTextEmailAddress);
        textViewFileName = (TextView) view.findViewById(R.id.textViewEmailFileName);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarEmailAttachment);
        buttonSend = (Button) view.findViewById(R.id.buttonEmailSend);
        buttonCancel = (Button) view.findViewById(R.id.buttonEmailCancel);

        buttonSend.setEnabled(false); //disable send button untill the file is generated

        buttonSend.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);

        builder.setView(view);

        putDefaultData(fileName);

        return builder.create();
    }

    private void putDefaultData(String fileName) {
        DefaultDataMemory defaultData = new DefaultDataMemory(getActivity());
        editTextSubject.setText(getResources().getString(R.string.app_name) + ": " + fileName);
        editTextEmail.setText(defaultData.getDefaultEmail());
        // Spaces and colons become underscores, e.g. "Stock 1: 2" shows as "Stock_1__2.xls ".
        textViewFileName.setText(fileName.replaceAll("[ :]", "_") + ".xls ");
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // The read starts only after onCreateDialog has bound the views that onPostExecute
        // updates.
        new DownloadScanTask().execute(fileId);
        super.onActivityCreated(savedInstanceState);
    }

    private void sendViaIntent(String mailAdress, String subject, File filePath, LinkedList<File> imagePaths) {
        // Reached only if the file could not be generated, because Send stays disabled until a
        // file exists.
        if (filePath == null) {
            Toast.makeText(getActivity(), R.string.file_error, Toast.LENGTH_LONG).show();
        } else {
            Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
            emailIntent.setType("text/plain");

            emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{mailAdress});
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, subject);

            LinkedList<Uri> uris = new LinkedList<Uri>();
            if (imagePaths != null) {
                for (File image : imagePaths) {
                    uris.add(Uri.fromFile(image));
                    Log.i(getClass().getName(), "image: " + image.getName() + " added to attachment");
                }
            }

            // the spreadsheet goes first, before the images
            uris.add(0, Uri.fromFile(filePath));

            // Logs the name from the field file, which is the same object onClick passes in as
            // filePath.
            Log.i(getClass().getName(), "excel file: " + file.getName() + " added to attachment");

            // EXTRA_STREAM is read as an ArrayList of Uri, so the linked list is copied into one.
            emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, new ArrayList<Uri>(uris));

            startActivity(Intent.createChooser(emailIntent, "Send email..."));
        }
    }



    /**
     * Reads the FileItem on a background thread and builds the attachment on the main thread.
     */
    private class DownloadScanTask extends AsyncTask<Long, Void, FileItem> {
        // Taken while the dialog is attached; a cancel or rotation may detach it during the read.
        private final Context context = getActivity();

        @Override
        protected FileItem doInBackground(Long... id) {

            ScanningHistoryDatabase db = new ScanningHistoryDatabase(context);
            // The field is set from the background thread here and set again from the result in
            // onPostExecute.
            fileItem = db.readFile(id[0]);
            db.close();
            return fileItem;
        }

        @Override
        protected void onPostExecute(FileItem result) {
            // A dialog closed before the read ended builds no file.
            if (getActivity() == null) {
                return;
            }
            fileItem = result;
            // mkdirs returns false when the folder already exists; the result is ignored and
            // createFile gets the path either way.
            File tempFolder = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/LoMagMailAttachments");
            tempFolder.mkdirs();
            file = FileGenerator.createFile(getActivity(), fileItem, tempFolder.getAbsolutePath(), ".xls");
            // The static image list is read on the main thread straight after createFile and
            // stored with the file.
            imageFiles = FileGenerator.images;

            // If no file was produced, Send stays disabled and the progress bar stays visible.
            if (file != null) {
                buttonSend.setEnabled(true);
                progressBar.setVisibility(View.INVISIBLE);

                DefaultDataMemory ddm = new DefaultDataMemory(getActivity());
                // Records the generated path and the current time in DefaultDataMemory.
                ddm.addFile(file.getAbsolutePath(), new Date());
            }
        }
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.buttonEmailSend:
                boolean isEmailOk = Validate.isEmailAddress(editTextEmail, true);

                // A valid address is saved as the default before the chooser starts, then the
                // dialog closes.
                if (isEmailOk) {
                    //Store email
                    DefaultDataMemory defaultData = new DefaultDataMemory(getActivity());
                    defaultData.setDefaultEmail(editTextEmail.getText().toString());
                    sendViaIntent(editTextEmail.getText().toString(), editTextSubject.getText().toString(), file, imageFiles);
                    getDialog().cancel();
                } else if (!isEmailOk) {
                    editTextEmail.setError(getResources().getString(R.string.wrong_email));
                }

                break;
            case R.id.buttonEmailCancel:
                getDialog().cancel();
                break;
        }
    }

}
