/*
 * Robolectric tests of the file list screens, the details activity and the custom record entry
 * screen, backed by the test database from db(). The continue and explore screens share one list
 * view: picking a file either resumes scanning, opens its details, or asks to change the scanning
 * mode when the file's kind does not match the settings. Details tests open HistoryDetailsActivity
 * through openDetails(), check how each scan type is laid out, delete rows after confirmation, and
 * follow the edit and continue actions into MainActivity. State is shared through
 * DefaultDataMemory preferences and the static position and currentFileId fields of
 * CustomTypeDialogFragment, which some tests reset before saving records.
 */
package com.telbenor.lomag.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.data.entities.ScanItemBarcodeOnly;
import com.telbenor.lomag.scanner.data.entities.ScanItemCount;
import com.telbenor.lomag.scanner.data.entities.ScanItemPrice;
import com.telbenor.lomag.scanner.data.entities.ScanItemSerial;
import com.telbenor.lomag.scanner.fragments.CustomTypeDialogFragment;
import com.telbenor.lomag.scanner.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

public class FilesTest extends AppTestBase {

    private static ListView fileList(MainActivity activity) {
        // The same list view id serves both the continue screen and the explore screen.
        return (ListView) activity.findViewById(R.id.listViewHistoryList);
    }

    @Test
    public void continueListsFilesNewestFirstAndResumesScanningThePickedOne() {
        // Dates of 1000, 2000 and 3000 ms fix the order as newest, empty, older.
        long older = db().insertFile(new FileItem("older", new Date(1000)));
        db().insertCode(new ScanItemBarcodeOnly("1"), older);
        long empty = db().insertFile(new FileItem("empty", new Date(2000)));
        db().insertFile(new FileItem("newest", new Date(3000)));
        MainActivity activity = startMain();
        click(activity, R.id.linearLayoutMainContinueFile);
        ListView list = fileList(activity);
        assertEquals("newest", ((FileItem) list.getAdapter().getItem(0)).getName());
        assertEquals("older", ((FileItem) list.getAdapter().getItem(2)).getName());

        // Index 1 is the empty file; picking it shows empty_file_message, deletes the file and
        // leaves 2 entries.
        clickItem(list, 1);
        assertEquals(activity.getString(R.string.empty_file_message), ShadowToast.getTextOfLatestToast());
        assertNull(db().readFileInfo(empty));
        assertEquals(2, list.getAdapter().getCount());

        // After the removal, index 1 is "older". Picking it starts ScanningActivity with its
        // file_id and stores it as the current file.
        clickItem(list, 1);
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanningActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(older, scan.getLongExtra("file_id", -1));
        assertEquals(older, new DefaultDataMemory(activity).getActualFileId());
    }

