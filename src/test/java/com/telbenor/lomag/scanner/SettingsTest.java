/*
 * Tests the settings screen behind the main menu's settings tile and the custom-field set-up
 * reached from it. Values are read back through DefaultDataMemory right after each click or edit,
 * since the screen stores them as they change. The full-version flag, stored before start, decides
 * whether the custom type, its auto-scan box and the buy section are shown. The last test edits
 * the field list through its rows and footer and checks the saved fields, their order and the
 * types format string.
 */
package com.telbenor.lomag.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.entities.DataType;
import com.telbenor.lomag.scanner.fragments.CustomModeSettingsFragment;
import com.telbenor.lomag.scanner.fragments.MainFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;

public class SettingsTest extends AppTestBase {

    /**
     * Starts the menu and presses its settings tile, the shared start of every test here.
     */
    private static MainActivity openSettings() {
        MainActivity activity = startMain();
        click(activity, R.id.linearLayoutMainSettings);
        return activity;
    }

    @Test
    public void settingsStoreTheScanTypeAndGapAndConfirmGoesBack() {
        DefaultDataMemory ddm = new DefaultDataMemory(RuntimeEnvironment.getApplication());
        // Type 4 is stored beforehand. Opening settings in the free version resets it to 0 and
        // hides both the custom type and its auto-scan box.
        ddm.setScanType(4);
        MainActivity activity = openSettings();
        assertEquals(activity.getString(R.string.settings), activity.getSupportActionBar().getTitle());
        assertEquals("the free version has no custom type", 0, ddm.getScanType());
        assertEquals(View.GONE, activity.findViewById(R.id.radioSettingsCustomType).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.checkBoxAutoScanCustomMode).getVisibility());

        click(activity, R.id.radioSettingsPriceType);
        assertEquals(2, ddm.getScanType());

        // The field shows seconds with one decimal while memory holds ms. From 2.0, plus stores
        // 3000, and typing 1.5 stores 1500. Minus takes a second off to 500, and one more minus
        // leaves the field at 0.5.
        EditText gap = (EditText) activity.findViewById(R.id.editTextSettingsScanGap);
        assertEquals("2.0", gap.getText().toString());
        click(activity, R.id.buttonSettingsScanGapPlus);
        assertEquals(3000, ddm.getScanGap());
        gap.setText("1.5");
        assertEquals(1500, ddm.getScanGap());
        click(activity, R.id.buttonSettingsScanGapMinus);
        assertEquals(500, ddm.getScanGap());
        click(activity, R.id.buttonSettingsScanGapMinus);
        assertEquals("0.5", gap.getText().toString());

