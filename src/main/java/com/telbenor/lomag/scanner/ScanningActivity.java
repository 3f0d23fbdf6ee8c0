/*
 * Camera scanning screen that takes each barcode decoded by the capture superclass and, depending
 * on a scan type read from stored settings, saves it to a scanning history database under a file
 * id, asks for a count or price in a dialog, pairs it with a following serial code, or collects
 * one value per custom field before returning. handleDecode is the centre: it filters decodes
 * through isScanningDisabled and isScanningAllowed, locks further decoding, dispatches on type,
 * then either waits for a dialog callback or starts a timer. startNextScan unlocks decoding and
 * resets the prompt text. The auto scan, orientation and flash toggles are menu driven, and the
 * first two are persisted in DefaultDataMemory. Scan state survives recreation through
 * onSaveInstanceState and the restore branch of onCreate.
 */
package com.telbenor.lomag.scanner;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;

import com.google.zxing.Result;
import com.telbenor.lomag.scanner.adapters.CustomTypesListAdapter;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.ScanItem;
import com.telbenor.lomag.scanner.data.entities.ScanItemBarcodeOnly;
import com.telbenor.lomag.scanner.data.entities.ScanItemCount;
import com.telbenor.lomag.scanner.data.entities.ScanItemPrice;
import com.telbenor.lomag.scanner.data.entities.ScanItemSerial;
import com.telbenor.lomag.scanner.fragments.CountDialogFragment;
import com.telbenor.lomag.scanner.fragments.PriceDialogFragment;
import com.telbenor.lomag.scanner.utils.UnCaughtException;
import com.telbenor.lomag.scanner.zxing.MyTimerTask;

import java.util.ArrayList;
import java.util.Timer;

import jim.h.common.android.lib.zxing.CaptureActivity;
import jim.h.common.android.lib.zxing.camera.CameraManager;

