/*
 * Drives the Settings preference screen under Robolectric by clicking its list rows, then
 * answering the dialogs and activity results that follow. Each test then checks the intents
 * started, the preferences written and the files left in the app's files directory. Each test gets
 * a freshly set-up activity from setUp. The click helper idles the main looper, so work posted by
 * a click has run before a test looks at dialogs or intents.
 */
package com.pelratia.wallpaper.greBamboo.settings;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    private Settings settings;
    /**
     * Robolectric shadow of settings. Its started-activity queue is consumed in order, so each
     * getNext call removes one entry, and a later null means nothing more was started.
     */
    private ShadowActivity shadow;

    @Before
    public void setUp() {
        // setup() takes the activity through create, start, resume and visible, so the preference
        // list and its adapter exist before any click.
        settings = Robolectric.buildActivity(Settings.class).setup().get();
        shadow = shadowOf(settings);
    }

    /** Clicks a preference's row in the list, as a finger does. */
    private void click(String key) {
        ListView list = settings.getListView();
        ListAdapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); ++i) {
            // Rows are matched by identity against findPreference. A key with no row clicks
            // nothing and does not fail here.
            if (adapter.getItem(i) == settings.findPreference(key)) {
                // performItemClick goes through the list's item click listener, the same path a
                // tap takes, rather than calling the preference directly.
                list.performItemClick(adapter.getView(i, null, list), i, adapter.getItemId(i));
            }
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void opensWithEveryPreference() {
        String[] keys = {"select_picture", "default_picture", "inverted_scroll", "color_depth", "drawing_fps",
            "maximum_cycle", "shape_quality", "refractive_quality", "displayable_num", "creation_trigger",
            "random_creation", "drawing_layer", "maximum_weight", "refractive_index", "damping_range",
            "spreading_speed", "check_version"};
        // The row count must be exactly the 17 keys, so an extra row, such as a category header,
        // would fail this even though every key resolves.
        assertEquals(keys.length, settings.getListView().getAdapter().getCount());
        for (String key : keys) {
            assertNotNull(key, settings.findPreference(key));
        }
    }

    @Test
    public void selectPicturePicksThenTrims() {
        click("select_picture");
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        assertEquals("image/*", pick.intent.getType());
        assertEquals(470, pick.intent.getIntExtra("width_req", 0));
        assertEquals(470, pick.intent.getIntExtra("height_req", 0));

        Uri uri = Uri.parse("content://media/external/images/media/7");
        // receiveResult delivers the result for the pick request. A picked image with RESULT_OK
        // must lead straight to Trimming with the same URI under request code 1.
        shadow.receiveResult(pick.intent, Settings.RESULT_OK, new Intent().setData(uri));
        ShadowActivity.IntentForResult trimming = shadow.getNextStartedActivityForResult();
        assertEquals(Trimming.class.getName(), trimming.intent.getComponent().getClassName());
        assertEquals(uri, trimming.intent.getData());
        assertEquals(1, trimming.requestCode);

        // A cancelled pick with null data must start nothing more, so the queue stays empty.
        shadow.receiveResult(pick.intent, Settings.RESULT_CANCELED, null);
        assertNull(shadow.getNextStartedActivityForResult());
    }

    @Test
    public void defaultPictureRestoresTheChosenOne() throws Exception {
        // An empty saved picture plus revision 3 and default 0 stand for a custom picture in use,
        // so choosing a default has work to do.
        settings.openFileOutput("selected_wallpaper.png", Settings.MODE_PRIVATE).close();
        settings.preferences.edit().putLong("revision_picture", 3).putInt("default_picture", 0).commit();

        click("default_picture");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(3, dialog.getListView().getCount());
        // Item 2 of the three is chosen. The next dialog must be a ProgressDialog, or the cast
        // throws.
        shadowOf(dialog).clickOnItem(2);
        ProgressDialog progress = (ProgressDialog) ShadowDialog.getLatestDialog();
        // The reset runs off the main thread, so this polls at most 100 times 50 ms, about 5
        // seconds, stopping as soon as the revision reads 0.
        for (int i = 0; i < 100 && settings.preferences.getLong("revision_picture", -1) != 0; ++i) {
            Thread.sleep(50);
        }
        assertEquals(0, settings.preferences.getLong("revision_picture", -1));
        assertEquals(2, settings.preferences.getInt("default_picture", -1));
        assertFalse(new File(settings.getFilesDir(), "selected_wallpaper.png").exists());
        // Idling lets the completion posted to the main thread dismiss the progress dialog.
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(progress.isShowing());

        // The current picture again, with no custom one saved: nothing to do, so no progress dialog.
        click("default_picture");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        shadowOf(dialog).clickOnItem(2);
        // The same dialog still being the latest shows that no progress dialog was opened.
        assertSame(dialog, ShadowDialog.getLatestDialog());

        click("default_picture");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Cancel only has to close the dialog; no preference is checked here.
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void checkVersionOpensTheStoreListing() {
        click("check_version");
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // The positive button must start a VIEW intent on the store's details URI for this
        // package.
        Intent intent = shadow.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals(Uri.parse("market://details?id=com.pelratia.wallpaper.greBamboo"), intent.getData());

        click("check_version");
        dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        dialog.getButton(Dialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // Null shows that the negative button started no activity.
        assertNull(shadow.getNextStartedActivity());
    }
}
