/*
 * Runs ScanningActivity on a file made through the main menu and feeds it barcode frames, checking
 * what each scan type stores. Type 0 stores the bare code, 1 a count from a dialog, 2 a price and
 * a count, and 3 an item code followed by its serial. It also covers manual scanning, the
 * orientation and torch menu items, the file preview and the formats enabled in settings. Every
 * frame goes through decodeFrame, which takes one code and then ignores frames until startNewscan.
 * Tests therefore wait for the scan_info status before the next code. openScanner sets the scanner
 * and fileId fields that the helpers rely on.
 */
package com.telbenor.lomag.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;

import com.google.zxing.BarcodeFormat;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.entities.ScanItem;
import com.telbenor.lomag.scanner.data.entities.ScanItemBarcodeOnly;
import com.telbenor.lomag.scanner.data.entities.ScanItemCount;
import com.telbenor.lomag.scanner.data.entities.ScanItemPrice;
import com.telbenor.lomag.scanner.data.entities.ScanItemSerial;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.List;

import jim.h.common.android.lib.zxing.camera.CameraManager;

public class ScanningTest extends AppTestBase {
    /**
     * Set by openScanner: the running scanner and the id of the file it writes to, which codes()
     * reads back.
     */
    private ScanningActivity scanner;
    private long fileId;

    /** Makes a new file from the main menu in the given scan type and opens the scanner on it. */
    private void openScanner(int type) {
        openScanner(type, 0);
    }

    /**
     * The type and the gap in ms are stored before the menu starts, and the dialog's proposed name
     * is accepted as is. The new file becomes current, so its id is read back from
     * DefaultDataMemory.
     */
    private void openScanner(int type, long gap) {
        DefaultDataMemory ddm = new DefaultDataMemory(RuntimeEnvironment.getApplication());
        ddm.setScanType(type);
        ddm.setScanGap(gap);
        MainActivity main = startMain();
        click(main, R.id.linearLayoutMainAddFile);
        clickInDialog(main, R.id.buttonNewFileDialogAdd);
        fileId = ddm.getActualFileId();
        scanner = follow(main, ScanningActivity.class).get();
    }

    private void scan(String code) throws Exception {
        scan(code, BarcodeFormat.QR_CODE);
    }

