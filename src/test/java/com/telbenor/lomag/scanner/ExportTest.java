/*
 * Robolectric tests that drive the export dialog from the main screen and check what lands on
 * disk, in preferences and in the outgoing mail intent. Each test goes through export(), which
 * stores the file id, starts the main activity, opens the send dialog and picks either the save
 * way or the mail way. The save tests then walk the folder browser, switch between the sheet and
 * CSV filters and read the written files back with jxl or as text lines. The mail tests check the
 * attachment folder, address validation and the chooser intent. Some tests also queue background
 * tasks by hand to close a dialog before its work runs.
 */
package com.telbenor.lomag.scanner;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.data.entities.ScanItemBarcodeOnly;
import com.telbenor.lomag.scanner.data.entities.ScanItemCount;
import com.telbenor.lomag.scanner.data.entities.ScanItemPrice;
import com.telbenor.lomag.scanner.data.entities.ScanItemSerial;
import com.telbenor.lomag.scanner.file_selector.FileData;
import com.telbenor.lomag.scanner.fragments.CustomTypeDialogFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import jxl.Sheet;
import jxl.Workbook;

public class ExportTest extends AppTestBase {
    /**
     * Root of Robolectric's external storage; a save made without entering another folder is
     * expected here, so most tests read their output from this directory.
     */
    private final File storage = Environment.getExternalStorageDirectory();

    /** Opens the export dialog on the current file and picks one of its two ways. */
    private MainActivity export(long fileId, int way) {
        // Stored before the activity starts so that the send action exports this file rather than
        // whichever file was current before.
        new DefaultDataMemory(RuntimeEnvironment.getApplication()).setActualFileId(fileId);
        MainActivity activity = startMain();
        click(activity, R.id.linearLayoutMainSendFile);
        // way is one of the dialog's two entry views, linearLayoutFileSaveSave or
        // linearLayoutFileSaveMail, as the tests pass them.
        clickInDialog(activity, way);
        return activity;
    }

