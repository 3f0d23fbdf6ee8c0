/*
 * Wraps two private SharedPreferences files: one holds the user's settings, the other maps each
 * made attachment's path to the time it was made. Every setter commits synchronously, so a value
 * can be read back as soon as the call returns. addFile and removeOldFiles work only on the
 * attachment file: removeOldFiles deletes from disk and forgets each attachment older than
 * ATTACHMENT_AGE.
 */
package com.telbenor.lomag.scanner.data;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import java.io.File;
import java.util.Date;
import java.util.Map;

/**
 * The app's stored settings. Every getter falls back to the default its callers expect when
 * nothing is stored yet.
 */
public class DefaultDataMemory {
	private static final String PREFERENCES_NAME = "scanner_settings";
	private static final String ATTACHMENTS_NAME = "scanner_attachments";
	private static final String SCAN_TYPE = "scan_type";
	private static final String SCAN_GAP = "scan_gap";
	private static final String AUTO_SCAN = "auto_scan";
	private static final String AUTO_SCAN_IN_CUSTOM_MODE = "auto_scan_in_custom_mode";
	private static final String ORIENTATION_MODE = "orientation_mode";
	private static final String ACTUAL_FILE_ID = "actual_file_id";
	private static final String DEFAULT_EMAIL = "default_email";
	private static final String DEFAULT_FILE_PATH = "default_file_path";
	private static final String FULL_VERSION = "full_version";
	/**
	 * A format's switch is stored under this prefix plus the format name, for example
	 * "code_QR_CODE".
	 */
	private static final String CODE_PREFIX = "code_";
	/**
	 * Made attachments are kept this long, in milliseconds, before removeOldFiles deletes them.
	 */
	private static final long ATTACHMENT_AGE = 24 * 60 * 60 * 1000L;

	private final SharedPreferences preferences;
	/**
	 * Every entry in this file is a path key with a long time value. removeOldFiles casts each
	 * value to Long, so nothing else may be stored here.
	 */
	private final SharedPreferences attachments;

	public DefaultDataMemory(Context context) {
		preferences = context.getSharedPreferences(PREFERENCES_NAME, Context.MODE_PRIVATE);
		attachments = context.getSharedPreferences(ATTACHMENTS_NAME, Context.MODE_PRIVATE);
	}

	public int getScanType() {
		return preferences.getInt(SCAN_TYPE, 0);
	}

	public void setScanType(int type) {
		preferences.edit().putInt(SCAN_TYPE, type).commit();
	}

	public long getScanGap() {
		// Returns 2000 until a gap has been saved.
		return preferences.getLong(SCAN_GAP, 2000);
	}

	public void setScanGap(long gap) {
		preferences.edit().putLong(SCAN_GAP, gap).commit();
	}

	/**
	 * The fallback comes from the caller, so different screens may assume different defaults until
	 * the user saves a value.
	 */
	public boolean isAutoScan(boolean defaultValue) {
		return preferences.getBoolean(AUTO_SCAN, defaultValue);
	}

	public void setAutoScan(boolean autoScan) {
		preferences.edit().putBoolean(AUTO_SCAN, autoScan).commit();
	}

	public boolean isAutoScanInCustomMode(boolean defaultValue) {
		return preferences.getBoolean(AUTO_SCAN_IN_CUSTOM_MODE, defaultValue);
	}

	public void setAutoScanInCustomMode(boolean autoScan) {
		preferences.edit().putBoolean(AUTO_SCAN_IN_CUSTOM_MODE, autoScan).commit();
	}

	public int getOrientationMode() {
		return preferences.getInt(ORIENTATION_MODE, 0);
	}

	public void setOrientationMode(int mode) {
		preferences.edit().putInt(ORIENTATION_MODE, mode).commit();
	}

	public long getActualFileId() {
		// -1 means no file is current yet.
		return preferences.getLong(ACTUAL_FILE_ID, -1);
	}

	public void setActualFileId(long fileId) {
		preferences.edit().putLong(ACTUAL_FILE_ID, fileId).commit();
	}

	public String getDefaultEmail() {
		return preferences.getString(DEFAULT_EMAIL, "");
	}

	public void setDefaultEmail(String email) {
		preferences.edit().putString(DEFAULT_EMAIL, email).commit();
	}

	public String getDefaultFilePath() {
		// Falls back to the root of external storage.
		return preferences.getString(DEFAULT_FILE_PATH,
				Environment.getExternalStorageDirectory().getAbsolutePath());
	}

	public void setDefaultFilePath(String path) {
		preferences.edit().putString(DEFAULT_FILE_PATH, path).commit();
	}

	/**
	 * code is a barcode format name as SettingsFragment gives it, e.g. "QR_CODE" or "DATAMATRIX".
	 * Every format is on until it is switched off.
	 */
	public boolean isCode(String code) {
		// Each format reads as enabled until setCode stores false for it. With nothing stored,
		// MyIntentIntegrator therefore asks for every format.
		return preferences.getBoolean(CODE_PREFIX + code, true);
	}

	public void setCode(String code, boolean enabled) {
		preferences.edit().putBoolean(CODE_PREFIX + code, enabled).commit();
	}

	public boolean isFullVersion(boolean defaultValue) {
		return preferences.getBoolean(FULL_VERSION, defaultValue);
	}

	/**
	 * Called by the tests to turn on the full version before the app starts.
	 */
	public void setFullVerison(boolean fullVersion) {
		preferences.edit().putBoolean(FULL_VERSION, fullVersion).commit();
	}

	/**
	 * Records a made attachment with the time it was made, so removeOldFiles can delete it later.
	 */
	public void addFile(String path, Date date) {
		// The path is the key, so adding the same path again only replaces its stored time.
		attachments.edit().putLong(path, date.getTime()).commit();
	}

	/**
	 * Deletes the recorded attachments older than ATTACHMENT_AGE and forgets them.
	 */
	public void removeOldFiles() {
		// A single time is used for the whole pass. A file added 25 hours ago gives 90,000,000 ms,
		// which is more than the 86,400,000 ms limit, so it is deleted; one added 23 hours ago is
		// kept.
		long now = new Date().getTime();
		SharedPreferences.Editor editor = attachments.edit();
		// Removals go through the editor and not through the map being iterated. They take effect
		// only at the single commit after the loop.
		for (Map.Entry<String, ?> entry : attachments.getAll().entrySet()) {
			if (now - (Long) entry.getValue() > ATTACHMENT_AGE) {
				// The result of delete is not checked, so the entry is forgotten even when the
				// file could not be deleted or was already gone.
				new File(entry.getKey()).delete();
				editor.remove(entry.getKey());
			}
		}
		editor.commit();
	}
}