        click(activity, R.id.buttonSettingsConfirm);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
    }

    @Test
    public void unlockRefusesEveryCodeAndBuyOpensTheStore() {
        MainActivity activity = openSettings();
        click(activity, R.id.buttonUnlockFull);
        EditText code = (EditText) dialog(activity).findViewById(R.id.editTextUnlockCode);
        // Every code tried, the empty one included, is refused with unlock_code_wrong. Neither the
        // stored flag nor MainActivity.full_version turns on.
        for (String attempt : new String[] {"", "1234-5678", "full"}) {
            code.setText(attempt);
            clickInDialog(activity, R.id.buttonUnlock);
            assertEquals(activity.getString(R.string.unlock_code_wrong), code.getError().toString());
        }
        assertFalse(new DefaultDataMemory(activity).isFullVersion(false));
        assertFalse(MainActivity.full_version);
        clickInDialog(activity, R.id.buttonUnlockCancel);

        // Buy opens the paid scanner's store page.
        click(activity, R.id.buttonBuyFull);
        assertEquals("market://details?id=com.telbenor.lomag.scanner.pay",
                shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void theFullVersionOffersTheCustomTypeAndItsAutoScan() {
        // With the full version stored, the buy section is GONE and the custom auto-scan box is
        // shown and checked. Unchecking it stores false.
        new DefaultDataMemory(RuntimeEnvironment.getApplication()).setFullVerison(true);
        MainActivity activity = openSettings();
        assertEquals(View.GONE, activity.findViewById(R.id.linearLayoutBuyFullVersion).getVisibility());
        CheckBox autoScan = (CheckBox) activity.findViewById(R.id.checkBoxAutoScanCustomMode);
        assertTrue(autoScan.isShown() && autoScan.isChecked());
        autoScan.performClick();
        assertFalse(new DefaultDataMemory(activity).isAutoScanInCustomMode(true));

        // Picking type 4 while no fields exist stores the type and opens
        // CustomModeSettingsFragment directly.
        click(activity, R.id.radioSettingsCustomType);
        assertEquals(4, new DefaultDataMemory(activity).getScanType());
        assertTrue("with no fields the set-up opens",
                activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container)
                        instanceof CustomModeSettingsFragment);
    }

    /**
     * Types a name into the row at position, then picks the type by calling the spinner's listener
     * directly with type as both position and id. This relies on each type constant matching its
     * spinner position.
     */
    private static void name(ListView list, int position, String name, int type) {
        View row = row(list, position);
        ((EditText) row.findViewById(R.id.editTextCustomFieldName)).setText(name);
        Spinner spinner = (Spinner) row.findViewById(R.id.spinnerCustomFieldValue);
        spinner.getOnItemSelectedListener().onItemSelected(spinner, null, type, type);
    }

    @Test
    public void customFieldsAreAddedRenamedTypedMovedDeletedAndSavedOnPause() {
        new DefaultDataMemory(RuntimeEnvironment.getApplication()).setFullVerison(true);
        // One text field named old exists before the screen opens, so the list starts with one
        // row.
        defineFields(new DataType("old", DataType.TYPE_TEXT, 0));
        MainActivity activity = openSettings();
        click(activity, R.id.radioSettingsCustomType);
        click(activity, R.id.relativeLayoutConfigureCustomSettings);
        assertEquals(activity.getString(R.string.configure_custom_typ), activity.getSupportActionBar().getTitle());
        ListView list = (ListView) activity.findViewById(R.id.listViewCustomTypes);
        View footer = shadowOf(list).getFooterViews().get(0);
        // Two presses on the footer's add row make rows 1 and 2 after old at 0, and they are named
        // code and when. Deleting old leaves code at 0 and when at 1, and when's up arrow swaps
        // them.
        footer.findViewById(R.id.linearLayoutAddField).performClick();
        footer.findViewById(R.id.linearLayoutAddField).performClick();
        name(list, 1, "code", DataType.TYPE_CODE);
        name(list, 2, "when", DataType.TYPE_DATE);
        row(list, 0).findViewById(R.id.imageViewDelete).performClick();
        row(list, 1).findViewById(R.id.imageViewArrowUp).performClick();
        // The top row hides its up arrow and the bottom row its down arrow, as INVISIBLE rather
        // than GONE.
        assertEquals(View.INVISIBLE, row(list, 0).findViewById(R.id.imageViewArrowUp).getVisibility());
        assertEquals(View.INVISIBLE, row(list, 1).findViewById(R.id.imageViewArowDown).getVisibility());

        // Confirm also sits in the footer. After idling, the saved list holds when and then code
        // with their types, in list order, and the stored format string must read 40.
        footer.findViewById(R.id.buttonSettingsConfirm).performClick();
        idle();
        ArrayList<DataType> saved = db().readDataTypes();
        assertEquals(2, saved.size());
        assertEquals("when", saved.get(0).getFieldName());
        assertEquals(DataType.TYPE_DATE, saved.get(0).getFieldType());
        assertEquals("code", saved.get(1).getFieldName());
        assertEquals(DataType.TYPE_CODE, saved.get(1).getFieldType());
        assertEquals("40", db().readCurrentTypesFormat());
    }
}
