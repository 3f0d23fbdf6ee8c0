/*
 * Builds a contact page and shows it in a WebView. The app's version name is looked up first; the
 * page is then assembled in the finally block, so it still loads if that lookup throws, just with
 * an empty version. The page holds a mailto link whose body lists the device model, the OS release
 * and the app version, followed by a privacy policy link.
 */
package com.telbenor.lomag.scanner.fragments;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.telbenor.lomag.scanner.MainActivity;
import com.telbenor.lomag.scanner.R;

/**
 * Contact screen rendered in a WebView. Content is loaded only when the "mode" argument is
 * CONTACT_MODE; any other mode leaves the view blank.
 */
public class PromoFragment extends Fragment {

	private WebView text;
	private int mode;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// The fragment needs an arguments bundle; a missing "mode" key reads as 0.
		mode = getArguments().getInt("mode");
		View view = inflater.inflate(R.layout.promo_fragment, null);
		text = (WebView) view.findViewById(R.id.textViewPromoText);
		WebSettings webSettings = text.getSettings();
		webSettings.setDefaultTextEncodingName("utf-8");
		// Stays empty if the package lookup below fails, so the mail body just ends after the
		// label.
		String version = "";
		// get versionName 
		try {
			PackageManager packageManager = getActivity()
					.getPackageManager();
			PackageInfo packageInfo = packageManager.getPackageInfo(getActivity().getPackageName(), 0);

			version = packageInfo.versionName;
		} catch (Exception e) {
			// this should never happen (it's our package)
			Log.e("CustomExceptionHandler", "Error", e);
		}finally{
			// Runs whether or not the version lookup succeeded.
			if (mode == MainActivity.CONTACT_MODE) {
				// In the mailto body, %20 stands for a space and %0A for a line break, so each
				// device detail lands on its own line in the drafted mail.
				String htmlText1 = getResources().getString(
						R.string.contact_text)
						+ "<br>"
						+ "<a href=\"mailto:"
						+ getResources().getString(R.string.promo_mail)
						+ "?&subject="
						+ getResources().getString(R.string.app_name)
						+ ": "
						+ getString(R.string.mail_topic)
						+ "&body=model:%20"
						+ Build.MODEL
						+ ",%0Awersja systemu:"
						+ android.os.Build.VERSION.RELEASE
						+ ",%0Awersja aplikacji:"
						+ version
						+ " \" >"
						+ getResources().getString(R.string.contact_text2)
						+ "</a><br> "
						+ getResources().getString(R.string.contact_text3)
						+ "<br>"
						+ getResources().getString(R.string.privacy_policy)
						+ "<br><a href=\"" 
						+ getResources().getString(R.string.privacy_policy_link)
						+ "\">"
						+ getResources().getString(R.string.privacy_policy_link)
						+ "</a>";
				// The encoding is passed explicitly so non-ASCII characters in the resource
				// strings display correctly.
				text.loadDataWithBaseURL(null, htmlText1, "text/html", "utf-8", null);
			}
			}  
		return view;
	}
}
