/*
 * Shows the scanned items of one history record, loaded from ScanningHistoryDatabase on a
 * background thread using the "file_id" argument. The host activity must implement
 * HistoryDetailsListener. The fragment reports itself to the host once its view is created and
 * passes remove and edit requests from the list adapter on to the host. The host calls
 * onCodeRemoved to drop a row once the removal is done.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.adapters.HistoryDeteilsListAdapter;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.data.entities.FileItem;

import java.util.ArrayList;

public class HistoryDetailsFragment extends Fragment {
	private HistoryDetailsListener mListener;

	/**
	 * Built by the first load; later loads of this fragment refresh it instead of building a new
	 * one.
	 */
	private HistoryDeteilsListAdapter mAdapter;
	private TextView textViewNoScans;
	private ListView mListView;
	private ProgressBar progressBar;

	private long fileId;

	public HistoryDetailsFragment() {

	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mListener = (HistoryDetailsListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement HistoryDetailsListener");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		this.fileId = getArguments().getLong("file_id");

		View view = inflater.inflate(R.layout.history_detail_fragment_view,
				container, false);

		textViewNoScans = (TextView) view
				.findViewById(R.id.textViewHistoryDetailsNoScans);
		mListView = (ListView) view.findViewById(R.id.listViewHistoryDeteils);
		progressBar = (ProgressBar) view
				.findViewById(R.id.progressBarHistoryDetiels);

		// A load starts here and again in onResume, so on first display two tasks read the same
		// record. The one that finishes second refreshes the adapter built by the first.
		new DownloadScanTask().execute(fileId);

		// The host gets this fragment reference so it can call onCodeRemoved later.
		mListener.onHistoryDetailsFragmentCreated(this);

		return view;
	}

	public interface HistoryDetailsListener {
		void onHistoryDetailsFragmentCreated(HistoryDetailsFragment fragment);

		void onRemovedButtonClicked(int pos, long id);

		void onEditButtonClicked(ArrayList<DataType> datatypes);
	}

	public void onEditItem(ArrayList<DataType> datatypes) {
		mListener.onEditButtonClicked(datatypes);
	}

	@Override
	public void onResume() {
		((ActionBarActivity) getActivity()).getSupportActionBar()
				.setDisplayHomeAsUpEnabled(true);
		new DownloadScanTask().execute(fileId);
		super.onResume();
	}

	/**
	 * doInBackground returns null once the fragment has no activity. onPostExecute then leaves the
	 * views as they are and only hides the progress bar.
	 */
	private class DownloadScanTask extends AsyncTask<Long, Void, FileItem> {

		@Override
		protected FileItem doInBackground(Long... id) {
			FileItem fileItem = null;
			if (getActivity() != null) {
				ScanningHistoryDatabase dataBase = new ScanningHistoryDatabase(
						getActivity());
				fileItem = dataBase.readFile(id[0]);
				dataBase.close();
			}
			return fileItem;
		}

		@Override
		protected void onPostExecute(FileItem result) {
			// A record with no scan items and an empty map shows the "no scans" text in place of
			// the list.
			if (result != null
					&& (!result.getScanItems().isEmpty() || !result.getMap()
							.isEmpty())) {
				if (mAdapter == null) {
					mAdapter = new HistoryDeteilsListAdapter(getActivity(),
							result, HistoryDetailsFragment.this);
				} else {
					mAdapter.refreash(getActivity(), result,
							HistoryDetailsFragment.this);
				}
				mListView.setAdapter(mAdapter);
			} else if (result != null) {
				textViewNoScans.setVisibility(View.VISIBLE);
				mListView.setVisibility(View.GONE);
			}
			progressBar.setVisibility(View.INVISIBLE);
		}
	}

	/**
	 * pos is the adapter position first sent to the host through onRemovedButtonClicked. The call
	 * does nothing before the first load has built the adapter.
	 */
	public void onCodeRemoved(int pos) {
		if (mAdapter != null)
			mAdapter.removeItem(pos);
	}

	public void onRemovedButtonClicked(int pos, long id) {
		mListener.onRemovedButtonClicked(pos, id);
	}
}
