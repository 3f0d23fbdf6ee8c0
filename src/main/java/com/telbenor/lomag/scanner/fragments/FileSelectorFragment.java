/*
 * Shows a dialog for choosing a folder and a file name, then exports the scanning history record
 * whose id came in the "file_id" argument into that folder. onCreateDialog starts browsing at the
 * path kept by DefaultDataMemory and fills the list through prepareFilesList and makeList. List
 * clicks move currentLocation up or down, or copy a file name into the name field. Save checks the
 * name, then handleFile reads the record from ScanningHistoryDatabase, renames it, passes it to
 * FileGenerator with the selected filter label, and stores the folder as the next default.
 * currentLocation is the state that every handler reads and changes.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.adapters.FileListAdapter;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.file_selector.FileData;
import com.telbenor.lomag.scanner.file_selector.FileUtils;
import com.telbenor.lomag.scanner.utils.FileGenerator;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;

public class FileSelectorFragment extends DialogFragment implements View.OnClickListener {
	private Button buttonNewFolder;
	private Button buttonSave;
	private Button buttonCancel;
	private EditText editTextFileName;
	private Spinner fileFilter;
	private ListView listViewFiles;
	private TextView textViewTitle;
	
	private FileListAdapter adapter;
	
	private File currentLocation;
	private long fileId;
	
	ArrayAdapter<CharSequence> filterAdapter;
	   
	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		final AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        // The arguments must hold "file_id", used later in handleFile, and a non-null "file_name",
        // because the name is changed with replaceAll below.
        fileId = getArguments().getLong("file_id");
        String fileName = getArguments().getString("file_name");

        LayoutInflater inflater = getActivity().getLayoutInflater();
        View view = inflater.inflate(R.layout.file_selector_fragment_view, null);
        
        DefaultDataMemory ddm = new DefaultDataMemory(getActivity());

        // If this stored path is not a readable directory, listFiles in makeList returns null, so
        // the list holds only the "../" entry, if any.
        currentLocation = new File(ddm.getDefaultFilePath());
        
        buttonSave = (Button) view.findViewById(R.id.buttonFileSave);
        buttonCancel = (Button) view.findViewById(R.id.buttonFileCancel);
        buttonNewFolder = (Button) view.findViewById(R.id.buttonNewFolder);
        editTextFileName = (EditText) view.findViewById(R.id.editTextFileName);
        listViewFiles = (ListView) view.findViewById(R.id.listViewFileList);
        textViewTitle = (TextView) view.findViewById(R.id.textViewFileSelectorTitle);
        fileFilter = (Spinner) view.findViewById(R.id.spinnerFileFilter);
 
        // Each space and colon becomes an underscore, so "Scan 12:30" is shown as "Scan_12_30".
        editTextFileName.setText(fileName.replaceAll("[ :]", "_"));		
        textViewTitle.setText(currentLocation.getAbsolutePath());
        
        // The label text of the selected filter is passed to FileUtils.accept when listing and to
        // FileGenerator when saving. The list is rebuilt only when the folder changes or a folder
        // is created.
        filterAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.file_filters, android.R.layout.simple_spinner_item);
        filterAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        
        fileFilter.setAdapter(filterAdapter);
                
        buttonSave.setOnClickListener(this);
        buttonCancel.setOnClickListener(this);
        buttonNewFolder.setOnClickListener(this);
        
		// This must run after the spinner has its adapter, because prepareFilesList reads the
		// selected filter label to build the first list.
		prepareFilesList();
				
		builder.setView(view);
		AlertDialog dialog = builder.create();
		return dialog;
	}

	private void prepareFilesList() {
		listViewFiles.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// An item id of 0 is taken as the "../" entry and moves one level up. At the root
				// getParent returns null, makeList adds no "../" entry, and the click is handled
				// as an ordinary entry.
				if(id == 0) {
					String path = currentLocation.getParent();
					if(path != null) {
						String filtr = filterAdapter.getItem(fileFilter.getSelectedItemPosition()).toString();
					
						currentLocation = new File(path);

						textViewTitle.setText(currentLocation.getAbsolutePath());
						makeList(currentLocation, filtr);
					}
					else {
						onItemSelect(parent, position);
					}
				}
				else {
					onItemSelect(parent, position);
				}
			}			
		});
		    
		String filtr = filterAdapter.getItem(fileFilter.getSelectedItemPosition()).toString();
		makeList(currentLocation,filtr);
	}
	
	/**
	 * Resolves the clicked name against currentLocation. Unreadable entries are ignored. A
	 * directory becomes the new location and is listed. A regular file only copies its name into
	 * the name field, so the next save targets that name.
	 */
	private void onItemSelect(AdapterView<?> parent, int position) {
		String text = ((FileData) parent.getItemAtPosition(position)).getFileName();
		
		String path = currentLocation.getAbsolutePath() + File.separator + text;
		
		File file = new File(path);
		if( ! file.canRead()) return;
		
		if(file.isDirectory()) {
			currentLocation = file;
			String filtr = filterAdapter.getItem(fileFilter.getSelectedItemPosition()).toString();
			
			textViewTitle.setText(currentLocation.getAbsolutePath());
			makeList(currentLocation, filtr);
		}
		else if(file.isFile()) {
			editTextFileName.setText(text);
		}
	}
	
	/**
	 * Builds the rows for location. A "../" entry of type 0 is added only when a parent exists,
	 * then each child that FileUtils.accept passes for the filter, typed 1 for a directory and 2
	 * otherwise. Each call installs a new FileListAdapter in place of the old one.
	 */
	private void makeList(File location, String filter) { 
        ArrayList<FileData> fileList = new ArrayList<FileData>();      
        
		String path = location.getParent();
    	
        // type 0: parent entry, 1: directory, 2: file
        if(path != null) {
        	fileList.add(new FileData("../", 0));
        }
               
        File [] files = location.listFiles();
        // listFiles returns null when location is not a directory or cannot be read. The list then
        // keeps only the parent entry and is not sorted.
        if(files != null) {
        	
        	ArrayList<FileData> tempList = new ArrayList<FileData>();
            
            for(int i = 0; i < files.length; ++i) {
            	File tempFile = files[i];
            	if(FileUtils.accept(tempFile, filter)) {

            		int type = tempFile.isDirectory() ? 1 : 2;
            		
            		tempList.add(new FileData(files[i].getName(), type));
        		}
        	}
        	
        	fileList.addAll(tempList);

        	// The sort includes the "../" entry, so where it appears depends on FileData's
        	// ordering.
        	Collections.sort(fileList);        	
        }
               
        if(listViewFiles != null) {
        	adapter = new FileListAdapter(getActivity(), fileList);
    		listViewFiles.setAdapter(adapter);
        }
	}
	
	public String getSelectedFileName() {
		return editTextFileName.getText().toString();
	}
	
	public File getCurrentLocation() {
		return currentLocation;
	}
	
	@Override
	public void onClick(View v) {
		// An empty name shows a message and leaves this dialog open. An existing file that cannot
		// be written shows a centered toast. Otherwise the record is written and the dialog
		// closes.
		if(v.getId() == R.id.buttonFileSave) {
			String text = getSelectedFileName();
			
			if(checkFileName(text)) {
				String fileFullPath = getCurrentLocation().getAbsolutePath() + File.separator + text;			
			
				File file = new File(fileFullPath);
				
				// error holds a string resource id, and 0 means no problem was found.
				int error = 0;
				if(file.exists() && !file.canWrite()) error = R.string.cannotSaveFileMessage;
				
				if(error != 0) {
					final Toast t = Toast.makeText(getActivity(), error, Toast.LENGTH_LONG);
					t.setGravity(Gravity.CENTER, 0, 0);
					t.show();
				}
				else {
					Toast.makeText(getActivity(), getResources().getString(R.string.saved_in) + fileFullPath, Toast.LENGTH_SHORT).show();
					// Only the folder path is passed here. handleFile takes the file name from the
					// text field.
					handleFile(getCurrentLocation().getAbsolutePath(), filterAdapter.getItem(fileFilter.getSelectedItemPosition()).toString());
					dismiss();
				}
			} 
		}
		else if(v.getId() == R.id.buttonNewFolder) {
			openNewFolderDialog();			
		}
		else if(v.getId() == R.id.buttonFileCancel) {
			dismiss();
		}
	}

	/**
	 * Reads the record again by fileId and closes the database before generating the file. The
	 * record takes the typed name, so FileGenerator writes under that name. The folder is then
	 * stored so the next dialog opens there.
	 */
	private void handleFile(String absolutePath, String filtr) {
		ScanningHistoryDatabase db = new ScanningHistoryDatabase(getActivity());
		FileItem fileItem = db.readFile(fileId);
		db.close();
		fileItem.setName(editTextFileName.getText().toString());
		FileGenerator.createFile(getActivity(), fileItem, absolutePath, filtr);
		
		DefaultDataMemory ddm = new DefaultDataMemory(getActivity());
		
		ddm.setDefaultFilePath(currentLocation.getAbsolutePath());
	}
	
	private void openNewFolderDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(getActivity());

		alert.setTitle(R.string.newFolderButtonText);
		alert.setMessage(R.string.newFolderDialogMessage);

		// Set an EditText view to get user input 
		final EditText input = new EditText(getActivity());
		alert.setView(input);

		alert.setPositiveButton(R.string.createButtonText, new DialogInterface.OnClickListener() {
		public void onClick(DialogInterface dialog, int whichButton) {
			  // The typed text is appended to the path as given. mkdir creates a single level and
			  // returns false if the folder already exists or cannot be made. On success
			  // currentLocation stays the same and its list is rebuilt.
			  File newDir = new File( currentLocation.getAbsolutePath() + File.separator + input.getText().toString());
			  if(newDir.mkdir()) {
				  final Toast t = Toast.makeText(getActivity(), R.string.folderCreationOk, Toast.LENGTH_SHORT);
				  t.setGravity(Gravity.CENTER, 0, 0);
				  t.show();
				  String filtr = filterAdapter.getItem(fileFilter.getSelectedItemPosition()).toString();
				  makeList(currentLocation, filtr);
			  }
			  else {
				  final Toast t = Toast.makeText(getActivity(), R.string.folderCreationError, Toast.LENGTH_SHORT);
				  t.setGravity(Gravity.CENTER, 0, 0);
				  t.show();
			  }
		  }
		});
		
		alert.show();
	}
	
	/**
	 * Only an empty name is rejected. The message dialog's OK button has no listener and just
	 * closes it.
	 */
	boolean checkFileName(String text) {
		boolean ok = true;
		
		if(text.length() == 0) {
			AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
			builder.setMessage(R.string.fileNameFirstMessage);
			builder.setNeutralButton(R.string.okButtonText, null);
			builder.show();
			ok = false;
		}
		
		return ok;
	}
}
