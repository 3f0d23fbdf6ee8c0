/*
 * Lists the stored files, loaded from ScanningHistoryDatabase on a background thread, and passes
 * the chosen file to the host activity through OnFileSelectedListener. The boolean argument under
 * NEXT_ACTION_ID picks the action bar title and is forwarded to the adapter and the listener. A
 * tapped file with no scans is deleted and dropped from the list instead of being opened.
 * fileNames is the same list the adapter shows, so removals from it followed by
 * notifyDataSetChanged keep the screen in step.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.adapters.HistoryListAdapter;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.FileItem;

import java.util.ArrayList;
import java.util.List;

public class FileListFragment extends Fragment implements AdapterView.OnItemClickListener {
    private ListView listViewScanningHistory;
    private List<FileItem> fileNames;
    private ProgressBar progressBar;
    private TextView textViewNoFiles;
    private HistoryListAdapter adapter;
    /**
     * Read from the arguments in onCreateView; picks the title in onResume and is passed on with
     * each selection.
     */
    private boolean scanIsNextAction;


    public interface OnFileSelectedListener {
        public abstract void onFileSelected(long id, String fileName, boolean isNextAction);
    }

    private OnFileSelectedListener mListener;

    /**
     * Argument key for the boolean that callers put into the fragment's arguments.
     */
    public static String NEXT_ACTION_ID = "next_action";



    @Override
    public void onResume() {
        if (scanIsNextAction) {
            ((ActionBarActivity) getActivity()).getSupportActionBar().show();
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.continue_file);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        } else {
            ((ActionBarActivity) getActivity()).getSupportActionBar().show();
            ((ActionBarActivity) getActivity()).getSupportActionBar().setTitle(R.string.file_explore);
            ((ActionBarActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }
        super.onResume();
    }



    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        try {
            mListener = (OnFileSelectedListener) activity;
        } catch (ClassCastException e) {
            throw new ClassCastException(activity.toString()
                    + " must implement OnFileSelectedListener");
        }

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.file_list_fragment_view,
                container, false);


        listViewScanningHistory = (ListView) view.findViewById(R.id.listViewHistoryList);
        progressBar = (ProgressBar) view.findViewById(R.id.progressBarFileList);
        textViewNoFiles = (TextView) view.findViewById(R.id.textViewFileListNoFiles);

        // getArguments must not be null; a missing key reads as false.
        scanIsNextAction = getArguments().getBoolean(NEXT_ACTION_ID);

        // A new load starts each time the view is created, so returning to this fragment reloads
        // the list.
        new DownloadFilesTask().execute();

        return view;
    }

    /**
     * position indexes fileNames; it must be within the loaded list, or List.remove throws
     * IndexOutOfBoundsException.
     */
    public void remove(int position) {
        fileNames.remove(position);
        adapter.notifyDataSetChanged();

        if (fileNames.isEmpty()) {
            textViewNoFiles.setVisibility(View.VISIBLE);
        }

    }

    @Override
    public void onItemClick(AdapterView<?> adapter, View view, int position, long id) {
        // The adapter shows fileNames, so the clicked position is also the index to remove below.
        FileItem file = (FileItem) adapter.getItemAtPosition(position);

        ScanningHistoryDatabase db = new ScanningHistoryDatabase(getActivity());

        // files without any scans are removed instead of being opened
        if (db.deleteFileIfEmpty(file.getId())) {
            fileNames.remove(position);
            this.adapter.notifyDataSetChanged();
            if (fileNames.isEmpty()) {
                textViewNoFiles.setVisibility(View.VISIBLE);
            }
            Toast.makeText(getActivity(), getString(R.string.empty_file_message), Toast.LENGTH_LONG).show();
        } else {
            // The file is opened only when deleteFileIfEmpty reports that nothing was deleted.
            mListener.onFileSelected(file.getId(), file.getName(), scanIsNextAction);
        }
        // The database is closed after both the delete and the open branch.
        db.close();
    }


    private class DownloadFilesTask extends AsyncTask<Void, Void, ArrayList<FileItem>> {
        // Taken while the list is attached; leaving it may detach it during the read.
        private final Context context = getActivity();

        @Override
        protected ArrayList<FileItem> doInBackground(Void... params) {
            ScanningHistoryDatabase db = new ScanningHistoryDatabase(context);
            // The field is replaced on the background thread and shown only after onPostExecute
            // builds the adapter from it.
            fileNames = db.readAllFilesNames();
            db.close();
            return (ArrayList<FileItem>) fileNames;
        }

        @Override
        protected void onPostExecute(ArrayList<FileItem> result) {
            // The click listener is set only when files exist, so onItemClick always runs with a
            // loaded list and adapter.
            if (!result.isEmpty()) {
                adapter = new HistoryListAdapter(getActivity(), fileNames, scanIsNextAction);
                listViewScanningHistory.setAdapter(adapter);
                listViewScanningHistory.setOnItemClickListener(FileListFragment.this);
            } else {
                textViewNoFiles.setVisibility(View.VISIBLE);
                listViewScanningHistory.setVisibility(View.GONE);
            }
            // The progress bar is hidden whether or not any files were found.
            progressBar.setVisibility(View.INVISIBLE);
        }
    }





}
