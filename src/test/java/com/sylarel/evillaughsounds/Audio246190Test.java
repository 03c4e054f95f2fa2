/*
 * Drives the launcher's screen under AppHost the way a user would: taps and long-presses rows,
 * presses toolbar buttons and menu items, and answers dialogs. It then reads the result from the
 * views, the stored preferences, toasts, started intents and the AudioService instance that
 * AppHost created. Each test begins with a new AppHost and a new launch, so every test gets its
 * own services and screen. After any action that goes through a service, the test calls settle()
 * or host.run() before asserting, because services only see started intents once AppHost hands
 * them over.
 */
package com.sylarel.evillaughsounds;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffColorFilter;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The screen from the launcher, as a user works it. */
@RunWith(RobolectricTestRunner.class)
public class Audio246190Test {
    private AppHost host;
    private Activity screen;
    private RecyclerView list;
    /**
     * The toolbar's own menu, so items are fired through it as a tap on the toolbar would fire
     * them, and it is the menu that invalidateOptionsMenu rebuilds.
     */
    private Menu menu;

    @Before
    public void launch() {
        host = new AppHost();
        screen = host.launch();
        list = (RecyclerView) screen.findViewById(R.id.recycler);
        menu = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu();
    }

    /**
     * findViewHolderForAdapterPosition gives null for a row that is not laid out, so this works
     * only for rows shown after the last layout; tests call settle() after a change before reading
     * rows again.
     */
    private View row(int position) {
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    /** Lets the services work and the next frame lay the list out again. */
    private void settle() {
        // Moves the main looper's clock 20 ms, then through run() hands every started intent to
        // its service until none is left.
        host.advance(20);
    }

    private int visible(int id) {
        return screen.findViewById(id).getVisibility();
    }

    @Test
    public void tapOnRowPlaysItAndShowsPauseAndTheRowMarker() {
        // Before any tap, row 1's marker exists but is invisible, so any later visibility comes
        // from playback.
        assertEquals(View.INVISIBLE, row(1).findViewById(R.id.row_marker).getVisibility());
        row(1).performClick();
        settle();

        // The same instance AppHost bound to the screen, so its state is the one the screen shows.
        AudioService player = host.service(AudioService.class);
        assertEquals(AudioService.PlaybackState.Playing, player.getState());
        assertEquals("Witch Cackle", player.getCurrentItem().title);
        assertEquals(View.VISIBLE, visible(R.id.pause));
        assertEquals(View.GONE, visible(R.id.play));
        // While playing, the playing row's marker is visible and selected, and row 0 keeps its
        // marker hidden, so only the current row is marked.
        View marker = row(1).findViewById(R.id.row_marker);
        assertEquals(View.VISIBLE, marker.getVisibility());
        assertTrue(marker.isSelected());
        assertEquals(View.INVISIBLE, row(0).findViewById(R.id.row_marker).getVisibility());

        screen.findViewById(R.id.pause).performClick();
        settle();
        assertEquals(AudioService.PlaybackState.Paused, player.getState());
        assertEquals(View.VISIBLE, visible(R.id.play));
        // Looked up again after settle(), since the list may have rebound the row; paused shows as
        // activated but not selected.
        marker = row(1).findViewById(R.id.row_marker);
        assertFalse(marker.isSelected());
        assertTrue(marker.isActivated());
    }

    @Test
    public void shuffleAndRepeatButtonsStoreTheirModesAndLightTheIndicators() {
        // The screen's preferences file; the modes are stored as enum names such as SHUFFLE.
        SharedPreferences prefs = screen.getSharedPreferences("com.sylarel.evillaughsounds.AudioActivity", 0);
        ImageView shuffle = (ImageView) screen.findViewById(R.id.indicator_shuffle);
        ImageView repeat = (ImageView) screen.findViewById(R.id.indicator_repeat);
        // The toolbar is dark, so "on" is white and "off" is white dimmed toward the toolbar.
        PorterDuffColorFilter on = new PorterDuffColorFilter(Color.WHITE, PorterDuff.Mode.SRC_IN);
        // Shuffle starts off in a fresh app, so the lit filter must not be set yet.
        assertFalse(on.equals(shuffle.getColorFilter()));

        // Each click flips the shuffle mode: the first gives SHUFFLE and a toast, the second goes
        // back to SEQUENTIAL.
        shuffle.performClick();
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        assertEquals(on, shuffle.getColorFilter());
        assertEquals(screen.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        shuffle.performClick();
        assertEquals("SEQUENTIAL", prefs.getString("PLAYLIST_MODE", null));
        assertFalse(on.equals(shuffle.getColorFilter()));

        // Three repeat clicks walk the cycle from OFF: ONE_TRACK, ALL_TRACKS, then OFF again, each
        // with its own toast.
        String[] modes = { "ONE_TRACK", "ALL_TRACKS", "OFF" };
        int[] toasts = { R.string.repeating_current_song, R.string.repeating_all_songs, R.string.repeat_is_off };
        for (int i = 0; i < modes.length; i++) {
            repeat.performClick();
            assertEquals(modes[i], prefs.getString("REPEAT_MODE", null));
            // i < 2 holds for ONE_TRACK (i = 0) and ALL_TRACKS (i = 1), so both light the
            // indicator, while OFF (i = 2) leaves it dimmed.
            assertEquals(i < 2, on.equals(repeat.getColorFilter()));
            assertEquals(screen.getString(toasts[i]), ShadowToast.getTextOfLatestToast());
        }

        // The submenus set the same stored modes, and the menu, made again, checks what is stored.
        menu.performIdentifierAction(R.id.shuffle_mode_on, 0);
        menu.performIdentifierAction(R.id.repeat_mode_all, 0);
        assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
        // The repeat choice reaches the running AudioService, not only the preferences.
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, host.service(AudioService.class).getRepeatMode());
        // Rebuilding the menu is posted, so host.run() idles the main looper before the checks.
        screen.invalidateOptionsMenu();
        host.run();
        assertTrue(menu.findItem(R.id.shuffle_mode_on).isChecked());
        assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    }

    @Test
    public void optionsShareRefreshAndGoToCurrentTrack() {
        // Row 2 is the track titled Thunder, as the share text below shows.
        row(2).performClick();
        settle();
        menu.performIdentifierAction(R.id.share, 0);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Thunder"), send.getStringExtra(Intent.EXTRA_TEXT));

        // The spinner stands in the refresh item until the list has been expanded again.
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // Refresh swaps in a ProgressBar at once, before any looper runs; host.run() lets the
        // reload finish and remove it.
        menu.performIdentifierAction(R.id.refresh, 0);
        assertTrue(menu.findItem(R.id.refresh).getActionView() instanceof ProgressBar);
        host.run();
        assertNull(menu.findItem(R.id.refresh).getActionView());
        // The reloaded list still holds four rows.
        assertEquals(4, list.getAdapter().getItemCount());

        // The test expects no current track once the refresh is done, so this item only toasts.
        menu.performIdentifierAction(R.id.goto_current_track, 0);
        assertEquals(screen.getString(R.string.no_current_track), ShadowToast.getTextOfLatestToast());
    }

    /** Long-presses a row and picks the context menu entry with that label. */
    private void pickFromContextMenu(int position, int label) {
        // performLongClick returns true only if a listener handled the press, which here opens the
        // context menu as a dialog.
        assertTrue(row(position).performLongClick());
        Dialog dialog = ShadowDialog.getLatestDialog();
        ListView items = ((android.app.AlertDialog) dialog).getListView();
        for (int i = 0; i < items.getCount(); i++) {
            // Entries are matched by their shown text, not by position, so callers do not depend
            // on the menu's order.
            if (screen.getString(label).equals(items.getItemAtPosition(i).toString())) {
                items.performItemClick(null, i, i);
                // The picked entry may start services or post dialogs, so everything is settled
                // before returning.
                host.run();
                return;
            }
        }
        // Reached only when no entry carries the label.
        throw new AssertionError("no entry " + screen.getString(label));
    }

    @Test
    public void contextMenuOffersTheTrackItemsAndSharesTheTrack() {
        // Row 3 is the track titled Creaky Door; its menu must list exactly these five entries in
        // this order.
        assertTrue(row(3).performLongClick());
        ListView items = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        String[] labels = new String[items.getCount()];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = items.getItemAtPosition(i).toString();
        }
        assertEquals("[Track info, Set as ringtone, Set as notification sound, Set as alarm, Share]",
                java.util.Arrays.toString(labels));
        // Dismissed so that the next long-press opens a new dialog, which getLatestDialog then
        // returns.
        ShadowDialog.getLatestDialog().dismiss();

        pickFromContextMenu(3, R.string.audio_context_menu_share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(screen.getString(R.string.listening_to, "Creaky Door"), send.getStringExtra(Intent.EXTRA_TEXT));
    }

    /** Shows the permission dialog has OK and Cancel, and presses one (the dialog posts the press). */
    private void press(int button) {
        // The support-library AlertDialog, unlike the framework one the context menu uses.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(screen.getString(android.R.string.ok), dialog.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
        assertEquals(screen.getString(android.R.string.cancel), dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        // The click is posted, so host.run() is needed before the press has any effect.
        dialog.getButton(button).performClick();
        host.run();
    }

    @Test
    public void permissionDialogsOkKeepsTheRequestAndCancelDropsIt() {
        String storage = Manifest.permission.WRITE_EXTERNAL_STORAGE;
        // Mounted storage, a refused WRITE_SETTINGS app-op and a denied storage permission make
        // both permission steps necessary, and the rationale flag makes the storage step show its
        // dialog first.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppOpsManager ops = (AppOpsManager) screen.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(host.app).denyPermissions(storage);
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(storage, true);
        Audio246190 audio = (Audio246190) screen;

        // OK on the settings dialog opens the system screen; the track waits for its result.
        pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
        press(AlertDialog.BUTTON_POSITIVE);
        // Settings are opened for a result; the op is then allowed, so the returned result finds
        // the permission granted.
        ShadowActivity.IntentForResult settings = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), screen.getPackageName(), AppOpsManager.MODE_ALLOWED);
        audio.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);

