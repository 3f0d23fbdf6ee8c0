/*
 * Main menu screen that binds ten clickable layouts and an optional logo, then forwards each click
 * to the matching method of the host's OnMainMenuButtonClickedListener. onAttach throws if the
 * host does not implement that interface. The static MainActivity.full_version flag decides
 * whether the buy button is shown or the help button is forced visible. On resume the listener is
 * notified and the action bar is hidden.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.telbenor.lomag.scanner.MainActivity;
import com.telbenor.lomag.scanner.R;

public class MainFragment extends Fragment implements View.OnClickListener {
	private LinearLayout addFile;
	private LinearLayout continueFile;
	private LinearLayout dataPreview;
	private LinearLayout fileExplore;
	private LinearLayout sendFile;
	private LinearLayout settings;
	private LinearLayout buttonBuyFullVersion;
	private LinearLayout buttonLomagWMg;
	private LinearLayout buttonHelp;
	private LinearLayout buttonLomagWin;
	private ImageView logo;

	private OnMainMenuButtonClickedListener mMainMenuListener;

	public MainFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View view = inflater.inflate(R.layout.main_fragment_view, container,
				false);

		addFile = (LinearLayout) view.findViewById(R.id.linearLayoutMainAddFile);
		continueFile = (LinearLayout) view
				.findViewById(R.id.linearLayoutMainContinueFile);
		dataPreview = (LinearLayout) view
				.findViewById(R.id.linearLayoutMainDataPreview);
		fileExplore = (LinearLayout) view
				.findViewById(R.id.linearLayoutMainFileExplore);
		sendFile = (LinearLayout) view
				.findViewById(R.id.linearLayoutMainSendFile);
		settings = (LinearLayout) view
				.findViewById(R.id.linearLayoutMainSettings);
		logo = (ImageView) view.findViewById(R.id.ImageViewLogo);
		buttonBuyFullVersion = (LinearLayout) view
				.findViewById(R.id.buttonBuyFullVersion);
		buttonLomagWMg = (LinearLayout) view
				.findViewById(R.id.buttonWarehouseMg);
		buttonHelp = (LinearLayout) view.findViewById(R.id.buttonHelp);
		buttonLomagWin = (LinearLayout) view.findViewById(R.id.buttonLomagWin);
		// When full_version is false, the help button keeps the visibility set in the layout. Its
		// click listener is attached in both cases.
		if (MainActivity.full_version) {
			buttonBuyFullVersion.setVisibility(View.GONE);
			buttonHelp.setVisibility(View.VISIBLE);
		} else {
			buttonBuyFullVersion.setVisibility(View.VISIBLE);
		}

		addFile.setOnClickListener(this);
		continueFile.setOnClickListener(this);
		dataPreview.setOnClickListener(this);
		fileExplore.setOnClickListener(this);
		sendFile.setOnClickListener(this);
		settings.setOnClickListener(this);
		buttonBuyFullVersion.setOnClickListener(this);
		buttonHelp.setOnClickListener(this);
		buttonLomagWMg.setOnClickListener(this);
		buttonLomagWin.setOnClickListener(this);
		// The inflated layout may have no logo view. Then no listener is set and the logo case in
		// onClick never fires.
		if (logo != null)
			logo.setOnClickListener(this);

		return view;
	}

	/**
	 * The host activity implements these callbacks. onFragmentResume is called from onResume, not
	 * from a click.
	 */
	public interface OnMainMenuButtonClickedListener {
		public void continueFile();

		public void addFile();

		public void fileExplore();

		public void dataPreview();

		public void sendFile();

		public void goToSettings();

		public void onLogoClicked();

		public void onBuyFullVersionClicked();

		public void onHelpClicked();

		public void onFragmentResume();

		public void onBuyLomagMobile();

		public void onBuyLomagWin();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			mMainMenuListener = (OnMainMenuButtonClickedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString()
					+ " must implement OnMainMenuButtonClickedListener");
		}
	}

	@Override
	public void onClick(View view) {
		// Each known id maps to one listener call. For example, the buttonWarehouseMg view calls
		// onBuyLomagMobile. Clicks from any other id are ignored.
		switch (view.getId()) {
		case R.id.linearLayoutMainAddFile:
			mMainMenuListener.addFile();
			break;
		case R.id.linearLayoutMainContinueFile:
			mMainMenuListener.continueFile();
			break;
		case R.id.linearLayoutMainDataPreview:
			mMainMenuListener.dataPreview();
			break;
		case R.id.linearLayoutMainFileExplore:
			mMainMenuListener.fileExplore();
			break;
		case R.id.linearLayoutMainSendFile:
			mMainMenuListener.sendFile();
			break;
		case R.id.linearLayoutMainSettings:
			mMainMenuListener.goToSettings();
			break;
		case R.id.ImageViewLogo:
			mMainMenuListener.onLogoClicked();
			break;
		case R.id.buttonBuyFullVersion:
			mMainMenuListener.onBuyFullVersionClicked();
			break;
		case R.id.buttonWarehouseMg:
			mMainMenuListener.onBuyLomagMobile();
			break;
		case R.id.buttonLomagWin:
			mMainMenuListener.onBuyLomagWin();
			break;
		case R.id.buttonHelp:
			mMainMenuListener.onHelpClicked();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResume() {
		// The host must be an ActionBarActivity with a support action bar, or this cast or call
		// fails.
		mMainMenuListener.onFragmentResume();
		((ActionBarActivity) getActivity()).getSupportActionBar().hide();
		super.onResume();
	}
}
