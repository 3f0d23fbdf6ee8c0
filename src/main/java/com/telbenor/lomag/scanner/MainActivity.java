/*
 * Hosts the scanner's main screen. It swaps fragments into one container and answers the callbacks
 * its fragments and dialogs raise. Scanning starts either through the barcode integrator or
 * through CustomTypeDialogFragment, depending on the stored scan type; type 4 is custom mode. The
 * custom session lives in static fields of CustomTypeDialogFragment and CustomTypesListAdapter,
 * which the back and cancel paths clear together. The current file id is held in fileId and
 * mirrored into DefaultDataMemory. A Google API client connects between onStart and onStop so
 * onConnected can cache the last location statically.
 */
package com.telbenor.lomag.scanner;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.location.Location;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.util.Log;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationServices;
import com.telbenor.lomag.scanner.adapters.CustomTypesListAdapter;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.fragments.ConfirmationDialog;
import com.telbenor.lomag.scanner.fragments.CustomModeSettingsFragment;
import com.telbenor.lomag.scanner.fragments.CustomTypeDialogFragment;
import com.telbenor.lomag.scanner.fragments.EmailFragment;
import com.telbenor.lomag.scanner.fragments.ExportDialogFragment;
import com.telbenor.lomag.scanner.fragments.FileListFragment;
import com.telbenor.lomag.scanner.fragments.FileSelectorFragment;
import com.telbenor.lomag.scanner.fragments.MainFragment;
import com.telbenor.lomag.scanner.fragments.NewFileDialogFragment;
import com.telbenor.lomag.scanner.fragments.PromotionFragment;
import com.telbenor.lomag.scanner.fragments.SettingsFragment;
import com.telbenor.lomag.scanner.fragments.UnlockDialog;
import com.telbenor.lomag.scanner.utils.UnCaughtException;
import com.telbenor.lomag.scanner.zxing.integrator.MyIntentIntegrator;

import java.util.ArrayList;

import jim.h.common.android.lib.zxing.config.ZXingLibConfig;

