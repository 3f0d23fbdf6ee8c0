/*
 * Drives MainActivity's main menu under Robolectric and checks what each tile does. It covers the
 * opening fragment with the action bar hidden, the preview tile's toast or its start of
 * HistoryDetailsActivity, the removal of old cached attachments at start, the store, promotion and
 * web links, and the help page. Tests call the inherited startMain again whenever state must be
 * re-read. Between starts, state lives only in DefaultDataMemory and in files on disk. Started
 * intents are taken from the activity's shadow one by one, in the order they were started.
 */
package com.telbenor.lomag.scanner;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.text.Spanned;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.telbenor.lomag.scanner.data.DefaultDataMemory;
import com.telbenor.lomag.scanner.data.entities.ScanItemBarcodeOnly;
import com.telbenor.lomag.scanner.fragments.MainFragment;
import com.telbenor.lomag.scanner.fragments.PromotionFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.Date;

public class MainMenuTest extends AppTestBase {
    /**
     * Ids of the ten tiles and buttons the first test walks. Each must be a ViewGroup whose first
     * child is a TextView, since the test casts both ways.
     */
    private static final int[] TILES = {R.id.linearLayoutMainAddFile, R.id.linearLayoutMainContinueFile,
            R.id.linearLayoutMainDataPreview, R.id.linearLayoutMainFileExplore, R.id.linearLayoutMainSendFile,
            R.id.linearLayoutMainSettings, R.id.buttonBuyFullVersion, R.id.buttonWarehouseMg,
            R.id.buttonLomagWin, R.id.buttonHelp};

    @Test
    public void startShowsTheMenuWithAWordOnEveryTile() {
        MainActivity activity = startMain();
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof MainFragment);
        assertFalse(activity.getSupportActionBar().isShowing());
        // Each tile must be shown and carry a non-empty word in its first child, so a tile that
        // lost its label or its view fails here.
        for (int tile : TILES) {
            TextView word = (TextView) ((ViewGroup) activity.findViewById(tile)).getChildAt(0);
            assertTrue(activity.findViewById(tile).isShown());
            assertFalse(word.getText().toString().isEmpty());
        }
    }

    @Test
    public void previewOpensTheCurrentFileOrReportsThatThereIsNone() {
        MainActivity activity = startMain();
        // With no current file stored in DefaultDataMemory, pressing preview shows the
        // file_export_error toast.
        click(activity, R.id.linearLayoutMainDataPreview);
        assertEquals(activity.getString(R.string.file_export_error), ShadowToast.getTextOfLatestToast());

        // A file named stock holding one barcode-only item is made and marked current, and a fresh
        // menu is started before preview is pressed again.
        long fileId = newFile("stock", new ScanItemBarcodeOnly("123"));
        new DefaultDataMemory(activity).setActualFileId(fileId);
        activity = startMain();
        click(activity, R.id.linearLayoutMainDataPreview);
        // Preview now opens HistoryDetailsActivity with the file's id and name as the file_id and
        // file_name extras. The default of 0 lets a missing id fail the check.
        Intent details = shadowOf(activity).getNextStartedActivity();
        assertEquals(HistoryDetailsActivity.class.getName(), details.getComponent().getClassName());
        assertEquals(fileId, details.getLongExtra("file_id", 0));
        assertEquals("stock", details.getStringExtra("file_name"));
    }

    @Test
    public void everyStartDeletesAndForgetsAttachmentsOlderThanADay() throws Exception {
        // Two empty files in the app's cache dir are recorded as attachments: old is dated 25
        // hours back (25 * 3600 * 1000 = 90,000,000 ms) and recent is dated now.
        File dir = RuntimeEnvironment.getApplication().getCacheDir();
        File old = new File(dir, "old.xls"), recent = new File(dir, "recent.xls");
        assertTrue(old.createNewFile() && recent.createNewFile());
        DefaultDataMemory ddm = new DefaultDataMemory(RuntimeEnvironment.getApplication());
        ddm.addFile(old.getAbsolutePath(), new Date(System.currentTimeMillis() - 25 * 3600 * 1000L));
        ddm.addFile(recent.getAbsolutePath(), new Date());

        // A single start deletes only the file older than a day and keeps the recent one.
        startMain();
        assertFalse(old.exists());
        assertTrue(recent.exists());

        // The old file is made again, and a second start leaves it in place, which shows the first
        // start also dropped its record from DefaultDataMemory.
        assertTrue(old.createNewFile());
        startMain();
        assertTrue("a deleted attachment is forgotten", old.exists());
    }

    @Test
    public void promotionAndStoreLinks() {
        MainActivity activity = startMain();
        click(activity, R.id.buttonWarehouseMg);
        assertEquals("market://details?id=com.telbenor.lomag.warehousemanagementfree",
                shadowOf(activity).getNextStartedActivity().getDataString());
        click(activity, R.id.buttonBuyFullVersion);
        assertEquals("market://details?id=com.telbenor.lomag.scanner.pay",
                shadowOf(activity).getNextStartedActivity().getDataString());

        // The LomagWin button swaps in PromotionFragment and shows the action bar. Its second text
        // holds links, and the first URLSpan must be a mailto to promo_mail.
        click(activity, R.id.buttonLomagWin);
        assertTrue(activity.getSupportFragmentManager().findFragmentById(R.id.fragment_container) instanceof PromotionFragment);
        assertTrue(activity.getSupportActionBar().isShowing());
        Spanned text = (Spanned) ((TextView) activity.findViewById(R.id.textViewPromText2)).getText();
        URLSpan[] links = text.getSpans(0, text.length(), URLSpan.class);
        assertTrue(links[0].getURL().startsWith("mailto:" + activity.getString(R.string.promo_mail)));

        // Tapping the logo starts an ACTION_VIEW intent on the web_url string.
        click(activity, R.id.ImageViewLogo);
        Intent web = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(activity.getString(R.string.web_url), web.getDataString());
    }

    @Test
    public void helpShowsTheContactPage() {
        MainActivity activity = startMain();
        // Help is pressed with performClick on the view itself, and the PromoActivity it starts is
        // taken with follow.
        activity.findViewById(R.id.buttonHelp).performClick();
        PromoActivity help = follow(activity, PromoActivity.class).get();
        assertEquals(activity.getString(R.string.help), help.getSupportActionBar().getTitle());
        // The help screen fills its WebView through loadDataWithBaseURL. The page must hold
        // contact_text, a mailto link to promo_mail and an href to the privacy policy.
        String page = shadowOf((WebView) help.findViewById(R.id.textViewPromoText)).getLastLoadDataWithBaseURL().data;
        assertTrue(page.contains(help.getString(R.string.contact_text)));
        assertTrue(page.contains("mailto:" + help.getString(R.string.promo_mail)));
        assertTrue(page.contains("href=\"" + help.getString(R.string.privacy_policy_link)));
    }
}