    /**
     * Collects the names in adapter order, including the "../" parent entry, so tests can compare
     * the whole listing and find an index by name.
     */
    private static List<String> names(ListView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            names.add(((FileData) list.getAdapter().getItem(i)).getFileName());
        }
        return names;
    }

    private static List<String> lines(File file) throws Exception {
        return Files.readAllLines(file.toPath());
    }

    @Test
    public void theFolderBrowserFiltersSortsAndWalksFolders() throws Exception {
        File folder = new File(storage, "Export");
        // mkdirs creates both Export and beta; Alpha needs only mkdir because its parent already
        // exists by then, and the && stops at the first failure.
        assertTrue(new File(folder, "beta").mkdirs() && new File(folder, "Alpha").mkdir());
        for (String name : new String[] {"b.xls", "A.XLS", "c.csv", "notes.txt", "noextension"}) {
            assertTrue(new File(folder, name).createNewFile());
        }
        new DefaultDataMemory(RuntimeEnvironment.getApplication()).setDefaultFilePath(folder.getAbsolutePath());
        MainActivity activity = export(newFile("stock", new ScanItemBarcodeOnly("1")), R.id.linearLayoutFileSaveSave);
        ListView list = (ListView) dialog(activity).findViewById(R.id.listViewFileList);
        TextView title = (TextView) dialog(activity).findViewById(R.id.textViewFileSelectorTitle);
        EditText name = (EditText) dialog(activity).findViewById(R.id.editTextFileName);
        assertEquals("stock", name.getText().toString());
        assertEquals(folder.getAbsolutePath(), title.getText().toString());
        // Parent entry first, then folders, then files, each group ordered without regard to case
        // ("Alpha" before "beta", "A.XLS" before "b.xls"). Under the default filter the .xls check
        // ignores case, and c.csv, notes.txt and noextension stay hidden.
        assertEquals(Arrays.asList("../", "Alpha", "beta", "A.XLS", "b.xls"), names(list));

        ((Spinner) dialog(activity).findViewById(R.id.spinnerFileFilter)).setSelection(1);
        // Index 2 is "beta" in the listing above; clicking a folder enters it and the title
        // switches to its path.
        clickItem(list, 2);
        assertEquals(new File(folder, "beta").getAbsolutePath(), title.getText().toString());
        // Index 0 is "../", which goes back to Export; with filter 1 selected the files shown are
        // now the CSV ones.
        clickItem(list, 0);
        assertEquals(Arrays.asList("../", "Alpha", "beta", "c.csv"), names(list));
        // Index 3 is c.csv; clicking a file copies its full name, extension included, into the
        // name box.
        clickItem(list, 3);
        assertEquals("c.csv", name.getText().toString());

        clickInDialog(activity, R.id.buttonNewFolder);
        AlertDialog prompt = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(prompt).getView()).setText("made");
        prompt.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the folder creation and the list refresh finish before the directory and the new
        // entry are checked.
        idle();
        assertTrue(new File(folder, "made").isDirectory());
        assertTrue(names(list).contains("made"));
    }

    @Test
    public void saveWritesTheSheetIntoTheFolderWhichBecomesTheDefault() throws Exception {
        File folder = new File(storage, "out");
        assertTrue(folder.mkdir());
        // The name "stock 1:2" is expected on disk as "stock_1_2.xls", so both the space and the
        // colon become underscores.
        long fileId = newFile("stock 1:2", new ScanItemBarcodeOnly("B"), new ScanItemCount("C", 2),
                new ScanItemPrice("P", 3, 4.5, ""), new ScanItemSerial("S", "SN"));
        MainActivity activity = export(fileId, R.id.linearLayoutFileSaveSave);
        // Enters "out" by looking up its index in the listing rather than hard-coding it.
        clickItem((ListView) dialog(activity).findViewById(R.id.listViewFileList),
                names((ListView) dialog(activity).findViewById(R.id.listViewFileList)).indexOf("out"));
        clickInDialog(activity, R.id.buttonFileSave);

        Sheet sheet = Workbook.getWorkbook(new File(folder, "stock_1_2.xls")).getSheet(0);
        // Row 0 holds the four labels from excel_labels_list in order.
        assertEquals(Arrays.asList(activity.getResources().getStringArray(R.array.excel_labels_list)),
                Arrays.asList(sheet.getCell(0, 0).getContents(), sheet.getCell(1, 0).getContents(),
                        sheet.getCell(2, 0).getContents(), sheet.getCell(3, 0).getContents()));
        // One header row plus one row per scan gives 5 rows for the 4 items.
        assertEquals(5, sheet.getRows());
        // A barcode-only item is written with a count of 1 in column 1.
        assertEquals("1", sheet.getCell(1, 1).getContents());
        assertEquals("2", sheet.getCell(1, 2).getContents());
        assertEquals("4.5", sheet.getCell(2, 3).getContents());
        assertEquals("SN", sheet.getCell(3, 4).getContents());
        // Saving into a folder stores that folder as the default path for the next save.
        assertEquals(folder.getAbsolutePath(), new DefaultDataMemory(activity).getDefaultFilePath());
    }

    @Test
    public void csvQuotesCommasAndKeepsTheColumnsOfEachType() throws Exception {
        long fileId = newFile("codes", new ScanItemBarcodeOnly("A,1"), new ScanItemCount("C", 2),
                new ScanItemPrice("P", 3, 4.5, "EUR"), new ScanItemSerial("S", "SN,2"));
        MainActivity activity = export(fileId, R.id.linearLayoutFileSaveSave);
        ((Spinner) dialog(activity).findViewById(R.id.spinnerFileFilter)).setSelection(1);
        clickInDialog(activity, R.id.buttonFileSave);
        // Each row has only as many columns as its item type uses: barcode-only and count rows
        // have 2, price rows 3, serial rows 4, with an empty price column before the serial.
        // Counts are written as doubles ("2.0", "3.0"). Values that contain a comma are quoted,
        // and the "EUR" currency does not appear.
        assertEquals(Arrays.asList("barcode,count,price,serial number", "\"A,1\",1", "C,2.0", "P,3.0,4.5",
                "S,1,,\"SN,2\""), lines(new File(storage, "codes.csv")));
    }

    @Test
    public void customFilesExportTheirFieldsAndCopyThePhotos() throws Exception {
        File photo = new File(RuntimeEnvironment.getApplication().getFilesDir(), "shot.jpg");
        Files.write(photo.toPath(), new byte[] {1, 2, 3});
        ArrayList<DataType> fields = defineFields(new DataType("name", DataType.TYPE_TEXT, 0),
                new DataType("qty", DataType.TYPE_NR, 1), new DataType("photo", DataType.TYPE_PHOTO, 2));
        long fileId = db().insertFile(new FileItem("custom", new java.util.Date()));
        CustomTypeDialogFragment.position = 0;
        saveRecord(fileId, fields, "bolt, M6", "3", photo.getAbsolutePath());
        saveRecord(fileId, fields, "nut", "", null);

        MainActivity activity = export(fileId, R.id.linearLayoutFileSaveSave);
        ((Spinner) dialog(activity).findViewById(R.id.spinnerFileFilter)).setSelection(1);
        clickInDialog(activity, R.id.buttonFileSave);
        // The header is the field names. A photo field is written as the file name only, and an
        // empty number or a null photo leaves an empty cell, giving "nut,,".
        assertEquals(Arrays.asList("name,qty,photo", "\"bolt, M6\",3,shot.jpg", "nut,,"),
                lines(new File(storage, "custom.csv")));
        // The photo is copied beside the CSV under its own name.
        assertArrayEquals(new byte[] {1, 2, 3}, Files.readAllBytes(new File(storage, "shot.jpg").toPath()));

        // A new export starts on the default sheet filter, so this save writes custom.xls.
        activity = export(fileId, R.id.linearLayoutFileSaveSave);
        clickInDialog(activity, R.id.buttonFileSave);
        Sheet sheet = Workbook.getWorkbook(new File(storage, "custom.xls")).getSheet(0);
        assertEquals("qty", sheet.getCell(1, 0).getContents());
        assertEquals("3", sheet.getCell(1, 1).getContents());
        assertEquals("shot.jpg", sheet.getCell(2, 1).getContents());

        // "1,5" in the number field makes the next export fail and show the file_error toast.
        saveRecord(fileId, fields, "washer", "1,5", null);
        activity = export(fileId, R.id.linearLayoutFileSaveSave);
        clickInDialog(activity, R.id.buttonFileSave);
        assertEquals(activity.getString(R.string.file_error), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anEmptyNameIsNotSaved() {
        MainActivity activity = export(newFile("stock", new ScanItemBarcodeOnly("1")), R.id.linearLayoutFileSaveSave);
        ((EditText) dialog(activity).findViewById(R.id.editTextFileName)).setText("");
        clickInDialog(activity, R.id.buttonFileSave);
        // An empty name raises an alert with fileNameFirstMessage; the dialog stays open and no
        // ".xls" file is written.
        assertEquals(activity.getString(R.string.fileNameFirstMessage),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        assertTrue(dialog(activity).isShowing());
        assertFalse(new File(storage, ".xls").exists());
    }

    @Test
    public void emailSendsTheSheetToAValidAddressAndRemembersIt() throws Exception {
        MainActivity activity = export(newFile("stock", new ScanItemBarcodeOnly("1")), R.id.linearLayoutFileSaveMail);
        // Choosing the mail way writes the sheet into LoMagMailAttachments under storage, enables
        // the send button and records the sheet's path in the "scanner_attachments" preferences.
        File sheet = new File(storage, "LoMagMailAttachments/stock.xls");
        assertTrue(sheet.exists());
        assertTrue(dialog(activity).findViewById(R.id.buttonEmailSend).isEnabled());
        assertTrue(activity.getSharedPreferences("scanner_attachments", Context.MODE_PRIVATE)
                .contains(sheet.getAbsolutePath()));

        EditText address = (EditText) dialog(activity).findViewById(R.id.editTextEmailAddress);
        address.setText("not an address");
        clickInDialog(activity, R.id.buttonEmailSend);
        // An address that fails the check sets an error on the field, and nothing is stored or
        // sent.
        assertEquals(activity.getString(R.string.wrong_email), address.getError().toString());

        address.setText("me@example.com");
        clickInDialog(activity, R.id.buttonEmailSend);
        // A valid address becomes the stored default, and a chooser wraps an ACTION_SEND_MULTIPLE
        // intent carrying that address and the sheet's URI.
        assertEquals("me@example.com", new DefaultDataMemory(activity).getDefaultEmail());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.getAction());
        assertArrayEquals(new String[] {"me@example.com"}, send.getStringArrayExtra(Intent.EXTRA_EMAIL));
        assertEquals(Arrays.asList(Uri.fromFile(sheet)), send.getParcelableArrayListExtra(Intent.EXTRA_STREAM));

        // a custom file's photos follow its sheet; a plain file mailed next carries its sheet alone
        new DefaultDataMemory(activity).setFullVerison(true);
        File photo = new File(activity.getFilesDir(), "shot.jpg");
        Files.write(photo.toPath(), new byte[] {1});
        long custom = db().insertFile(new FileItem("parts", new java.util.Date()));
        saveRecord(custom, defineFields(new DataType("photo", DataType.TYPE_PHOTO, 0)), photo.getAbsolutePath());
        // The custom file's sheet comes first, then the photo at its original path in the app
        // files directory, not a copy.
        assertEquals(Arrays.asList(Uri.fromFile(new File(storage, "LoMagMailAttachments/parts.xls")),
                Uri.fromFile(photo)), mail(custom));
        // A second file also named "stock" reuses the same attachment path, and no photo from the
        // previous mail is carried over.
        assertEquals(Arrays.asList(Uri.fromFile(sheet)), mail(newFile("stock", new ScanItemBarcodeOnly("2"))));
    }

    @Test
    public void aNewFileLeftEmptyIsNotMailedInPlaceOfTheLastOne() {
        // An existing file with a scan is current before the new file is added.
        new DefaultDataMemory(RuntimeEnvironment.getApplication()).setActualFileId(newFile("stock", new ScanItemBarcodeOnly("1")));
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        idle();
        click(activity, R.id.linearLayoutMainAddFile);
        clickInDialog(activity, R.id.buttonNewFileDialogAdd);
        // back from the scanner with no code: the new file is dropped
        controller.pause().resume();
        idle();
        click(activity, R.id.linearLayoutMainSendFile);
        clickInDialog(activity, R.id.linearLayoutFileSaveMail);
        // Mailing then shows file_export_error and opens no "dialog" fragment instead of sending
        // the older file.
        assertEquals(activity.getString(R.string.file_export_error), ShadowToast.getTextOfLatestToast());
        assertNull(activity.getSupportFragmentManager().findFragmentByTag("dialog"));
    }

    @Test
    public void aMailDialogClosedBeforeItsFileIsReadMakesNoFile() {
        List<Runnable> background = new ArrayList<>();
        // Background tasks are queued in this list instead of running, so the dialog can be
        // cancelled before its file is written.
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        MainActivity activity = export(newFile("stock", new ScanItemBarcodeOnly("1")), R.id.linearLayoutFileSaveMail);
        clickInDialog(activity, R.id.buttonEmailCancel);
        // Indexed loop with size read each pass, so tasks queued while earlier ones run are also
        // run, and no ConcurrentModificationException is thrown.
        for (int i = 0; i < background.size(); i++) {
            background.get(i).run();
        }
        idle();
        // With the dialog already closed, the queued work leaves no attachment behind.
        assertFalse(new File(storage, "LoMagMailAttachments/stock.xls").exists());
    }

    /** Mails the file to the stored address and returns the attachments of the mail. */
    private List<Uri> mail(long fileId) {
        MainActivity activity = export(fileId, R.id.linearLayoutFileSaveMail);
        clickInDialog(activity, R.id.buttonEmailSend);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        // Returns the EXTRA_STREAM list of the inner send intent in the order it was attached.
        return ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableArrayListExtra(Intent.EXTRA_STREAM);
    }
}
