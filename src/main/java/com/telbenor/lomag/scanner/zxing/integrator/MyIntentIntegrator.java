package com.telbenor.lomag.scanner.zxing.integrator;

import android.app.Activity;
import android.content.Intent;

import com.telbenor.lomag.scanner.ScanningActivity;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;

import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

/**
 * Starts the scanner for a file, limited to the barcode formats enabled in the settings.
 */
public class MyIntentIntegrator {
	/**
	 * The format names as SettingsFragment stores them, each followed by its ZXing BarcodeFormat
	 * name.
	 */
	private static final String[][] FORMATS = {
			{"QR_CODE", "QR_CODE"}, {"DATAMATRIX", "DATA_MATRIX"}, {"UPC_E", "UPC_E"},
			{"UPC_A", "UPC_A"}, {"EAN_8", "EAN_8"}, {"EAN_13", "EAN_13"}, {"CODE_39", "CODE_39"},
			{"CODE_128", "CODE_128"}, {"ITF", "ITF"}, {"PDF_417", "PDF_417"}, {"CODE_93", "CODE_93"}};

	public static void initiateScan(Activity activity, ZXingLibConfig config, long fileId,
			String fileName, int type) {
		Intent intent = new Intent(activity, ScanningActivity.class);
		intent.putExtra("file_id", fileId);
		intent.putExtra("file_name", fileName);
		intent.putExtra(ZXingLibConfig.INTENT_KEY, config);
		String codes = getScanString(new DefaultDataMemory(activity));
		if (codes != null) {
			intent.putExtra("SCAN_FORMATS", codes);
		}
		activity.startActivity(intent);
	}

	/**
	 * The enabled formats joined with commas, e.g. "QR_CODE,DATA_MATRIX", or null when none is
	 * enabled.
	 */
	public static String getScanString(DefaultDataMemory ddm) {
		StringBuilder sb = new StringBuilder();
		for (String[] format : FORMATS) {
			if (ddm.isCode(format[0])) {
				if (sb.length() > 0) {
					sb.append(',');
				}
				sb.append(format[1]);
			}
		}
		return sb.length() == 0 ? null : sb.toString();
	}
}