    /**
     * barcode builds a Bitmap of the code in the given format, and decodeFrame reads it as one
     * camera frame.
     */
    private void scan(String code, BarcodeFormat format) throws Exception {
        scanner.decodeFrame(barcode(code, format));
        // a dialog shows the keyboard a moment after it opens
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /**
     * Waits until the status shows scan_info, which the tests take as the sign that the next code
     * will be read.
     */
    private void awaitNextScan() throws InterruptedException {
        awaitText(scanner, scanner.getString(R.string.scan_info));
    }

    /**
     * Reads back the items stored in the scanned file, in the order they were saved.
     */
    private List<ScanItem> codes() {
        return readFile(fileId).getScanItems();
    }

    private Dialog dialog() {
        return AppTestBase.dialog(scanner);
    }

    /**
     * Sends a back key release to the dialog, then idles so its effects run before the test checks
     * them.
     */
    private void pressBack(Dialog dialog) {
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    @Test
    public void eachCodeIsSavedAndTheNextIsReadAfterTheGap() throws Exception {
        // a gap long enough that the second code surely comes inside it
        openScanner(0, 1000);
        // B-2 arrives inside A-1's 1000 ms gap and is dropped, so A-1 is the only stored item.
        scan("A-1");
        scan("B-2");
        assertEquals(1, codes().size());
        assertTrue(codes().get(0) instanceof ScanItemBarcodeOnly);
        assertEquals("A-1", codes().get(0).getBarcode());

        // Once scan_info shows again, the same code B-2 is read and stored as the second item.
        awaitNextScan();
        scan("B-2");
        assertEquals("B-2", codes().get(1).getBarcode());
    }

    @Test
    public void countDialogChecksTheCountAndOkSavesAndReadsOn() throws Exception {
        openScanner(1);
        scan("C-1");
        EditText count = (EditText) dialog().findViewById(R.id.editTextCountDialogCount);
        // An empty count gives count_empty, and so does the comma form 1,5. Neither stores
        // anything, while a plain 5 is stored as 5.0.
        clickInDialog(scanner, R.id.buttonCountPositive);
        assertEquals(scanner.getString(R.string.count_empty), count.getError().toString());
        assertTrue(codes().isEmpty());
        count.setText("1,5");
        clickInDialog(scanner, R.id.buttonCountPositive);
        assertEquals(scanner.getString(R.string.count_empty), count.getError().toString());
        assertTrue(codes().isEmpty());

        count.setText("5");
        clickInDialog(scanner, R.id.buttonCountPositive);
        assertEquals(5.0, ((ScanItemCount) codes().get(0)).getCount(), 0);
        awaitNextScan();

        // The negative button also stores the count, 2.5 here, and then finishes the scanner.
        scan("C-2");
        ((EditText) dialog().findViewById(R.id.editTextCountDialogCount)).setText("2.5");
        clickInDialog(scanner, R.id.buttonCountNegative);
        assertEquals(2.5, ((ScanItemCount) codes().get(1)).getCount(), 0);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void backTwiceLeavesTheCountDialogWithoutSaving() throws Exception {
        openScanner(1);
        scan("C-1");
        Dialog dialog = dialog();
        // The first back press only shows back_confirmation and keeps the dialog open. The second
        // closes it, scanning resumes and nothing was saved.
        pressBack(dialog);
        assertEquals(scanner.getString(R.string.back_confirmation), ShadowToast.getTextOfLatestToast());
        assertTrue(dialog.isShowing());
        pressBack(dialog);
        assertFalse(dialog.isShowing());
        awaitNextScan();
        assertTrue(codes().isEmpty());
    }

    @Test
    public void priceDialogReportsAnEmptyPriceBeforeAnEmptyCount() throws Exception {
        openScanner(2);
        scan("P-1");
        EditText count = (EditText) dialog().findViewById(R.id.editTextPriceDialogCount);
        EditText price = (EditText) dialog().findViewById(R.id.editTextPriceDialogPrice);
        // With both fields empty, only the price gets an error. The count's error appears only
        // once a price is given.
        clickInDialog(scanner, R.id.buttonPricePositive);
        assertEquals(scanner.getString(R.string.price_empty), price.getError().toString());
        assertNull(count.getError());

        price.setText("9.5");
        clickInDialog(scanner, R.id.buttonPricePositive);
        assertEquals(scanner.getString(R.string.count_empty), count.getError().toString());
        assertTrue(codes().isEmpty());
        // The comma in 2,0 is refused here as in the count dialog, even through the negative
        // button.
        count.setText("2,0");
        clickInDialog(scanner, R.id.buttonPriceNegative);
        assertTrue(codes().isEmpty());

        // With a count of 2 and a price of 9.5, the negative button saves one ScanItemPrice with
        // both values and finishes the scanner.
        count.setText("2");
        clickInDialog(scanner, R.id.buttonPriceNegative);
        ScanItemPrice saved = (ScanItemPrice) codes().get(0);
        assertEquals("P-1", saved.getBarcode());
        assertEquals(2.0, saved.getCount(), 0);
        assertEquals(9.5, saved.getPrice(), 0);
        assertTrue(scanner.isFinishing());
    }

    @Test
    public void theFirstCodeIsTheItemAndTheSecondItsSerial() throws Exception {
        openScanner(3);
        // The first code is held rather than stored, and the status turns to serial_info. The
        // second code becomes its serial in a single ScanItemSerial.
        scan("ITEM");
        assertTrue(codes().isEmpty());
        awaitText(scanner, scanner.getString(R.string.serial_info));
        scan("SN-1");
        ScanItemSerial saved = (ScanItemSerial) codes().get(0);
        assertEquals("ITEM", saved.getBarcode());
        assertEquals("SN-1", saved.getSerialNumber());
        awaitNextScan();
        // After a pair is saved, a lone new code only starts the next pair, so the count stays at
        // 1.
        scan("ITEM2");
        assertEquals(1, codes().size());
    }

    @Test
    public void manualModeReadsOneCodePerPressOfStart() throws Exception {
        openScanner(0);
        // The auto scan menu item turns automatic scanning off in DefaultDataMemory, which adds
        // the Scan button.
        shadowOf(scanner).clickMenuItem(R.id.action_auto_scan);
        assertFalse(new DefaultDataMemory(scanner).isAutoScan(true));
        View start = findText(scanner.getWindow().getDecorView(), "Scan");
        assertNotNull(start);

        // M-0 comes before start is pressed and is dropped. After one press M-1 is stored, and
        // M-2, with no new press, is dropped.
        scan("M-0");
        awaitNextScan();
        assertTrue("no code is taken before start is pressed", codes().isEmpty());
        start.performClick();
        scan("M-1");
        assertEquals("M-1", codes().get(0).getBarcode());
        awaitNextScan();
        scan("M-2");
        awaitNextScan();
        assertEquals(1, codes().size());
    }

    @Test
    public void orientationCyclesAndIsStored() {
        openScanner(0);
        DefaultDataMemory ddm = new DefaultDataMemory(scanner);
        int[] expected = {ActivityInfo.SCREEN_ORIENTATION_PORTRAIT,
                ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, ActivityInfo.SCREEN_ORIENTATION_USER};
        // Each press advances the stored mode by (i + 1) % 3: press one stores 1 and asks for
        // portrait, press two stores 2 and landscape, and press three wraps to 0 and user.
        for (int i = 0; i < 3; i++) {
            shadowOf(scanner).clickMenuItem(R.id.action_orientation);
            assertEquals((i + 1) % 3, ddm.getOrientationMode());
            assertEquals(expected[i], scanner.getRequestedOrientation());
        }
    }

    @Test
    public void torchSwitchesTheCameraFlashMode() {
        // The flash feature is declared before the scanner starts, so onCreateOptionsMenu offers
        // action_flash on a fresh menu.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .setSystemFeature(PackageManager.FEATURE_CAMERA_FLASH, true);
        openScanner(0);
        RoboMenu menu = new RoboMenu(scanner);
        scanner.onCreateOptionsMenu(menu);
        assertNotNull(menu.findItem(R.id.action_flash));

        // The camera held by CameraManager starts with the flash off, and each press of the item
        // flips it between off and torch.
        Camera camera = CameraManager.get().getCamera();
        Camera.Parameters parameters = camera.getParameters();
        parameters.setFlashMode(Camera.Parameters.FLASH_MODE_OFF);
        camera.setParameters(parameters);
        shadowOf(scanner).clickMenuItem(R.id.action_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_TORCH, camera.getParameters().getFlashMode());
        shadowOf(scanner).clickMenuItem(R.id.action_flash);
        assertEquals(Camera.Parameters.FLASH_MODE_OFF, camera.getParameters().getFlashMode());
    }

    @Test
    public void filePreviewOpensTheScannedFile() {
        openScanner(0);
        // File preview opens HistoryDetailsActivity on this file with FROM_SCANNING_TAG set to
        // true.
        shadowOf(scanner).clickMenuItem(R.id.action_file_preview);
        Intent details = shadowOf(scanner).getNextStartedActivity();
        assertEquals(HistoryDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(fileId, details.getLongExtra("file_id", -1));
        assertTrue(details.getBooleanExtra(HistoryDetailsActivity.FROM_SCANNING_TAG, false));
    }

    @Test
    public void onlyTheFormatsEnabledInSettingsAreRead() throws Exception {
        MainActivity main = startMain();
        click(main, R.id.linearLayoutMainSettings);
        CheckBox qr = (CheckBox) main.findViewById(R.id.checkBoxQR);
        assertTrue(qr.isChecked());
        // Unchecking QR in settings removes QR_CODE from DefaultDataMemory before the scanner
        // starts.
        qr.performClick();
        assertFalse(new DefaultDataMemory(main).isCode("QR_CODE"));

        openScanner(0);
        // The scanner's SCAN_FORMATS extra lists ZXing format names separated by commas and
        // becomes the reader's possible formats. Without QR_CODE, the QR frame yields no code,
        // while the CODE_128 frame is stored.
        String formats = scanner.getIntent().getStringExtra("SCAN_FORMATS");
        assertFalse(formats.contains("QR_CODE"));
        assertTrue(formats.contains("DATA_MATRIX"));
        scan("QR-1", BarcodeFormat.QR_CODE);
        assertTrue(codes().isEmpty());
        scan("CODE128", BarcodeFormat.CODE_128);
        assertEquals("CODE128", codes().get(0).getBarcode());
    }
}
