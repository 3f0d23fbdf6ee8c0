/*
 * Shows a promotion screen. onAttach requires the host activity to implement
 * OnPromoButtonClickedListener, so the logo's click can be handed to the host. onCreateView
 * appends a mailto link to the promotion text resource. The link's body carries the device model,
 * the OS release and getVersionName(). The result is parsed with Html.fromHtml and made tappable
 * through LinkMovementMethod. mListener is set in onAttach, which runs before the view exists and
 * so before any click.
 */
package com.telbenor.lomag.scanner.fragments;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.telbenor.lomag.scanner.R;

public class PromotionFragment extends Fragment implements View.OnClickListener {
	private TextView textViewPromText1, textViewPromText2;
	private ImageView logo;

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// A host that does not implement the listener fails here on attach rather than later
			// on the first logo tap.
			mListener = (OnPromoButtonClickedListener) activity;
		} catch (ClassCastException e) {
			// The activity doesn't implement the interface, throw exception
			throw new ClassCastException(activity.toString()
					+ " must implement OnPromoButtonClickedListener");
		}
	}

	/**
	 * The host implements this to learn that the logo was tapped.
	 */
	public interface OnPromoButtonClickedListener {
		public void onPromoButtonClicked();
	}

	private OnPromoButtonClickedListener mListener;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.prom_info_fragment, container, false);
		textViewPromText1 = (TextView) v.findViewById(R.id.textViewPromText1);
		textViewPromText2 = (TextView) v.findViewById(R.id.textViewPromText2);
		logo = (ImageView) v.findViewById(R.id.ImageViewLogo);
		logo.setOnClickListener(this);
		// Makes any links already in the first text view's layout text respond to taps.
		textViewPromText1.setMovementMethod(LinkMovementMethod.getInstance());
		String htmlText1 = getResources().getString(R.string.promotion_text_cd);
		// The visible link text is the mail address itself; %20 and %0A encode a space and line
		// breaks in the body.
		htmlText1 += "<a href=\"mailto:"
				+ getResources().getString(R.string.promo_mail) + "?&subject="
				+ getResources().getString(R.string.app_name)
				+ ": "
				+ getString(R.string.promo_subject)
				+ "&body=model:%20"
				+ Build.MODEL
				+ ",%0Awersja systemu:"
				+ android.os.Build.VERSION.RELEASE
				+ ",%0Awersja aplikacji:" + getVersionName()
				+ " \" >" + getResources().getString(R.string.promo_mail) + "</a>";
		// fromHtml turns the anchor into a clickable span; without the movement method on the next
		// line the link would show but do nothing when tapped.
		textViewPromText2.setText(Html.fromHtml(htmlText1));
		textViewPromText2.setMovementMethod(LinkMovementMethod.getInstance());
		return v;
	}

	/**
	 * Returns the installed package's versionName, or an empty string if the lookup throws.
	 */
	private String getVersionName() {
		String version = "";
		try {
			PackageManager packageManager = getActivity().getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getActivity()
					.getPackageName(), 0);
			version = packageInfo.versionName;
		} catch (Exception e) {
			// this should never happen (it's our package)
			Log.e("CustomExceptionHandler", "Error", e);
		}
		return version;
	}

	@Override
	public void onClick(View v) {
		// Every click registered here comes from the logo, so it is forwarded without checking the
		// view.
		mListener.onPromoButtonClicked();
	}
}
