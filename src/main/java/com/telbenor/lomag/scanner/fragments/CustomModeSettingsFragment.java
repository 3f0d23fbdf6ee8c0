/*
 * Shows the custom field definitions as an editable list and saves them when the screen pauses.
 * onCreateView loads the DataType rows from the database and adds a footer whose add row appends a
 * blank field and whose confirm button goes back. It also wires the adapter together with a scroll
 * listener. onPause writes every adapter item through insertCurrentDataType and stores the
 * returned id on each item.
 */
package com.telbenor.lomag.scanner.fragments;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.telbenor.lomag.scanner.R;
import com.telbenor.lomag.scanner.adapters.CustomTypesSettingsListAdapter;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.DataType;

import java.util.ArrayList;

public class CustomModeSettingsFragment extends Fragment{
	private ListView typesListView;
	private CustomTypesSettingsListAdapter adapter;
	private Button confirmButton;
	private LinearLayout layoutAddNew;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view=inflater.inflate(R.layout.custom_type_setting_fragment,container, false);
		typesListView=(ListView) view.findViewById(R.id.listViewCustomTypes);
		ScanningHistoryDatabase database=new ScanningHistoryDatabase(getActivity());
		ArrayList<DataType> elements=database.readDataTypes();
		// The database is closed right after reading; onPause opens its own instance to save.
		database.close();
		LayoutInflater inflat=(LayoutInflater)getActivity().getSystemService( Context.LAYOUT_INFLATER_SERVICE );
		View footer=inflat.inflate(R.layout.custom_type_list_footer, null, false);
		// The footer is added before setAdapter, which older Android versions require for header
		// and footer views.
		typesListView.addFooterView(footer);
		confirmButton=(Button) footer.findViewById(R.id.buttonSettingsConfirm);
		layoutAddNew=(LinearLayout) footer.findViewById(R.id.linearLayoutAddField);
		layoutAddNew.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Type and position -1 leave the new field unset, matching none of the
						// DataType type codes.
						adapter.addItem(new DataType("", -1, -1));
						
					}
				});
		confirmButton.setOnClickListener(
				new View.OnClickListener() {
					
					@Override
					public void onClick(View v) {
						// Leaving goes through back navigation, which pauses this fragment and so
						// triggers the save in onPause.
						getActivity().onBackPressed();
					}
				});
		// The click listeners above read the adapter field only when tapped, so creating the
		// adapter after them is enough.
		adapter=new CustomTypesSettingsListAdapter(getActivity(), elements);
		typesListView.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
				// While the list moves the adapter is flagged as scrolling, and rows are redrawn
				// once it stops.
				if(scrollState!=SCROLL_STATE_IDLE)
					adapter.setScrolling(true);
				else{
					adapter.setScrolling(false);
					adapter.notifyDataSetChanged();
				}
			}
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
					int visibleItemCount, int totalItemCount) {
				
			}
		});
		
		typesListView.setAdapter(adapter);
		return view;
	}
	
	@Override
	public void onPause(){
		ScanningHistoryDatabase database=new ScanningHistoryDatabase(getActivity());
		// Every item, changed or not and including blank added ones, is written again on each
		// pause, and its id is replaced with the returned one.
		for(DataType t :adapter.getItems()){
			long id=database.insertCurrentDataType(t);
			t.setId(id);
		}
		database.close();
		super.onPause();
	}
}