public class ScanningActivity extends CaptureActivity  implements PriceDialogFragment.PriceDialogListener
        , CountDialogFragment.CountDialogListener
        , View.OnClickListener{

    /**
     * Keys for the saved instance state; NEW_ITEM_MODE is also the incoming intent flag and the
     * key under which a scanned code is returned to the caller.
     */
    public static final String BARCODE_TAG = "barcode";
    public static final String AUTO_SCAN_TAG = "auto_scan";
    public static final String IS_SCAN_ALLOWED_TAG = "is_allowed";
    public static final String ORIENTATION_MODE = "orientation_mode";
    public static final String IS_SCANNING_DISABLED = "is_disabled";
    public static final String NEW_ITEM_MODE = "new_item";
    public static final String IS_FLASH_TAG = "is_flash";
    public final static String SCANNED_FIELD_NAMES_TAG = "scannedNames";

    /**
     * Menu presses cycle these three values in order via (mode + 1) % 3, and setOrientationMode
     * maps each to a requested screen orientation; any other value leaves orientation and icon
     * unchanged.
     */
    public static final int ORIENTATION_MODE_CHANGEABLE = 0;
    public static final int ORIENTATION_MODE_PORTRAIT = 1;
    public static final int ORIENTATION_MODE_LANDSCAPE = 2;

    /**
     * Static list of custom field names; when it is non-empty and custom auto scan is enabled, its
     * entries are prompted one at a time, in list order.
     */
    public static ArrayList<String> scannedFieldNames;

    /**
     * Static so a task scheduled by an earlier instance can be rebound to a recreated activity in
     * onCreate.
     */
    static MyTimerTask timerTask;
    /**
     * True between the first and second decode of a serial pair in type 3; startNextScan also uses
     * it to show the serial prompt.
     */
    private boolean code_scanned;
    /**
     * First code of a serial pair, kept until the second decode saves both.
     */
    private String barcodeWithSerial;
    private Handler handler;
    /**
     * Delay in milliseconds before a started timer first fires; replaced by the stored gap in
     * onCreate.
     */
    private long gapTime =2000;
    private long fileId;
    private String name;
    /**
     * Most recent decoded text; dialog callbacks save against it because they return only count or
     * price.
     */
    private String lastBarcode = "";
    private boolean newItemMode = false;
    /**
     * Dispatch value in handleDecode: 0 barcode only, 1 count, 2 price, 3 serial pair, 5 custom
     * fields; any other value saves nothing and starts no timer.
     */
    private int type;
    private boolean shouldFlashBeOn = false;
    private boolean autoScan = true;
    private boolean isFlashOn;
    /**
     * In manual mode a one-shot permission: the start button sets it and each accepted decode
     * clears it, so one press accepts one code.
     */
    private boolean isScanningAllowed = false;
    private boolean hasFlash;
    private Camera camera;
    Camera.Parameters params;
    /**
     * True from an accepted decode until startNextScan runs; while set, every decode is ignored.
     */
    private boolean isScanningDisabled = false;
    private int orientationMode = ORIENTATION_MODE_CHANGEABLE;

    /**
     * number of values scanned in auto custom scan mode
     */
    private int autoScannedElementsNr;
    /**
     * Codes collected in custom mode in field order; only created when custom mode is switched on
     * in setDataForAutoScanInCustomMode.
     */
    private ArrayList<String> autoScannedElements;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Log.i("LoMagScannerApp", "Scanning Activity - onCreate");

        // Replaces the process-wide default handler, so uncaught exceptions on any thread go to
        // UnCaughtException.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));

        // fileId is -1 when the caller passes no file id, and every save then stores under -1.
        fileId = getIntent().getLongExtra("file_id", -1);
        name = getIntent().getStringExtra("file_name");
        newItemMode = getIntent().getBooleanExtra(NEW_ITEM_MODE, false);
        Log.i("LoMagScannerApp", "ScanningActivity - onCreate - intentData - fileId: "+fileId + " name:"+ name + " newItemMode:" + newItemMode );

        DefaultDataMemory ddm = new DefaultDataMemory(this);

        // On recreation the saved flags win; on first launch auto scan (defaulting to true) and
        // orientation come from settings and are written back, persisting the defaults.
        if (savedInstanceState != null){
            lastBarcode = savedInstanceState.getString(BARCODE_TAG);
            isScanningAllowed = savedInstanceState.getBoolean(IS_SCAN_ALLOWED_TAG);
            autoScan = savedInstanceState.getBoolean(AUTO_SCAN_TAG);
            isScanningDisabled = savedInstanceState.getBoolean(IS_SCANNING_DISABLED);
            orientationMode = savedInstanceState.getInt(ORIENTATION_MODE);

            Log.i("LoMagScannerApp", "lastBarcode:"+ lastBarcode + ", isScanAllowed:"+isScanningAllowed);
        }
        else {
            autoScan = ddm.isAutoScan(true);
            ddm.setAutoScan(autoScan);

            orientationMode = ddm.getOrientationMode();
            ddm.setOrientationMode(orientationMode);
        }

        // Read on every creation, before setDataForAutoScanInCustomMode, which may then override
        // type with 5.
        type = ddm.getScanType();
        gapTime = ddm.getScanGap();

        handler = new Handler();
        code_scanned = false;

        setDataForAutoScanInCustomMode(ddm);

        // In custom mode the first prompt names the first field in scannedFieldNames.
        if (type == 5){
            statusView.setText(String.format(getString(R.string.scan_custom_field), scannedFieldNames.get(0)));
        }
        else {
            statusView.setText(R.string.scan_info);
        }

        // Auto mode needs no start button; each decode is accepted as soon as scanning is
        // unlocked.
        if (autoScan){
            startScan.setVisibility(View.GONE);
            isScanningAllowed = true;
        }

        startScan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.i("LoMagScannerApp", "Scanning Activity - startScanButton - onClickListener");

                isScanningAllowed = true;
            }
        });

        hasFlash = getApplicationContext().getPackageManager()
                .hasSystemFeature(PackageManager.FEATURE_CAMERA_FLASH);

        Log.i("LoMagScannerApp", "ScanningActivity - onCreate - hasFlash: " + hasFlash);

        initActionBar();

        // A timer task from a previous instance is pointed at this instance so it acts on the live
        // activity.
        if (timerTask != null) {
            timerTask.setAvtivity(this);
        }
    }

    /**
     * Enters custom mode only when the setting is on and field names exist; the counter and list
     * restart on every creation, and neither is saved, so a recreated screen begins again at the
     * first field.
     */
    private void setDataForAutoScanInCustomMode(DefaultDataMemory ddm) {
        Log.i("LoMagScannerApp", "Scanning Activity - setDataForAutoScanInCustomMode");
        boolean autoScanModeIsTrue = ddm.isAutoScanInCustomMode(true);

        if(autoScanModeIsTrue && scannedFieldNames != null && !scannedFieldNames.isEmpty()){
            Log.i("LoMagScannerApp", "Scanning Activity - setDataForAutoScanInCustomMode - autoScanModeIsTrue");
            type = 5;
            autoScannedElementsNr = 0;
            autoScannedElements = new ArrayList<>();
        }
    }

    private void initActionBar(){
        Log.i("LoMagScannerApp", "ScanningActivity - initActionBar");

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        actionBar.setTitle("");
    }


    @Override
    protected void resetStatusView() {
        // Overrides the superclass hook so the status text and viewfinder stay visible after a
        // reset.
        statusView.setVisibility(View.VISIBLE);
        viewfinderView.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onResume() {
        // In auto mode scanning is permitted again on every resume, even if a decode cleared it
        // before the pause.
        if (autoScan) {
            isScanningAllowed = true;
        }

        super.onResume();
    }

    @Override
    public void onStart() {
        Log.i("LoMagScannerApp", "Scanning Activity - onStart");

        super.onStart();
    }


    @Override
    public void onStop() {
        Log.i("LoMagScannerApp", "Scanning Activity - onStop");

        super.onStop();
    }

    @Override
    public void handleDecode(Result rawResult, Bitmap barcode) {

        Log.i("LoMagScannerApp", "is scanned disabled:" + isScanningDisabled + ", type:" + type);
        // Decodes that arrive while a previous code is still being handled are dropped entirely.
        if(!isScanningDisabled) {
            lastBarcode = rawResult.getText();

            Log.i("LoMagScannerApp", "ScanningActivity - handleDecode - code: " + lastBarcode + " type: " + type);

            // Manual mode without a start press: the code is recorded in lastBarcode but not acted
            // on, and the camera is restarted so decoding continues.
            if (!isScanningAllowed && !autoScan) {
                startNextScan();
            }
            else {
                // Locks scanning before any handling, so repeated decodes of the same code are
                // ignored until startNextScan, and consumes the manual permission.
                isScanningDisabled = true;
                isScanningAllowed = false;

                super.handleDecode(rawResult, barcode);

                // In new-item mode the single code is returned to the caller; custom mode is
                // excluded so it can keep collecting every field.
                if (newItemMode && type != 5){
                    Log.i("LoMagScannerApp", "Scanning Activity - handleDecode - the code is scanned for adding a new stock item");
                    Intent resultIntent = new Intent();
                    resultIntent.putExtra(ScanningActivity.NEW_ITEM_MODE, lastBarcode);
                    setResult(Activity.RESULT_OK, resultIntent);
                    finish();
                }
                else {
                    Log.i("LoMagScannerApp", "Scanning Activity - handleDecode - the code is scanned NOT for adding a new stock item");
                    FragmentManager fm = getSupportFragmentManager();
                    Bundle bundle = new Bundle();

                    String afterScanString = String.format(getResources().getString(R.string.after_scan_info), lastBarcode);
                    statusView.setText(afterScanString);

                    // Type 0 saves at once, 1 and 2 open dialogs whose callbacks save, 3 needs two
                    // decodes, 5 collects until all fields are filled.
                    switch (type){
                        case 0:
                            Log.i("LoMagScannerApp", "Scanning Activity - handleDecode - the code is type barcode");
                            save(lastBarcode);
                            break;
                        case 1: {
                            Log.i("LoMagScannerApp", "Scanning Activity - handleDecode - the code is type count");
                            CountDialogFragment dialog = new CountDialogFragment();
                            bundle.putInt("type_tag", type);
                            bundle.putString("barcode", lastBarcode);
                            dialog.setArguments(bundle);
                            dialog.show(fm, "dialog");
                            break;
                        }
                        case 2: {
                            Log.i("LoMagScannerApp", "Scanning Activity - handleDecode - the code is type price");
                            PriceDialogFragment dialog = new PriceDialogFragment();
                            bundle.putInt("type_tag", type);
                            bundle.putString("barcode", lastBarcode);
                            dialog.setArguments(bundle);
                            dialog.show(fm, "dialog");
                            break;
                        }
                        case 3:
                            Log.i("LoMagScannerApp", "Scanning Activity - handleDecode - the code is type serial");
                            // Serial pairing example: decoding A stores A and shows the serial
                            // prompt; decoding B then saves (A, B) and clears the flag, so a third
                            // decode starts a new pair.
                            if (!code_scanned) {
                                code_scanned = true;
                                String buf = String.format(getResources().getString(R.string.serial_info_after_code), lastBarcode);
                                statusView.setText(buf);
                                barcodeWithSerial = lastBarcode;
                            } else {
                                code_scanned = false;
                                String afterSerialTxt = String.format(getResources().getString(R.string.after_serial_info), barcodeWithSerial, lastBarcode);

                                statusView.setText(afterSerialTxt);
                                save(barcodeWithSerial, lastBarcode);
                            }
                            break;
                        case 5:
                            // Example with three field names: the third decode brings the counter
                            // to 3, which is at least 3, so the activity finishes and returns that
                            // last code; all values are in the static adapter list.
                            final int scannedFieldNamesSize = scannedFieldNames.size();

                            Log.i("LoMagScannerApp", "Scanning Activity - handleDecode - the code is type custom in auto scan mode");
                            Log.i("LoMagScannerApp", "Scanning Activity - handleDecode -autoScannedElementsNr: " + autoScannedElementsNr
                                    + " scannedFieldNamesSize:" + scannedFieldNamesSize);

                            autoScannedElements.add(lastBarcode);
                            ++autoScannedElementsNr;

                            // The adapter list is created on first use and only appended to here,
                            // so it keeps values across scans and instances.
                            if (CustomTypesListAdapter.customAutoScannedElements == null) {
                                CustomTypesListAdapter.customAutoScannedElements = new ArrayList<>();
                            }
                            CustomTypesListAdapter.customAutoScannedElements.add(lastBarcode);

                            Log.i("LoMagScannerApp", "Scanning Activity - handleDecode - customAutoScannedElements:" + CustomTypesListAdapter.customAutoScannedElements);

                            if(autoScannedElementsNr >= scannedFieldNamesSize ) {
                                // every custom field has been scanned
                                Log.i("LoMagScannerApp", "Scanning Activity - handleDecode - last code scanned - finishing activity");
                                Intent resultIntent = new Intent();
                                resultIntent.putExtra(ScanningActivity.NEW_ITEM_MODE, lastBarcode);
                                setResult(Activity.RESULT_OK, resultIntent);
                                finish();
                            }
                            break;
                    }

                    //for next scan
                    switch (type) {
                        // Types 0, 3 and 5 resume via the timer after gapTime; types 1 and 2 wait
                        // for their dialog callbacks, which call startNextScan or finish.
                        case 0:
                        case 3:
                        case 5:
                            startTimer();
                            break;
                        case 1:
                            break;
                        case 2:
                            break;
                    }
                }
            }
        }

    }

    public void startNextScan(){
        // Posted through the handler created in onCreate, so the view updates run on the main
        // thread that created it; startNewscan runs before the lock is released.
        handler.post(new Runnable() {
            public void run() {
                Log.i("LoMagScannerApp", "start next scan!");

                startNewscan();
                isScanningDisabled = false;

                // Prompt priority: second serial code first, then the next unfilled custom field,
                // else the general prompt.
                if (code_scanned) {
                    statusView.setText(R.string.serial_info);
                } else if(type == 5 && scannedFieldNames.size() > autoScannedElementsNr ) {
                    statusView.setText( String.format(getString(R.string.scan_custom_field), scannedFieldNames.get(autoScannedElementsNr)) );
                }
                else {
                    statusView.setText(R.string.scan_info);
                }
            }
        });
    }

    @Override
    public void onPriceDialogPositiveClick(double count, double price) {
        // Positive choice saves the pending code and resumes scanning; the negative choice below
        // also saves but closes the screen.
        save(lastBarcode, count, price);
        startNextScan();
    }

    @Override
    public void onPriceDialogNegativeClick(double count, double price) {
        save(lastBarcode, count, price);
        finish();
    }

    /**
     * Every save overload opens the database, inserts one item under fileId and closes it; the
     * price item gets an empty string as its fourth value.
     */
    private void save(String barcode, double count, double price) {
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(this);
        db.insertCode(new ScanItemPrice(barcode, count, price, ""), fileId);
        db.close();
    }
    private void save(String barcode, double count) {
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(this);
        db.insertCode(new ScanItemCount(barcode, count), fileId);
        db.close();
    }

    private void save(String barcode) {
        ScanItem alphaNrScan = new ScanItemBarcodeOnly(barcode);
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(this);
        db.insertCode(alphaNrScan, fileId);
        db.close();
    }

    private void save(String barcode, String serial) {
        ScanItem serialScan = new ScanItemSerial(barcode, serial);
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(this);
        db.insertCode(serialScan, fileId);
        db.close();
    }

    private boolean doesCodeExists(String code, boolean isSerial){
        return false;
    }

    private void startTimer() {
        // A new Timer per call; with gapTime 2000 the task first runs at 2 s, then every 1000 ms
        // (3 s, 4 s, ...), and the static timerTask is replaced by the new task.
        timerTask = new MyTimerTask(this);
        Timer timer = new Timer();
        timer.schedule(timerTask, gapTime, 1000);
    }

    @Override
    public void onCountDialogPositiveClick(double count) {
        // Same save-then-resume and save-then-close pattern as the price dialog, storing only a
        // count.
        save(lastBarcode, count);
        startNextScan();
    }

    @Override
    public void onCountDialogNegativeClick(double count) {
        save(lastBarcode, count);
        finish();
    }

    @Override
    public void onClick(View v) {
        // Only the superclass back button is handled; it behaves like the system back key.
        if(v == backButton){
            onBackPressed();
        }
    }

    @Override
    public void onBackPressed() {
        // Flash is turned off before leaving so the torch does not stay lit after the screen
        // closes.
        turnOffFlash();

        super.onBackPressed();
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // The action bar up arrow acts as back; returning null gives the support library no parent
        // intent to navigate to.
        onBackPressed();
        return null;
    }

    @Override
    public void onCountBackButtonClick() {
        // Leaving either dialog by its back button saves nothing here and just resumes scanning.
        startNextScan();
    }

    @Override
    public void onPriceBackButtonClicked() {
        startNextScan();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();

        // The menu layout depends on whether the device reports a camera flash, so the flash item
        // exists only when it can work.
        if (hasFlash){
            inflater.inflate(R.menu.scan_menu, menu);
        }
        else{
            inflater.inflate(R.menu.scan_menu_without_flash, menu);
        }

        // File preview is hidden in new-item mode.
        if (newItemMode){
            MenuItem previewItem = menu.findItem(R.id.action_file_preview);
            previewItem.setVisible(false);
        }

        MenuItem item = menu.findItem(R.id.action_auto_scan);

        // Only manual mode changes the auto scan icon here; auto mode keeps the icon from the
        // layout.
        if (!autoScan){
            item.setIcon(R.drawable.ic_manual_scan);
        }

        MenuItem orientation = menu.findItem(R.id.action_orientation);
        // Applies the current orientation mode as the menu is built, setting both the requested
        // orientation and its icon.
        setOrientationMode(orientationMode, orientation);

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_file_preview) {
            Intent intent = new Intent(this, HistoryDetailsActivity.class);
            intent.putExtra("file_id", fileId);
            intent.putExtra("file_name", name);
            intent.putExtra(HistoryDetailsActivity.FROM_SCANNING_TAG, true);

            startActivity(intent);
        }
        else if (item.getItemId() == R.id.action_flash) { //flash on/off button
            // Recorded even when the device has no flash; only the hasFlash branch actually
            // switches the torch.
            shouldFlashBeOn = !isFlashOn;

            if (hasFlash) {
                if (isFlashOn) {
                    item.setIcon(R.drawable.ic_flash_out);

                    turnOffFlash();
                } else {
                    item.setIcon(R.drawable.ic_flash);

                    turnOnFlash();
                }
            }
        }
        else if (item.getItemId() == R.id.action_auto_scan) {
            DefaultDataMemory ddm = new DefaultDataMemory(this);
            // Toggles the stored value, not the field; this local shadows the field, and both end
            // up holding the inverse.
            boolean autoScan = ddm.isAutoScan(true);
            ddm.setAutoScan( !autoScan );

            this.autoScan = !autoScan;

            if (this.autoScan){
                startScan.setVisibility(View.GONE);
                isScanningAllowed = true;
                item.setIcon(R.drawable.ic_auto_scan);
            }
            else{
                startScan.setVisibility(View.VISIBLE);
                isScanningAllowed = false;
                item.setIcon(R.drawable.ic_manual_scan);
            }
        }
        else if(item.getItemId() == R.id.action_orientation){
            DefaultDataMemory ddm = new DefaultDataMemory(this);
            int orientationMode = ddm.getOrientationMode();
            // Cycles from the stored mode, for example stored 2 (landscape) becomes (2 + 1) % 3 =
            // 0 (changeable), and the result is persisted before being applied.
            this.orientationMode = (orientationMode + 1) % 3;
            ddm.setOrientationMode(this.orientationMode);

            setOrientationMode(this.orientationMode, item);
        }

        return super.onOptionsItemSelected(item);
    }

    private void turnOnFlash() {
        // Exceptions are swallowed and the attempt repeated; the counter reaches 101 on the last
        // pass, so at most 101 attempts are made, and isFlashOn turns true only after
        // setParameters succeeds.
        if (!isFlashOn) {
            camera = CameraManager.get().getCamera();
            boolean condition = false;
            int iter = 0;
            // retry up to 100 times while the camera rejects the parameters
            while (!condition)
            {
                if (++iter > 100) {
                    condition = true;
                }
                try {
                    if (camera != null) {
                        params = camera.getParameters();
                    }
                    // With no camera or no parameters the method returns at once without retrying
                    // and the flag stays false.
                    if (camera == null || params == null) {
                        return;
                    }
                    // Torch mode is requested only when the camera reports a flash mode, yet the
                    // parameters are applied in both cases.
                    if (params.getFlashMode() != null) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
                    }
                    camera.setParameters(params);
                    isFlashOn = true;
                    condition = true;
                } catch (Exception ex) {

                }
            }
        }
    }

    private void turnOffFlash() {
        // Mirrors turnOnFlash, retrying up to 101 times; isFlashOn is cleared only after the off
        // parameters are applied.
        if (isFlashOn) {
            camera = CameraManager.get().getCamera();
            boolean condition = false;
            int iter = 0;
            while (!condition) {
                if (++iter > 100) {
                    condition = true;
                }
                try {
                    if (camera != null) {
                        params = camera.getParameters();
                    }
                    if (camera == null || params == null) {
                        return;
                    }

                    if (params.getFlashMode() != null) {
                        params.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
                    }
                    camera.setParameters(params);
                    isFlashOn = false;
                    condition = true;
                } catch (Exception ex) {

                }
            }
        }
    }

    private void setOrientationMode(int orientationMode, MenuItem item) {
        switch (orientationMode){
            case ORIENTATION_MODE_CHANGEABLE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                item.setIcon(getResources().getDrawable(R.drawable.ic_change));
                break;
            case ORIENTATION_MODE_PORTRAIT:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                item.setIcon(getResources().getDrawable(R.drawable.ic_portrait));
                break;
            case ORIENTATION_MODE_LANDSCAPE:
                setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                item.setIcon(getResources().getDrawable(R.drawable.ic_landscape));
                break;
        }
    }

    /**
     * Scan flags and orientation are saved; the serial pairing state and custom field progress are
     * not, so those restart after recreation.
     */
    @Override
    public void onSaveInstanceState(Bundle savedInstanceData) {
        super.onSaveInstanceState(savedInstanceData);

        savedInstanceData.putString(BARCODE_TAG, lastBarcode);
        savedInstanceData.putBoolean(AUTO_SCAN_TAG, autoScan);
        savedInstanceData.putBoolean(IS_SCAN_ALLOWED_TAG, isScanningAllowed);
        savedInstanceData.putBoolean(IS_FLASH_TAG, isFlashOn);
        savedInstanceData.putBoolean(IS_SCANNING_DISABLED, isScanningDisabled);
        savedInstanceData.putInt(ORIENTATION_MODE, orientationMode);
    }
}
