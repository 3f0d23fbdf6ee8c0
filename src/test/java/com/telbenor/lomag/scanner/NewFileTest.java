/*
 * Tests the new-file dialog opened from the main menu's add tile. A good name stores one FileItem,
 * makes it current and starts ScanningActivity with its id and name. An empty name, or one with a
 * reserved character, leaves an error on the text field and stores nothing. With the full version
 * and scan type 4, the custom-type dialog fragment opens instead of the scanner. Each test fills
 * the field that openNewFileDialog returns and then presses the dialog's add button.
 */
package com.telbenor.lomag.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.EditText;

import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.fragments.CustomTypeDialogFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

public class NewFileTest extends AppTestBase {

    /**
     * Presses the add tile and returns the name field of the dialog that opens, so callers can
     * read the proposed name or type their own.
     */
    private static EditText openNewFileDialog(MainActivity activity) {
        click(activity, R.id.linearLayoutMainAddFile);
        return (EditText) dialog(activity).findViewById(R.id.editTextNewFile);
    }

    @Test
    public void aGoodNameMakesTheFileAndOpensTheScanner() {
        MainActivity activity = startMain();
        EditText name = openNewFileDialog(activity);
        // The field opens with a proposed name that begins with LoMag_.
        assertTrue(name.getText().toString().startsWith("LoMag_"));
        name.setText("shelf 1");
        clickInDialog(activity, R.id.buttonNewFileDialogAdd);

        // The database must hold just this one file. Its id is the one passed to the scanner as
        // file_id and the one stored as the current file.
        List<FileItem> files = new ScanningHistoryDatabase(activity).readAllFilesNames();
        assertEquals(1, files.size());
        assertEquals("shelf 1", files.get(0).getName());
        Intent scan = shadowOf(activity).getNextStartedActivity();
        assertEquals(ScanningActivity.class.getName(), scan.getComponent().getClassName());
        assertEquals(files.get(0).getId(), scan.getLongExtra("file_id", -1));
        assertEquals("shelf 1", scan.getStringExtra("file_name"));
        assertEquals(files.get(0).getId(), new DefaultDataMemory(activity).getActualFileId());
    }

    @Test
    public void anEmptyNameOrAReservedCharacterIsAnErrorOnTheField() {
        MainActivity activity = startMain();
        EditText name = openNewFileDialog(activity);
        name.setText("");
        clickInDialog(activity, R.id.buttonNewFileDialogAdd);
        assertEquals(activity.getString(R.string.file_name_empty), name.getError().toString());
        // Each of these names holds one reserved character. The error is cleared first so that
        // each round checks its own message, which begins with file_name_illegal_chars.
        for (String bad : new String[] {"a/b", "a:b", "a*", "\"q\"", "a|b", "x'y"}) {
            name.setError(null);
            name.setText(bad);
            clickInDialog(activity, R.id.buttonNewFileDialogAdd);
            assertTrue(bad, name.getError().toString().startsWith(activity.getString(R.string.file_name_illegal_chars)));
        }
        // After all the refusals, the database holds no file and no activity was started.
        assertTrue(new ScanningHistoryDatabase(activity).readAllFilesNames().isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void inCustomModeTheEntryScreenOpensForTheNewFile() {
        DefaultDataMemory ddm = new DefaultDataMemory(RuntimeEnvironment.getApplication());
        // Full version, set through setFullVerison as the method is spelled, together with scan
        // type 4 sends a new file to the custom entry dialog.
        ddm.setFullVerison(true);
        ddm.setScanType(4);
        MainActivity activity = startMain();
        openNewFileDialog(activity).setText("custom");
        clickInDialog(activity, R.id.buttonNewFileDialogAdd);

        // The dialog is found by MainActivity.CUSTOM_DIALOG_TAG, and the static
        // CustomTypeDialogFragment.currentFileId points at the file just made, with no scanner
        // started.
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(MainActivity.CUSTOM_DIALOG_TAG));
        long fileId = new ScanningHistoryDatabase(activity).readAllFilesNames().get(0).getId();
        assertEquals(fileId, CustomTypeDialogFragment.currentFileId);
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
