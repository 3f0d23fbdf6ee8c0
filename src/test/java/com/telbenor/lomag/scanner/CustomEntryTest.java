/*
 * Tests the entry screen of custom mode from the main menu through to what the database holds.
 * Each test sets up field definitions, makes a new file and fills, scans or photographs fields
 * through the row views, then saves with Next or Finish and checks the stored records. A content
 * provider serving fixed rows checks that the full version copies data over on its first start. A
 * @Before method turns on the full version and stores scan type 4, which the tests rely on to open
 * the entry screen for each new file.
 */
package com.telbenor.lomag.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.zxing.BarcodeFormat;
import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.data.entities.ScanItemCount;
import com.telbenor.lomag.scanner.fragments.MainFragment;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CustomEntryTest extends AppTestBase {
    private ActivityController<MainActivity> controller;
    private MainActivity main;
    private DefaultDataMemory ddm;

    @Before
    public void fullVersionInCustomMode() {
        ddm = new DefaultDataMemory(RuntimeEnvironment.getApplication());
        // The tests rely on the full version being on when the app starts.
        ddm.setFullVerison(true);
        ddm.setScanType(4);
    }

    /** Makes a new file from the main menu; custom mode opens the entry screen for it. */
    private ListView newCustomFile() {
        // The controller is kept so a test can pause and resume the activity later.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        main = controller.get();
        idle();
        click(main, R.id.linearLayoutMainAddFile);
        // Confirms the new-file dialog as it opens, which leaves the entry screen showing for the
        // new file.
        clickInDialog(main, R.id.buttonNewFileDialogAdd);
        return (ListView) main.findViewById(R.id.listViewFields);
    }

    private static EditText field(ListView list, int position, int id) {
        return (EditText) row(list, position).findViewById(id);
    }

    private static void pick(ListView list, int position, int spinnerId, int item) {
        Spinner spinner = (Spinner) row(list, position).findViewById(spinnerId);
        // Calls the spinner's listener by hand with the item position, the same path a user's
        // selection takes.
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, item, item);
    }

    private List<ArrayList<DataType>> records() {
        // The new file becomes the current one, so its id is read back from the settings.
        long fileId = ddm.getActualFileId();
        return com.telbenor.lomag.scanner.utils.FileGenerator.createListFormMap(readFile(fileId).getMap());
    }

    @Test
    public void everyFieldTypeIsEnteredAndNextAndFinishSaveTheRecords() {
        // Auto scan is turned off so the entry screen does not start the scanner first. This test
        // fills the code field by typing.
        ddm.setAutoScanInCustomMode(false);
        // Defines one field of each type 0 to 10, in positions 0 to 10, so that row i matches
        // expected[i] below.
        defineFields(new DataType("code", 0, 0), new DataType("text", 1, 1), new DataType("nr", 2, 2),
                new DataType("ok", 3, 3), new DataType("date", 4, 4), new DataType("time", 5, 5),
                new DataType("lon", 6, 6), new DataType("lat", 7, 7), new DataType("today", 8, 8),
                new DataType("now", 9, 9), new DataType("no", 10, 10));
        ListView list = newCustomFile();
        field(list, 0, R.id.editTextCodeField).setText("C-1");
        field(list, 1, R.id.editTextTextField).setText("hello");
        field(list, 2, R.id.editTextNrField).setText("12.5");
        ((CheckBox) row(list, 3).findViewById(R.id.checkBoxBooleanField)).performClick();
        // Picks 40, 2 and 4 on the year, month and day spinners; the stored date is expected as
        // "5.3.1990", day.month.year without leading zeros.
        pick(list, 4, R.id.spinnerYear, 40);
        pick(list, 4, R.id.spinnerMonth, 2);
        pick(list, 4, R.id.spinnerDay, 4);
        View time = row(list, 5);
        EditText hour = (EditText) time.findViewById(R.id.editTextHour);
        // The hour field refuses 24 and stays empty.
        hour.setText("24");
        assertEquals("hours stop at 23", "", hour.getText().toString());
        ((EditText) time.findViewById(R.id.editTextMinute)).setText("60");
        hour.setText("14");
        // the row shows again while its minute is still empty
        assertEquals("14", ((EditText) row(list, 5).findViewById(R.id.editTextHour)).getText().toString());
        ((EditText) time.findViewById(R.id.editTextMinute)).setText("30");
        field(list, 6, R.id.editTextNrField).setText("21.01");
        field(list, 7, R.id.editTextNrField).setText("52.23");
        // the current date and time are filled in when their rows show
        row(list, 8);
        // Only building rows 8 and 9 is needed, because the current date and time are set when the
        // rows are built.
        row(list, 9);
        // Field 10 starts at 1 and goes up by one with each saved record.
        assertEquals("1", field(list, 10, R.id.editTextNrField).getText().toString());
        // Next saves the record and clears the screen for a new one.
        click(main, R.id.buttonCountPositive);

        list = (ListView) main.findViewById(R.id.listViewFields);
        // After Next, the text field is empty and the counter shows 2.
        assertEquals("", field(list, 1, R.id.editTextTextField).getText().toString());
        assertEquals("2", field(list, 10, R.id.editTextNrField).getText().toString());
        field(list, 0, R.id.editTextCodeField).setText("C-2");
        // Finish saves the second record and returns to MainFragment.
        click(main, R.id.buttonCountNegative);
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);

        List<ArrayList<DataType>> records = records();
        assertEquals(2, records.size());
        String[] expected = {"C-1", "hello", "12.5", "true", "5.3.1990", "14:30", "21.01", "52.23",
                new SimpleDateFormat("dd.MM.yyyy").format(new Date()), null, "1"};
        for (int i = 0; i < expected.length; i++) {
            DataType value = records.get(0).get(i);
            // Every value keeps its field position, so records line up with their definitions.
            assertEquals(i, value.getFieldPosition());
            if (expected[i] != null) {
                assertEquals(value.getFieldName(), expected[i], value.getValue());
            }
        }
        assertTrue(records.get(0).get(9).getValue().matches("\\d\\d:\\d\\d"));
        assertEquals("C-2", records.get(1).get(0).getValue());
        // The second record gets the next counter value.
        assertEquals("2", records.get(1).get(10).getValue());
    }

    @Test
    public void autoScanFillsTheConsecutiveCodeFields() throws Exception {
        // A gap of 0 lets the scanner start the next field's scan at once.
        ddm.setScanGap(0);
        defineFields(new DataType("first", 0, 0), new DataType("second", 0, 1), new DataType("note", 1, 2));
        ListView list = newCustomFile();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        // Auto scan is left unset in this test, and the entry screen starts the scanner in
        // new-item mode.
        assertTrue(request.intent.getBooleanExtra(ScanningActivity.NEW_ITEM_MODE, false));
        ScanningActivity scanner = Robolectric.buildActivity(ScanningActivity.class, request.intent).setup().get();
        idle();
        // The scanner prompts for each code field by name, in field order.
        awaitText(scanner, scanner.getString(R.string.scan_custom_field, "first"));
        scanner.decodeFrame(barcode("ONE", BarcodeFormat.QR_CODE));
        idle();
        awaitText(scanner, scanner.getString(R.string.scan_custom_field, "second"));
        scanner.decodeFrame(barcode("TWO", BarcodeFormat.QR_CODE));
        idle();
        // Once both code fields are filled, the scanner finishes by itself, without asking for the
        // text field.
        assertTrue(scanner.isFinishing());

        // The scanner's result is handed to the entry screen as if the scanner had returned it.
        shadowOf(main).receiveResult(request.intent, shadowOf(scanner).getResultCode(),
                shadowOf(scanner).getResultIntent());
        // Pausing and resuming refreshes the rows from the result that was just delivered.
        controller.pause().resume();
        idle();
        assertEquals("ONE", field(list, 0, R.id.editTextCodeField).getText().toString());
        assertEquals("TWO", field(list, 1, R.id.editTextCodeField).getText().toString());
    }

    @Test
    public void aPhotoIsTakenByTheCameraAndSavedWithTheRecord() throws Exception {
        // Registers a camera app so the capture intent resolves and the entry screen goes on to
        // start it.
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "camera";
        camera.activityInfo.name = "Camera";
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);
        // The pictures folder must exist before the app picks an output file in it.
        Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).mkdirs();
        defineFields(new DataType("photo", DataType.TYPE_PHOTO, 0));
        ListView list = newCustomFile();

        row(list, 0).findViewById(R.id.buttonTakeAPicture).performClick();
        ShadowActivity.IntentForResult request = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, request.intent.getAction());
        Uri output = request.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes a PNG at the requested output path, as a camera app would.
        try (FileOutputStream out = new FileOutputStream(new File(output.getPath()))) {
            Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        // RESULT_OK with no data is what the camera returns when it writes to EXTRA_OUTPUT.
        shadowOf(main).receiveResult(request.intent, Activity.RESULT_OK, null);
        idle();
        View photoRow = row(list, 0);
        // A thumbnail shows once the picture exists.
        assertEquals(View.VISIBLE, photoRow.findViewById(R.id.imageViewPhotothumbnail).getVisibility());

        click(main, R.id.buttonCountNegative);
        // The record stores the photo's path as the field's value.
        assertEquals(output.getPath(), records().get(0).get(0).getValue());
    }

    @Test
    public void withoutFieldsTheEntryScreenAsksToSetThemUp() {
        // No fields are defined, so the screen shows its setup hint and hides Next and the list.
        newCustomFile();
        assertEquals(View.VISIBLE, main.findViewById(R.id.textViewConfigureType).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.buttonCountPositive).getVisibility());
        assertEquals(View.GONE, main.findViewById(R.id.listViewFields).getVisibility());
    }

    /** The free version's data, as its content provider hands it over. */
    public static class FreeVersionProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Columns come from the app's projection, so each row's values must appear in the
            // order the app asks for them.
            MatrixCursor cursor = new MatrixCursor(projection);
            // Unknown segments return an empty cursor with the asked-for columns.
            switch (uri.getLastPathSegment()) {
                case "files":
                    cursor.addRow(new Object[] {7, "from free", 1000L});
                    break;
                case "codes":
                    cursor.addRow(new Object[] {3, "123", 4.0, null, null, null, 7});
                    // The second code is the one that carries the custom record; it is linked
                    // below.
                    cursor.addRow(new Object[] {4, null, 0.0, null, null, null, 7});
                    break;
                case "current_type":
                    cursor.addRow(new Object[] {5, 0, "colour", 1, null, 1});
                    break;
                case "codes_data_types":
                    // Gives one field value, "red", to the code and field defined above.
                    cursor.addRow(new Object[] {9, 4, 5, "red"});
                    break;
            }
            return cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Test
    public void theFullVersionCopiesTheFreeVersionsDataOnItsFirstStart() {
        // Registers the provider under the authority the app queries, before the app starts.
        Robolectric.setupContentProvider(FreeVersionProvider.class, "com.telbenor.lomag.scanner.provider");
        MainActivity activity = startMain();
        click(activity, R.id.linearLayoutMainFileExplore);
        ListView files = (ListView) activity.findViewById(R.id.listViewHistoryList);
        // Exactly one file is expected, the one that was copied over.
        assertEquals(1, files.getAdapter().getCount());
        FileItem file = readFile(((FileItem) files.getAdapter().getItem(0)).getId());
        assertEquals("from free", file.getName());
        // The copied file keeps its id of 7.
        assertEquals(7, file.getId());
        assertEquals(4.0, ((ScanItemCount) file.getScanItems().get(0)).getCount(), 0);
        // The copied record appears under key 0 of the file's map.
        assertEquals("red", file.getMap().get(0L).get(0).getValue());
        // The field definitions are copied too.
        assertEquals("colour", db().readDataTypes().get(0).getFieldName());
    }
}