    @Test
    public void aFileOfAnotherModeAsksToChangeTheSettings() {
        new DefaultDataMemory(RuntimeEnvironment.getApplication()).setFullVerison(true);
        ArrayList<DataType> fields = defineFields(new DataType("name", DataType.TYPE_TEXT, 0));
        long custom = db().insertFile(new FileItem("custom", new Date()));
        saveRecord(custom, fields, "bolt");
        CustomTypeDialogFragment.position = 0; // as after a fresh start of the app
        MainActivity activity = startMain();
        click(activity, R.id.linearLayoutMainContinueFile);
        // The custom file is the only one, so it sits at index 0; the default scan type 0 does not
        // match it, which raises the mode question.
        clickItem(fileList(activity), 0);
        TextView question = (TextView) dialog(activity).findViewById(R.id.textViewConfirmationText);
        assertEquals(activity.getString(R.string.wrong_scanning_mode), question.getText().toString());

        // Declining closes the dialog and leaves scan type 0.
        clickInDialog(activity, R.id.buttonDontDelete);
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
        assertEquals(0, new DefaultDataMemory(activity).getScanType());

        clickItem(fileList(activity), 0);
        // Accepting switches scan type to 4 and opens the custom entry dialog bound to this file.
        clickInDialog(activity, R.id.buttonDelete);
        assertEquals(4, new DefaultDataMemory(activity).getScanType());
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CUSTOM_DIALOG_TAG));
        assertEquals(custom, CustomTypeDialogFragment.currentFileId);

        // the new record follows the file's records
        ListView entry = (ListView) activity.findViewById(R.id.listViewFields);
        ((EditText) row(entry, 0).findViewById(R.id.editTextTextField)).setText("nut");
        // The negative count button saves the entered record on this screen.
        click(activity, R.id.buttonCountNegative);
        Map<Long, ArrayList<DataType>> records = readFile(custom).getMap();
        // The new record gets key 1, after the file's existing key 0, rather than starting a fresh
        // numbering.
        assertEquals(new HashSet<>(Arrays.asList(0L, 1L)), records.keySet());
        assertEquals("bolt", records.get(0L).get(0).getValue());
        assertEquals("nut", records.get(1L).get(0).getValue());
    }

    @Test
    public void leavingTheListBeforeItIsReadIsNoError() {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued instead of run, so the list can be left before its data is
        // loaded.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MainActivity activity = startMain();
        click(activity, R.id.linearLayoutMainFileExplore);
        activity.onBackPressed();
        idle();
        // Indexed loop so tasks queued while running are also run; finishing them after going back
        // must not throw or replace the main fragment.
        for (int i = 0; i < background.size(); i++) {
            background.get(i).run();
        }
        idle();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
    }

    @Test
    public void changingSettingsShowsOnlyTheFieldsOfTheFile() {
        ArrayList<DataType> old = defineFields(new DataType("old", DataType.TYPE_TEXT, 0));
        long file = db().insertFile(new FileItem("f", new Date()));
        saveRecord(file, old, "x");
        // Removes the file's own field so the current field set differs from it.
        db().deleteDataType(old.get(0));
        defineFields(new DataType("now", DataType.TYPE_NR, 0));
        // The value reads "2" while a different field set is current and "1" once setTypesForFile
        // restores the file's fields; scan type then becomes 4.
        assertEquals("2", db().readCurrentTypesFormat());

        db().setTypesForFile(file, RuntimeEnvironment.getApplication());
        assertEquals("1", db().readCurrentTypesFormat());
        assertEquals(4, new DefaultDataMemory(RuntimeEnvironment.getApplication()).getScanType());

        long plain = db().insertFile(new FileItem("plain", new Date()));
        db().insertCode(new ScanItemBarcodeOnly("1"), plain);
        // For a file holding plain scans, setTypesForFile sets scan type 0 instead.
        db().setTypesForFile(plain, RuntimeEnvironment.getApplication());
        assertEquals(0, new DefaultDataMemory(RuntimeEnvironment.getApplication()).getScanType());
    }

    @Test
    public void filesOpenTheirDetailsAndDeleteAfterConfirmation() {
        long keep = newFile("keep", new ScanItemBarcodeOnly("1"));
        long gone = newFile("gone", new ScanItemBarcodeOnly("2"));
        MainActivity activity = startMain();
        click(activity, R.id.linearLayoutMainFileExplore);
        ListView list = fileList(activity);
        // The two files may appear in either order, so the row of "gone" is found by its id.
        int position = ((FileItem) list.getAdapter().getItem(0)).getId() == gone ? 0 : 1;

        row(list, position).findViewById(R.id.imageViewDelete).performClick();
        idle();
        // Confirming removes both the file record and its scans, and the list shrinks to 1.
        clickInDialog(activity, R.id.buttonDelete);
        assertNull(db().readFileInfo(gone));
        assertTrue(db().readFileItems(gone).isEmpty());
        assertEquals(1, list.getAdapter().getCount());

        // Clicking the remaining file opens its details with its file_id.
        clickItem(list, 0);
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(keep, details.getLongExtra("file_id", -1));
    }

    private static HistoryDetailsActivity openDetails(long fileId, boolean fromScanning) {
        // file_name becomes the action bar title and FROM_SCANNING_TAG selects what continue
        // scanning does; idle() after setup lets the list load.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), HistoryDetailsActivity.class);
        intent.putExtra("file_id", fileId);
        intent.putExtra("file_name", "details");
        intent.putExtra(HistoryDetailsActivity.FROM_SCANNING_TAG, fromScanning);
        HistoryDetailsActivity activity = org.robolectric.Robolectric.buildActivity(HistoryDetailsActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    @Test
    public void detailsShowEachScanByTypeAndRemoveAScanAfterConfirmation() {
        long fileId = newFile("mixed", new ScanItemBarcodeOnly("B"), new ScanItemCount("C", 2),
                new ScanItemPrice("P", 3, 4.5, ""), new ScanItemSerial("S", "SN"));
        HistoryDetailsActivity activity = openDetails(fileId, false);
        assertEquals("details", activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.listViewHistoryDeteils);
        // One row per scan, 4 in all.
        assertEquals(4, list.getAdapter().getCount());
        View price = row(list, 2);
        assertEquals("P", ((TextView) price.findViewById(R.id.textViewListItemBarcode)).getText().toString());
        assertEquals("4.5", ((TextView) price.findViewById(R.id.textViewListItemPrice)).getText().toString());
        // Price rows show both count and price.
        assertEquals(View.VISIBLE, price.findViewById(R.id.textViewListItemCount).getVisibility());
        View serial = row(list, 3);
        assertEquals("SN", ((TextView) serial.findViewById(R.id.textViewListItemSerialNumber)).getText().toString());
        // Serial rows hide the price as INVISIBLE, keeping its space, while barcode-only rows hide
        // the count as GONE.
        assertEquals(View.INVISIBLE, serial.findViewById(R.id.textViewListItemPrice).getVisibility());
        assertEquals(View.GONE, row(list, 0).findViewById(R.id.textViewListItemCount).getVisibility());

        row(list, 1).findViewById(R.id.imageViewDeleteItemNormal).performClick();
        idle();
        // Deleting row 1, the count item, after confirmation leaves B, P and S in stored order.
        clickInDialog(activity, R.id.buttonDelete);
        assertEquals(3, list.getAdapter().getCount());
        assertEquals(Arrays.asList("B", "P", "S"), barcodes(fileId));
    }

    /**
     * Lists the barcodes of the file's scan items in the order readFile returns them.
     */
    private static ArrayList<String> barcodes(long fileId) {
        ArrayList<String> codes = new ArrayList<>();
        for (com.telbenor.lomag.scanner.data.entities.ScanItem item : readFile(fileId).getScanItems()) {
            codes.add(item.getBarcode());
        }
        return codes;
    }

    @Test
    public void aCustomRecordIsEditedOnTheEntryScreen() throws Exception {
        DefaultDataMemory ddm = new DefaultDataMemory(RuntimeEnvironment.getApplication());
        ddm.setFullVerison(true);
        ddm.setScanType(4);
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
        // Writes a real 20x20 PNG so the thumbnail can decode to a drawable.
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<DataType> fields = defineFields(new DataType("name", DataType.TYPE_TEXT, 0),
                new DataType("photo", DataType.TYPE_PHOTO, 1));
        long fileId = db().insertFile(new FileItem("custom", new Date()));
        CustomTypeDialogFragment.position = 0;
        saveRecord(fileId, fields, "bolt", photo.getAbsolutePath());

        HistoryDetailsActivity details = openDetails(fileId, false);
        ListView list = (ListView) details.findViewById(R.id.listViewHistoryDeteils);
        // A single custom record shows as one row per field, 2 here.
        assertEquals(2, list.getAdapter().getCount());
        View name = row(list, 0);
        assertEquals("name", ((TextView) name.findViewById(R.id.textViewCustomName)).getText().toString());
        assertEquals("bolt", ((TextView) name.findViewById(R.id.textViewCustomValue)).getText().toString());
        View photoRow = row(list, 1);
        // Lets the thumbnail load, which the drawable check relies on.
        idle();
        ImageView thumbnail = (ImageView) photoRow.findViewById(R.id.imageViewCustomDisplay);
        assertEquals(View.VISIBLE, thumbnail.getVisibility());
        assertNotNull(thumbnail.getDrawable());

        // The edit icon opens MainActivity in edit mode.
        photoRow.findViewById(R.id.imageViewEditItem).performClick();
        MainActivity entry = follow(details, MainActivity.class).get();
        assertTrue(entry.getIntent().getBooleanExtra(MainActivity.EDIT_TAG, false));
        ListView entryFields = (ListView) entry.findViewById(R.id.listViewFields);
        // In edit mode the positive count button is hidden and the fields are prefilled from the
        // record.
        assertEquals(View.GONE, entry.findViewById(R.id.buttonCountPositive).getVisibility());
        EditText value = (EditText) row(entryFields, 0).findViewById(R.id.editTextTextField);
        assertEquals("bolt", value.getText().toString());
        value.setText("nut");
        // Saving finishes the entry screen and rewrites the same record instead of adding one, so
        // the file keeps a single record.
        click(entry, R.id.buttonCountNegative);
        assertTrue(entry.isFinishing());
        assertEquals("nut", readFile(fileId).getMap().values().iterator().next().get(0).getValue());
        assertEquals(1, readFile(fileId).getMap().size());
    }

    @Test
    public void aReusedPhotoRowShowsOnlyItsOwnRecordsPhoto() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "p.png");
        try (FileOutputStream out = new FileOutputStream(photo)) {
            Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        ArrayList<DataType> fields = defineFields(new DataType("photo", DataType.TYPE_PHOTO, 0));
        long fileId = db().insertFile(new FileItem("custom", new Date()));
        CustomTypeDialogFragment.position = 0;
        saveRecord(fileId, fields, photo.getAbsolutePath());
        // A second record with no photo, whose row will reuse the first row's view.
        saveRecord(fileId, fields, (String) null);

        ListView list = (ListView) openDetails(fileId, false).findViewById(R.id.listViewHistoryDeteils);
        View shown = row(list, 0);
        idle();
        assertNotNull(((ImageView) shown.findViewById(R.id.imageViewCustomDisplay)).getDrawable());
        // Passing the shown view as convertView reuses it for the record without a photo.
        View reused = list.getAdapter().getView(1, shown, list);
        idle();
        // After idle, the reused row shows no image, so the first record's photo does not carry
        // over.
        assertNull(((ImageView) reused.findViewById(R.id.imageViewCustomDisplay)).getDrawable());
    }

    @Test
    public void continueScanningGoesBackToTheScannerOrResumesTheFile() {
        long fileId = newFile("f", new ScanItemBarcodeOnly("1"));
        HistoryDetailsActivity fromScanner = openDetails(fileId, true);
        shadowOf(fromScanner).clickMenuItem(R.id.action_continue_scanning);
        // Opened from the scanner, continue scanning only finishes the details screen.
        assertTrue(fromScanner.isFinishing());

        HistoryDetailsActivity fromList = openDetails(fileId, false);
        shadowOf(fromList).clickMenuItem(R.id.action_continue_scanning);
        assertFalse(fromList.isFinishing());
        // Opened from the list, it stays open and starts MainActivity, which starts
        // ScanningActivity with the same file_id.
        MainActivity main = follow(fromList, MainActivity.class).get();
        Intent scan = shadowOf(main).getNextStartedActivity();
        assertEquals(ScanningActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(fileId, scan.getLongExtra("file_id", -1));
    }
}
