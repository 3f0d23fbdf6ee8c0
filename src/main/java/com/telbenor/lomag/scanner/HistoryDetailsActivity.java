/*
 * Hosts HistoryDetailsFragment for the file whose id and name arrive in the launching intent, and
 * turns the fragment's callbacks into screens and dialogs. A removal is asked through a
 * ConfirmationDialog, whose answer comes back through onCodeRemoved and is passed to the fragment
 * that registered itself through onHistoryDetailsFragmentCreated. Editing a record and continuing
 * a file both hand data to MainActivity through static fields of CustomTypeDialogFragment, which
 * must be set before MainActivity is started. The fragment has to register before any removal is
 * confirmed, because onCodeRemoved calls it directly.
 */
package com.telbenor.lomag.scanner;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.Menu;
import android.view.MenuItem;

import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.fragments.ConfirmationDialog;
import com.telbenor.lomag.scanner.fragments.CustomTypeDialogFragment;
import com.telbenor.lomag.scanner.fragments.HistoryDetailsFragment;
import com.telbenor.lomag.scanner.utils.UnCaughtException;

import java.util.ArrayList;

/**
 * Shows the scans of one file ("file_id", "file_name") and lets the user remove a scan, edit a
 * custom record or go on scanning into the file.
 */
public class HistoryDetailsActivity extends ActionBarActivity implements
        HistoryDetailsFragment.HistoryDetailsListener, ConfirmationDialog.OnFileRemoved {

    /**
     * Set when the scanner opened this screen, so continuing goes back to it.
     */
    public static final String FROM_SCANNING_TAG = "from_scanning";

    /**
     * Null until the fragment calls onHistoryDetailsFragmentCreated; onCodeRemoved relies on that
     * call having happened.
     */
    private HistoryDetailsFragment fragment;
    /**
     * Holds -1 when the intent has no "file_id". That value is still passed on to the fragment and
     * to MainActivity.
     */
    private long fileId;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_view);
        // Runs on every creation. UnCaughtException keeps only the first non-UnCaughtException
        // default it finds, so installing it again does not chain handlers.
        Thread.setDefaultUncaughtExceptionHandler(new UnCaughtException(this));
        fileId = getIntent().getLongExtra("file_id", -1);
        getSupportActionBar().setTitle(getIntent().getStringExtra("file_name"));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // A null state means a first start. On recreation the fragment manager brings back the
        // existing fragment, and a new replace here would throw it away together with its list.
        if (savedInstanceState == null) {
            HistoryDetailsFragment newFragment = new HistoryDetailsFragment();
            Bundle arguments = new Bundle();
            arguments.putLong("file_id", fileId);
            newFragment.setArguments(arguments);
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.fragment_container, newFragment).commit();
        }
    }

    @Override
    public Intent getSupportParentActivityIntent() {
        // Up acts like Back, so it returns to whichever screen opened this one, the scanner or the
        // history list. Returning null gives the support library no parent activity to start.
        onBackPressed();
        return null;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.history_details_menu, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.action_continue_scanning) {
            // When the scanner opened this screen, finishing simply reveals it again. Otherwise
            // MainActivity is started to continue the file, and it learns which file through the
            // static currentFileId set first.
            if (getIntent().getBooleanExtra(FROM_SCANNING_TAG, false)) {
                finish();
            } else {
                CustomTypeDialogFragment.currentFileId = fileId;
                Intent intent = new Intent(this, MainActivity.class);
                intent.putExtra(MainActivity.CONTINUE_FILE_TAG, true);
                startActivity(intent);
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onHistoryDetailsFragmentCreated(HistoryDetailsFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public void onRemovedButtonClicked(int pos, long id) {
        // The scan's id travels under the key "file_id" and its row under "pos". The dialog is
        // shown with the tag "dialog", which the tests' dialog helper looks up.
        ConfirmationDialog confDialog = new ConfirmationDialog();
        Bundle arguments = new Bundle();
        arguments.putBoolean(ConfirmationDialog.CODE_REMOVED_TAG, true);
        arguments.putLong("file_id", id);
        arguments.putInt("pos", pos);
        confDialog.setArguments(arguments);
        confDialog.show(getSupportFragmentManager(), "dialog");
    }

    /**
     * The record is edited on the custom entry screen of MainActivity, which saves it by update.
     */
    @Override
    public void onEditButtonClicked(ArrayList<DataType> datatypes) {
        // Both statics must be set before startActivity, because MainActivity reads them rather
        // than intent extras. With EDIT_TAG set, the record is saved by update instead of insert.
        CustomTypeDialogFragment.currentDataTypes = datatypes;
        CustomTypeDialogFragment.currentFileId = fileId;
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra(MainActivity.CONTINUE_FILE_TAG, true);
        intent.putExtra(MainActivity.EDIT_TAG, true);
        startActivity(intent);
    }

    @Override
    public void onCodeRemoved(int position) {
        // Throws if the fragment has not registered yet.
        fragment.onCodeRemoved(position);
    }

    @Override
    public void onFileRemoved(int position) {
        // files are not removed from this screen
    }

    @Override
    public void onSettingChange(boolean positive, long fileId) {
        // the wrong-mode dialog is not opened from this screen
    }
}