        // The storage dialog follows; Cancel drops the track, so a late result starts nothing.
        press(AlertDialog.BUTTON_NEGATIVE);
        // The same result sent again after Cancel shows no dialog and requests no permission, so
        // the dropped track is really gone.
        audio.onActivityResult(settings.requestCode, Activity.RESULT_OK, null);
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertNull(shadowOf(screen).getLastRequestedPermission());

        // OK on the storage dialog asks for the permission; the grant sets that track as the alarm.
        pickFromContextMenu(2, R.string.audio_context_menu_alarm_sound);
        press(AlertDialog.BUTTON_POSITIVE);
        // OK requests storage with request code 3, and the grant below is sent back under that
        // same code.
        assertEquals(3, shadowOf(screen).getLastRequestedPermission().requestCode);
        screen.onRequestPermissionsResult(3, new String[] { storage }, new int[] { PackageManager.PERMISSION_GRANTED });
        // Read without host.run(), so the intent is still queued and not yet handed to its
        // service.
        Intent set = shadowOf(host.app).getNextStartedService();
        assertEquals("Thunder", ((AudioItem) set.getParcelableExtra("com.sylarel.evillaughsounds.SetRingtoneService.AUDIO_ITEM")).title);
        assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.sylarel.evillaughsounds.SetRingtoneService.RINGTONE_TYPE", 0));
    }
}