public class MainActivity extends ActionBarActivity implements FileListFragment.OnFileSelectedListener,
        MainFragment.OnMainMenuButtonClickedListener,
        NewFileDialogFragment.StartNewFileListener, ExportDialogFragment.ExportDialogListener,
        SettingsFragment.OnSettingsConfirmedListener, ConfirmationDialog.OnFileRemoved,
        PromotionFragment.OnPromoButtonClickedListener, CustomTypeDialogFragment.CustomDialogListener,
        com.google.android.gms.common.api.GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener,
        CustomTypesListAdapter.CustomScanListener {

    /**
     * Intent extra key. When it is true, the activity was opened to resume a file, and backing
     * out, cancelling or declining a settings change then finishes it.
     */
    public static final String CONTINUE_FILE_TAG = "continue_file";
    public static final String CUSTOM_DIALOG_TAG = "custom dialog";
    public static final String MODE_TAG = "mode";
    /**
     * Key used both as an intent extra and as a fragment argument. In edit mode continueFileCustom
     * leaves the static scan position untouched.
     */
    public static final String EDIT_TAG = "edit";
    /**
     * Mode value that PromoActivity also uses as its default; it selects the help title there.
     */
    public static final int CONTACT_MODE = 2;

    private static final int CODE_CONTINUE_SCAN = 123;
    private FileItem fileItem;
    private FileListFragment fileListFragment;
    /**
     * -1 means no current file; onFragmentResume and dataPreview test for it.
     */
    private long fileId;
    private CustomTypeDialogFragment customDialogFragment;
    /**
     * Barcode returned by ScanningActivity, held until onPostResume hands it to the open custom
     * dialog, then reset to empty.
     */
    private String customTypeBarcode = "";
    /**
     * Request code for the ScanningActivity started by scanCodeforCustomType.
     */
    private static final int CODE = 265;
    /**
     * Set in onActivityResult and consumed in onPostResume. The result arrives before the activity
     * resumes, so delivery to the dialog is deferred.
     */
    private boolean onActivityResultCode = false;
    private boolean fromHistory = false;
    private boolean onEdit = false;
    /**
     * Static so other classes can read it; onCreate resolves it from the resource default and the
     * stored value.
     */
    public static boolean full_version;
    /**
     * Filled only by onConnected, so it stays unset until the client connects.
     */
    public static Location mLastLocation;
    public static GoogleApiClient mGoogleApiClient;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        // The default handler applies to every thread of the process and is installed again on
        // each creation.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));

        // The resource string is the build default. It goes to DefaultDataMemory.isFullVersion,
        // and whatever that returns is written back and used.
        full_version= Boolean.parseBoolean(getResources().getString(R.string.full_version));
        DefaultDataMemory ddm= new DefaultDataMemory(this);
        full_version= ddm.isFullVersion(full_version);
        ddm.setFullVerison(full_version);
        Log.i(MainActivity.class.getName(), "full version: "+full_version);

        // Both flags are read from the launching intent, not from saved state, so a recreated
        // activity reads them again.
        fromHistory = this.getIntent().getBooleanExtra(CONTINUE_FILE_TAG, false);
        onEdit = this.getIntent().getBooleanExtra(EDIT_TAG, false);

        // Without Play services the client is not built here, and onStart and onStop touch it only
        // when it is non-null.
        int status = GooglePlayServicesUtil.isGooglePlayServicesAvailable(getApplicationContext());
        if(status == ConnectionResult.SUCCESS){
            buildGoogleApiClient();
        }

        // Only on first creation; after recreation the fragment manager restores the previous
        // screen, and init would replace it.
        if (savedInstanceState == null) {
            init();
        }

        // Resumes the file that CustomTypeDialogFragment.currentFileId points at. It is guarded by
        // the same check so a rotation does not restart scanning.
        if (fromHistory && savedInstanceState == null) {
            contiuneScanning(CustomTypeDialogFragment.currentFileId);
        }

        // Old-file cleanup runs off the main thread on every creation, including recreation.
        new RemoveOldFilesTask().execute();
    }

    /**
     * Registers this activity for connection and failure callbacks. Building does not connect;
     * onStart does.
     */
    protected synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
    }

    @Override
    public void onStart() {
        super.onStart();
        // A non-null static custom dialog means a custom session is still open, so the action bar
        // is shown again with the app title.
        if (CustomTypeDialogFragment.customTypeDialogFragment != null) {
            displayBackStack(getSupportFragmentManager());
            ActionBar actionBar = getSupportActionBar();
            actionBar.show();
            actionBar.setTitle(R.string.app_name);
        }
        if (mGoogleApiClient != null){
            mGoogleApiClient.connect();
        }
    }

    @Override
    protected void onPostResume() {
        displayBackStack(getSupportFragmentManager());
        // A cancelled scan still sets the flag. customTypeBarcode is then still empty, so the
        // dialog receives an empty string.
        if (onActivityResultCode) {
            Log.i("LoMagScannerApp", "MainActivity - onActivityResult - result code");
            if (CustomTypeDialogFragment.customTypeDialogFragment != null) {
                CustomTypeDialogFragment.customTypeDialogFragment.setBarcode(customTypeBarcode);
            }
            // Cleared even when no dialog is open, so the barcode cannot reach a later session.
            customTypeBarcode = "";
            onActivityResultCode = false;
        }

        // Hidden on every resume; custom screens show the bar again through their own callbacks.
        getSupportActionBar().hide();
        super.onPostResume();
    }

    @Override
    public void onStop() {
        // onStart connects the client again.
        if (mGoogleApiClient != null) {
            mGoogleApiClient.disconnect();
        }
        super.onStop();
    }

    /**
     * MainFragment is the root and is not put on the back stack, so back from it leaves the
     * activity.
     */
    private void init() {
        Fragment newFragment = new MainFragment();
        String newFragmentTag = getResources().getString(R.string.file_explore);
        FragmentReplace(newFragment, newFragmentTag, false);
        getSupportActionBar().hide();
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Replaces whatever occupies fragment_container, using the shared enter, exit and pop
     * animations. When addToBackStack is true, the tag also names the back stack entry. commit is
     * asynchronous, so the log that follows may not yet show the new entry.
     */
    private void FragmentReplace(Fragment fragment, String tag, boolean addToBackStack) {
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit,
                R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.fragment_container, fragment, tag);
        if (addToBackStack) {
            ft.addToBackStack(tag);
        }
        ft.commit();
        displayBackStack(getSupportFragmentManager());
    }

    /**
     * Opens the custom-type fragment for an existing file. Outside edit mode the next position is
     * one past the stored code count: a file with 5 codes continues at position 6.
     */
    public void continueFileCustom(long fileId) {
        if (!onEdit) {
            ScanningHistoryDatabase db = new ScanningHistoryDatabase(this);
            CustomTypeDialogFragment.position = db.getCodeCountForFile(fileId) + 1;
            db.close();
        }
        Fragment newFragment = new CustomTypeDialogFragment();
        Bundle b = new Bundle();
        b.putBoolean(EDIT_TAG, onEdit);
        newFragment.setArguments(b);
        ((CustomTypeDialogFragment) newFragment).setEdit(onEdit);

        String newFragmentTag = CUSTOM_DIALOG_TAG;
        FragmentReplace(newFragment, newFragmentTag, true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(R.string.app_name);
    }

    /**
     * ConfirmationDialog receives the file id together with wrong_settings set, so it opens as the
     * mismatch prompt rather than a plain confirmation.
     */
    public void openWrongTypeDialog() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ConfirmationDialog confDialog = new ConfirmationDialog();
        Bundle arguments = new Bundle();
        arguments.putLong("file_id", fileId);
        arguments.putBoolean("wrong_settings", true);
        confDialog.setArguments(arguments);
        confDialog.show(fragmentManager, "dialog");
    }

    /**
     * Makes id the current file in the field, in DefaultDataMemory and in
     * CustomTypeDialogFragment, then picks a path. In custom mode the file's stored format must
     * equal the current custom format, or else the wrong-type dialog opens. In other modes the
     * file's format must be empty before the integrator starts with the file name and scan type.
     */
    private void contiuneScanning(long id) {
        fileId = id;
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(this);
        String format = db.readDataTypesFormatForDocument(fileId);
        DefaultDataMemory ddm = new DefaultDataMemory(this);
        ddm.setActualFileId(fileId);
        CustomTypeDialogFragment.currentFileId = fileId;

        if (ddm.getScanType() == 4) { /// custom mode -> list of data types
            String currentFormat = db.readCurrentTypesFormat();
            // Each branch closes the database before any dialog or scanner starts, and
            // continueFileCustom opens its own connection.
            db.close();
            if (format.equals(currentFormat)) {
                continueFileCustom(fileId);
            } else {
                openWrongTypeDialog();
            }
        } else { ///other modes
            if (!format.equals("")) {
                db.close();
                openWrongTypeDialog();
            } else {
                FileItem file = db.readFileInfo(fileId);
                db.close();
                // Front light and vibration on decode are enabled for every integrator scan
                // started from this activity.
                ZXingLibConfig zxingLibConfig = new ZXingLibConfig();
                zxingLibConfig.useFrontLight = true;
                zxingLibConfig.vibrateOnDecoded = true;
                MyIntentIntegrator.initiateScan(this, zxingLibConfig, fileId, file.getName(), ddm.getScanType());
            }
        }
    }

    @Override
    public void onFileSelected(long id, String name, boolean scanIsNextItem) {
        // true resumes scanning into the file; false opens HistoryDetailsActivity with the file's
        // id and name.
        if (!scanIsNextItem) { // go to file details
            Intent i = new Intent(this, HistoryDetailsActivity.class);
            i.putExtra("file_id", id);
            i.putExtra("file_name", name);
            startActivity(i);
        }
        else { // continue scanning & saving data for selected file
            contiuneScanning(id);
        }
    }

    @Override
    public void addFile() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        NewFileDialogFragment catchContent = new NewFileDialogFragment();
        catchContent.show(fragmentManager, "dialog");
    }

    @Override
    public void scanCodeforCustomType(ArrayList<String> scannedFieldsNames) {
        Log.i("LoMagScannerApp", "MainActivity - scanCodeforCustomType - start Scanning activity from main, filedNames: " + scannedFieldsNames);
        DefaultDataMemory ddm = new DefaultDataMemory(this);
        Intent scanIntent = new Intent(MainActivity.this, ScanningActivity.class);
        scanIntent.putExtra("new_item", true);
        String codes = MyIntentIntegrator.getScanString(ddm);
        if (codes != null) {
            scanIntent.putExtra("SCAN_FORMATS", codes);
        }
        ScanningActivity.scannedFieldNames = scannedFieldsNames;
        startActivityForResult(scanIntent, CODE);
    }

    @Override
    public void continueFile() {
        // Same list as fileExplore, but with NEXT_ACTION_ID set to true, and it is not kept in
        // fileListFragment.
        Fragment newFragment = new FileListFragment();
        String newFragmentTag = getResources().getString(R.string.file_explore);
        Bundle arguments = new Bundle();
        arguments.putBoolean(FileListFragment.NEXT_ACTION_ID, true);
        newFragment.setArguments(arguments);
        FragmentReplace(newFragment, newFragmentTag, true);
    }

    @Override
    public void dataPreview() {
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(this);
        // deleteFileIfEmpty has a side effect. An empty current file is deleted here and reported
        // with the export error toast instead of opening details.
        if (fileId == -1 || db.deleteFileIfEmpty(fileId)) {
            Toast.makeText(this, R.string.file_export_error, Toast.LENGTH_LONG).show();
        } else {
            onFileSelected(fileId, fileItem.getName(), false);
        }
        db.close();
    }

    @Override
    public void fileExplore() {
        // Kept in a field so onFileRemoved can remove rows from this instance.
        fileListFragment = new FileListFragment();
        String newFragmentTag = getResources().getString(R.string.file_explore);
        Bundle arguments = new Bundle();
        arguments.putBoolean(FileListFragment.NEXT_ACTION_ID, false);
        fileListFragment.setArguments(arguments);
        FragmentReplace(fileListFragment, newFragmentTag, true);
    }

    @Override
    public void sendFile() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        ExportDialogFragment catchContent = new ExportDialogFragment();
        catchContent.show(fragmentManager, "dialog");
    }

    @Override
    public void goToSettings() {
        Fragment newFragment = new SettingsFragment();
        String newFragmentTag = getResources().getString(R.string.file_explore);
        FragmentReplace(newFragment, newFragmentTag, true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(R.string.settings);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the ScanningActivity result is deferred; a photo result is applied at once.
        if (requestCode == CODE) {
            //if read code return code from item from list
            if (data != null) {
                customTypeBarcode = data.getStringExtra("new_item");
            }
            onActivityResultCode = true;
        } else if (requestCode == CustomTypesListAdapter.REQUEST_IMAGE_CAPTURE) {
            // The photo is taken from CustomTypesListAdapter.imagePath only on RESULT_OK with no
            // returned data.
            if (resultCode == RESULT_OK && data == null) {
                CustomTypeDialogFragment.customTypeDialogFragment.setPhoto(CustomTypesListAdapter.imagePath);
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onNewFileDialogPositiveClick(long fileId, String fileName) {
        this.fileId = fileId;
        DefaultDataMemory ddm = new DefaultDataMemory(this);
        ddm.setActualFileId(fileId);
        int type = ddm.getScanType();
        if (type != 4) {
            ZXingLibConfig zxingLibConfig = new ZXingLibConfig();
            zxingLibConfig.useFrontLight = true;
            zxingLibConfig.vibrateOnDecoded = true;
            MyIntentIntegrator.initiateScan(this, zxingLibConfig, fileId, fileName, type);
        } else {
            CustomTypeDialogFragment.currentFileId = fileId;
            CustomTypeDialogFragment.position = 0;
            Fragment newFragment = new CustomTypeDialogFragment();
            String newFragmentTag = CUSTOM_DIALOG_TAG;
            FragmentReplace(newFragment, newFragmentTag, true);
            getSupportActionBar().show();
            getSupportActionBar().setTitle(R.string.app_name);
        }
    }

    @Override
    public void onFragmentResume() {
        DefaultDataMemory ddm = new DefaultDataMemory(this);
        fileId = ddm.getActualFileId();
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(this);
        if ((fileId != -1 && db.deleteFileIfEmpty(fileId))) {
            fileId = -1;
        }
        if (fileId != -1) {
            fileItem = db.readFileInfo(fileId);
        } else {
            fileItem = null;
        }
        db.close();
        if (fileItem == null) {
            fileId = -1;
        }
        // The action bar stays visible while a custom session is open.
        if (CustomTypeDialogFragment.customTypeDialogFragment == null) {
            getSupportActionBar().hide();
        }
    }

    @Override
    public void onEmailButtonClicked() {
        // Needs the file that onFragmentResume resolved; otherwise shows the same export error
        // toast as dataPreview.
        if (fileItem != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            EmailFragment emailFragment = new EmailFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("file_id", fileId);
            arguments.putString("file_name", fileItem.getName());
            emailFragment.setArguments(arguments);
            emailFragment.show(fragmentManager, "dialog");
        } else {
            String error = getResources().getString(R.string.file_export_error);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onExportFileButtonClicked() {
        if (fileItem != null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FileSelectorFragment fileSelectorfragment = new FileSelectorFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("file_id", fileId);
            arguments.putString("file_name", fileItem.getName());
            fileSelectorfragment.setArguments(arguments);
            fileSelectorfragment.show(fragmentManager, "dialog");
        } else {
            String error = getResources().getString(R.string.file_export_error);
            Toast.makeText(this, error, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onSettingsConfirmed() {
        // Leaves settings through onBackPressed, which also clears the custom session statics and
        // finishes a history launch.
        onBackPressed();
    }

    @Override
    public void onCodeRemoved(int position) {
        // not used
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        onBackPressed();
        return null;
    }

    @Override
    public void onFileRemoved(int position) {
        // Only the list opened by fileExplore is held in the field, so a list opened by
        // continueFile is not updated here.
        if (fileListFragment != null) {
            fileListFragment.remove(position);
        }
    }

    @Override
    public void onLogoClicked() {
        Fragment newFragment = new PromotionFragment();
        // Empty tag, so this back stack entry has no name.
        FragmentReplace(newFragment, "", true);
        getSupportActionBar().show();
        getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public void onPromoButtonClicked() {
        Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.web_url)));
        startActivity(browserIntent);
    }

    @Override
    public void onCustomTypeChoosed() {
        CustomModeSettingsFragment fragment = new CustomModeSettingsFragment();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit,
                R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.fragment_container, fragment, "custom_type_setting");
        ft.addToBackStack("custom_type_setting");
        ft.commit();
        getSupportActionBar().show();
        getSupportActionBar().setTitle(R.string.configure_custom_typ);
    }

    @Override
    public void onSettingsOpened() {
        getSupportActionBar().show();
        getSupportActionBar().setTitle(R.string.settings);
    }

    @Override
    public void onCustomDialogPositiveClick(double count, Fragment f) {
        //reset custom list of data types when you start a new session
        CustomTypeDialogFragment.currentDataTypes = null;
        CustomTypesListAdapter.reset();

        customDialogFragment = new CustomTypeDialogFragment();
        getSupportFragmentManager().popBackStack();
        FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
        ft.setCustomAnimations(R.anim.enter, R.anim.exit,
                R.anim.pop_enter, R.anim.pop_exit);
        ft.replace(R.id.fragment_container, customDialogFragment, CUSTOM_DIALOG_TAG);
        ft.addToBackStack("custom dialog");
        ft.commit();
        displayBackStack(getSupportFragmentManager());
        getSupportActionBar().show();
        getSupportActionBar().setTitle(R.string.app_name);
    }

    @Override
    public void onCustomDialogNegativeClick(double count, Fragment f) {
        getSupportFragmentManager().popBackStack();
        displayBackStack(getSupportFragmentManager());
        CustomTypeDialogFragment.customTypeDialogFragment = null;
        CustomTypeDialogFragment.currentDataTypes = null;
        CustomTypesListAdapter.reset();
        if (fromHistory) {
            finish();
        }
    }

    @Override
    public void onCustomBackButtonClick() {
        CustomTypeDialogFragment.customTypeDialogFragment = null;
        CustomTypeDialogFragment.currentDataTypes = null;
        CustomTypesListAdapter.reset();
        this.getSupportActionBar().hide();
        getSupportFragmentManager().popBackStack();
    }

    @Override
    public void onBackPressed() {
        // super runs first, so the fragment pop or activity finish happens before the statics are
        // cleared. A history launch finishes here whether or not the stack had entries.
        super.onBackPressed();
        CustomTypeDialogFragment.customTypeDialogFragment = null;
        CustomTypeDialogFragment.currentDataTypes = null;
        CustomTypesListAdapter.reset();
        if (fromHistory) {
            finish();
        }
    }

    @Override
    public void onCustomDialogCreated(CustomTypeDialogFragment customTypeDialogFragment) {
        Log.i("LoMagScannerApp", "MainActivity - onCustomDialogCreated");
        customDialogFragment = customTypeDialogFragment;
    }

    @Override
    public void onConnected(Bundle bundle) {
        if (mGoogleApiClient != null) {
            // getLastLocation may return null when no fix is known; the value is cached statically
            // regardless.
            mLastLocation =  LocationServices.FusedLocationApi.getLastLocation(
                    mGoogleApiClient);
        }
        else
            Log.w(MainActivity.class.getName(),"could not get the last location");

        Log.i(MainActivity.class.getName(), "connected");
    }
    @Override
    public void onConnectionSuspended(int i) {
        Log.i(MainActivity.class.getName(), "connection susspended");
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Log.i(MainActivity.class.getName(), "connection failed");
    }

    /**
     * Runs DefaultDataMemory.removeOldFiles off the main thread; the result is ignored and the
     * task keeps a reference to the activity while it runs.
     */
    private class RemoveOldFilesTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... nothing) {
            DefaultDataMemory ddm = new DefaultDataMemory(MainActivity.this);
            ddm.removeOldFiles();
            return null;
        }
    }

    /**
     * Debug helper that only logs each back stack entry's name and leaves the stack unchanged. It
     * is public static so other classes can pass their own manager.
     */
    public static void displayBackStack(FragmentManager fm) {
        int n = fm.getBackStackEntryCount();
        String name;
        Log.d("Backstack log", "There are " + n + " entries");
        for (int i = 0; i < n; i++) {
            name = fm.getBackStackEntryAt(i).getName();
            Log.d("Backstack log", "entry " + i + ": " + name);
        }
    }

    @Override
    public void onSettingChange(boolean shouldChange, long id) {
        if (shouldChange) {
            DefaultDataMemory ddm = new DefaultDataMemory(MainActivity.this);
            if (ddm.getScanType() == 4) { /// custom mode -> list of data types
                continueFileCustom(id);
            } else { ///other modes
                ScanningHistoryDatabase db = new ScanningHistoryDatabase(MainActivity.this);
                FileItem file = db.readFileInfo(fileId);
                db.close();
                ZXingLibConfig zxingLibConfig = new ZXingLibConfig();
                zxingLibConfig.useFrontLight = true;
                zxingLibConfig.vibrateOnDecoded = true;
                MyIntentIntegrator.initiateScan(MainActivity.this, zxingLibConfig, fileId, file.getName(), ddm.getScanType());
            }
        } else {
            if (fromHistory) {
                finish();
            }
        }
    }

    @Override
    public void onUnlockFullVersion() {
        FragmentManager fragmentManager = getSupportFragmentManager();
        UnlockDialog unlockDialog = new UnlockDialog();
        unlockDialog.show(fragmentManager, "dialog");
    }

    @Override
    public void onBuyFullVersionClicked (){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telbenor.lomag.scanner.pay")));
        } catch(ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.telbenor.lomag.scanner.pay")));
        }
    }

    @Override
    public void onBuyLomagMobile (){
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.telbenor.lomag.warehousemanagementfree")));
        } catch(ActivityNotFoundException anfe) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=com.telbenor.lomag.warehousemanagementfree")));
        }
    }

    @Override
    public void onBuyLomagWin() {
        onLogoClicked();
    }

    @Override
    public void onBuyFullVersion() {
        onBuyFullVersionClicked();
    }

    @Override
    public void onHelpClicked() {
        Intent i = new Intent(this, PromoActivity.class);
        i.putExtra(MODE_TAG, CONTACT_MODE);
        startActivity(i);
    }
}
