/*
 * Tests PnSDK.requestPermission for storage, called from MainActivity, with dialog texts taken
 * from translations stored under "tw" before each test. A permission already granted succeeds at
 * once. Otherwise an explanatory dialog comes first, and its next button asks the system. A denial
 * with rationale shows a refused dialog whose close button fails and whose next button asks again.
 * A denial without rationale leads to a settings dialog that opens the app's details screen for a
 * result, and the permission is checked again on return. dialog() asserts that each step shows a
 * new dialog, and systemAnswers() simulates the system's reply.
 */
package com.pn.sdk;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.net.Uri;
import android.provider.Settings;
import android.widget.TextView;

import com.pn.sdk.permissions.IRequestPermissionsListener;
import com.pn.sdk.utils.PnSP;
import com.synobex.dark.MainActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class PermissionTest extends AppTestBase {
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;
    /**
     * Callback outcomes in the order they arrive. The tests compare the whole list, so an extra or
     * repeated callback fails them.
     */
    private final List<String> results = new ArrayList<>();
    private ActivityController<MainActivity> controller;
    private MainActivity game;
    /**
     * The previous dialog, captured before the request, so that a dialog from an earlier step is
     * never taken for the new one.
     */
    private Dialog last;
    private ShadowActivity.PermissionsRequest asked;

    @Before
    public void translations() {
        // {0} is filled with a permission's text. The first dialog is expected to show the raw
        // permission string, and the later ones the translated name "Storage".
        PnSP.put("translateContent", "{\"tw\":{\"PERMISSIONS_TITLE\":\"Permission needed\","
                + "\"PERMISSIONS_ALERT\":\"The game needs {0}\",\"PERMISSIONS_NAME_STORAGE\":\"Storage\","
                + "\"PERMISSIONS_REFUSE_REQUEST\":\"{0} was refused\",\"PERMISSIONS_REFUSE_ALERT\":\"Allow {0} in settings\"}}");
    }

    private void request() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        game = controller.get();
        last = ShadowDialog.getLatestDialog();
        PnSDK.requestPermission(game, new IRequestPermissionsListener() {
            @Override
            public void onSuccess() {
                results.add("success");
            }

            @Override
            public void onFailed() {
                results.add("failed");
            }
        }, STORAGE);
    }

    /** The dialog shown now (a new one), with its title and text. */
    private Dialog dialog(String title, String text) {
        Dialog d = ShadowDialog.getLatestDialog();
        assertNotSame(last, d);
        last = d;
        assertTrue(d.isShowing());
        assertEquals(title, ((TextView) d.findViewById(R.id.tv_dialog_permission_title)).getText().toString());
        assertEquals(text, ((TextView) d.findViewById(R.id.tv_dialog_permission_description)).getText().toString());
        return d;
    }

    /**
     * Clicks the control and runs the posted work, and the dialog is expected to be dismissed.
     */
    private static void click(Dialog d, int id) {
        d.findViewById(id).performClick();
        idle();
        assertFalse(d.isShowing());
    }

    /** The system was asked for the permission; it answers and the activity resumes. */
    private void systemAnswers(boolean granted, boolean rationale) {
        // Asserts that a new system request for storage was made, then grants or denies it. The
        // rationale flag decides which dialog follows, and the pause/resume gives the activity the
        // chance to check the result.
        assertNotSame(asked, shadowOf(game).getLastRequestedPermission());
        asked = shadowOf(game).getLastRequestedPermission();
        assertArrayEquals(new String[]{STORAGE}, asked.requestedPermissions);
        if (granted) {
            shadowOf(app).grantPermissions(STORAGE);
        } else {
            shadowOf(app).denyPermissions(STORAGE);
        }
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, rationale);
        controller.pause().resume();
        idle();
    }

    @Test
    public void grantedAtOnceSucceedsWithoutDialog() {
        shadowOf(app).grantPermissions(STORAGE);
        request();
        assertEquals(List.of("success"), results);
        // A granted permission leads to neither a dialog nor a system request.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(game).getLastRequestedPermission());
    }

    @Test
    public void beforeDialogThenSystemGrant() {
        request();
        Dialog d = dialog("Permission needed", "The game needs " + STORAGE);
        // The system is not asked until the user taps next.
        assertNull(shadowOf(game).getLastRequestedPermission());
        click(d, R.id.tv_dialog_permission_next);
        // No callback fires before the system answers.
        assertTrue(results.isEmpty());
        systemAnswers(true, false);
        assertEquals(List.of("success"), results);
    }

    @Test
    public void deniedDialogCloseFails() {
        request();
        click(dialog("Permission needed", "The game needs " + STORAGE), R.id.tv_dialog_permission_next);
        systemAnswers(false, true);
        // After a denial the dialog title is the permission's name.
        Dialog denied = dialog("Storage", "Storage was refused");
        assertTrue(results.isEmpty());
        click(denied, R.id.tv_dialog_permission_close);
        assertEquals(List.of("failed"), results);
    }

    @Test
    public void deniedAgainForGoodGoesToSettingsAndChecksOnReturn() {
        request();
        Dialog d = dialog("Permission needed", "The game needs " + STORAGE);
        click(d, R.id.tv_dialog_permission_next);
        systemAnswers(false, true);
        d = dialog("Storage", "Storage was refused");
        click(d, R.id.tv_dialog_permission_next);
        // A second denial without rationale leads to the settings dialog.
        systemAnswers(false, false);
        click(dialog("Storage", "Allow Storage in settings"), R.id.tv_dialog_permission_next);

        ShadowActivity.IntentForResult settings = shadowOf(game).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.intent.getAction());
        assertEquals(Uri.fromParts("package", game.getPackageName(), null), settings.intent.getData());
        assertTrue(results.isEmpty());
        // The permission is granted while the user is away. RESULT_CANCELED still ends in success,
        // because the permission itself is checked again on return.
        shadowOf(app).grantPermissions(STORAGE);
        shadowOf(game).receiveResult(settings.intent, Activity.RESULT_CANCELED, null);
        idle();
        assertEquals(List.of("success"), results);
    }
}
