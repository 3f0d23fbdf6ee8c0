/*
 * Base class for Robolectric tests that drive the real screens through their views and check the
 * results in ScanningHistoryDatabase. Before each test it makes AsyncTask work run on the calling
 * thread and clears the statics that the screens share. After each action it drains the main
 * looper, so posted work has finished before the next step. Helpers start activities, follow the
 * intents they fire, find text and build barcode images. Other helpers put fields, records and
 * files straight into the database, so a test can start from known data.
 */
package com.telbenor.lomag.scanner;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.telbenor.lomag.scanner.adapters.CustomTypesListAdapter;
import com.telbenor.lomag.scanner.data.ScanningHistoryDatabase;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.data.entities.FileItem;
import com.telbenor.lomag.scanner.data.entities.ScanItem;
import com.telbenor.lomag.scanner.fragments.CustomTypeDialogFragment;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;

import jim.h.common.android.lib.zxing.camera.CameraManager;

/**
 * Starts the app as its launcher does and drives it through its own views. Background tasks run
 * on the calling thread so each step finishes before the next one.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    @Before
    public void resetApp() {
        // Runs each AsyncTask inline on the thread that starts it, so a save or load has finished
        // by the time the triggering call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // the app shares these between its screens; a new start has none of them
        CustomTypeDialogFragment.currentDataTypes = null;
        // These statics live as long as the test process. Without this reset, one test's fields or
        // fragment would leak into the next test's screens.
        CustomTypeDialogFragment.customTypeDialogFragment = null;
        CustomTypesListAdapter.reset();
        CustomTypesListAdapter.customAutoScannedElements = null;
        ScanningActivity.scannedFieldNames = null;
        // Frees the camera driver held by the singleton, so a test that starts the scanner can
        // open it again.
        CameraManager.get().closeDriver();
    }

    protected static void idle() {
        // Runs every task due on the main looper, such as fragment transactions and posted view
        // updates.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static MainActivity startMain() {
        return startMain(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    protected static MainActivity startMain(Intent intent) {
        // setup takes the activity through create, start and resume, as a launch would.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        idle();
        return activity;
    }

    /** Starts the activity that the given one asked for last. */
    protected static <T extends Activity> ActivityController<T> follow(Activity from, Class<T> type) {
        // Fails through a null intent if the activity started nothing. The class check catches a
        // screen that opened the wrong activity.
        Intent intent = shadowOf(from).getNextStartedActivity();
        org.junit.Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        ActivityController<T> controller = Robolectric.buildActivity(type, intent).setup();
        idle();
        return controller;
    }

    protected static void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        idle();
    }

    protected static Dialog dialog(FragmentActivity activity) {
        // Finds the dialog that the app showed under the tag "dialog". A ClassCastException or
        // NullPointerException here means no such dialog is open.
        return ((DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("dialog")).getDialog();
    }

    protected static void clickInDialog(FragmentActivity activity, int id) {
        dialog(activity).findViewById(id).performClick();
        idle();
    }

    protected static void clickItem(ListView list, int position) {
        // A new row view is built for the click, because the list may not have laid out any
        // children in the test.
        list.performItemClick(list.getAdapter().getView(position, null, list), position,
                list.getAdapter().getItemId(position));
        idle();
    }

    protected static View row(ListView list, int position) {
        // Builds a fresh view on every call, with no reused view. What a test reads back therefore
        // shows what the adapter kept from earlier edits, not text left over in an old view.
        return list.getAdapter().getView(position, null, list);
    }

    /** The shown view whose text is the given one, or null. */
    protected static TextView findText(View view, String text) {
        // Searches depth-first and matches only shown views, so hidden text never counts.
        if (view instanceof TextView && view.isShown() && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = findText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    /** Waits for work that another thread posts to the screen, until the text shows. */
    protected static void awaitText(Activity activity, String text) throws InterruptedException {
        // Polls up to 300 times with 10 ms sleeps, about 3 seconds in all, and drains the looper
        // after each sleep so work posted from another thread can reach the screen.
        for (int i = 0; i < 300 && findText(activity.getWindow().getDecorView(), text) == null; i++) {
            Thread.sleep(10);
            idle();
        }
        org.junit.Assert.assertNotNull(text, findText(activity.getWindow().getDecorView(), text));
    }

    /** A picture of a code, as the camera would see it. */
    protected static Bitmap barcode(String text, BarcodeFormat format) throws Exception {
        // Encodes the text into a 300 by 200 module matrix of the given format.
        BitMatrix matrix = new MultiFormatWriter().encode(text, format, 300, 200);
        int[] pixels = new int[matrix.getWidth() * matrix.getHeight()];
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                // Fills the pixels row by row: index y * width + x, black for a set module and
                // white otherwise.
                pixels[y * matrix.getWidth() + x] = matrix.get(x, y) ? 0xFF000000 : 0xFFFFFFFF;
            }
        }
        return Bitmap.createBitmap(pixels, matrix.getWidth(), matrix.getHeight(), Bitmap.Config.ARGB_8888);
    }

    protected static ScanningHistoryDatabase db() {
        // Opens a new database helper on every call and never closes it.
        return new ScanningHistoryDatabase(RuntimeEnvironment.getApplication());
    }

    /** Field definitions as the set-up screen stores them; returns them with their ids. */
    protected static ArrayList<DataType> defineFields(DataType... fields) {
        for (DataType field : fields) {
            // Stores each definition and writes the database id back into it, so the returned list
            // matches what the entry screen will load.
            field.setId(db().insertCurrentDataType(field));
        }
        return new ArrayList<>(Arrays.asList(fields));
    }

    /** A custom record as the entry screen saves it. */
    protected static void saveRecord(long fileId, ArrayList<DataType> fields, String... values) {
        // Values go to fields in order. Fields beyond the values keep whatever value they already
        // held, including one left there by an earlier saveRecord on the same list.
        for (int i = 0; i < values.length; i++) {
            fields.get(i).setValue(values[i]);
        }
        // All the values are saved as one custom record of the file.
        db().insertCode(fileId, fields);
    }

    protected static long newFile(String name, ScanItem... codes) {
        FileItem file = new FileItem(name, new Date());
        for (ScanItem code : codes) {
            file.getScanItems().add(code);
        }
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(RuntimeEnvironment.getApplication());
        // The file is stored together with its scans, and the new id is returned for later reads.
        long id = db.insertFile(file);
        db.close();
        return id;
    }

    protected static FileItem readFile(long id) {
        ScanningHistoryDatabase db = new ScanningHistoryDatabase(RuntimeEnvironment.getApplication());
        // Reads the file back with its scans and its record map.
        FileItem file = db.readFile(id);
        db.close();
        return file;
    }
}
