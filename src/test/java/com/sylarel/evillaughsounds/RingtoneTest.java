/*
 * Sets the first row's sound as ringtone, notification sound or alarm through the row's menu, then
 * checks the system defaults, the copied file and the broadcasts from SetRingtoneService. Each
 * test launches the screen with external storage mounted and write permission granted. choose()
 * picks a menu item by its title and runs the host so the work completes. Outcomes are read from
 * RingtoneManager's stored defaults, the media row they point to, and the last broadcast sent.
 */
package com.sylarel.evillaughsounds;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Process;
import android.provider.MediaStore;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The row's ringtone, notification sound and alarm items, through SetRingtoneService. */
@RunWith(RobolectricTestRunner.class)
public class RingtoneTest {
    private AppHost host;
    private Audio246190 screen;

    @Before
    public void launch() {
        host = new AppHost();
        // Storage state and permission are set before launch so the screen finds them in place.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(host.app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        screen = host.launch();
    }

    private void choose(int title) {
        // Opens row 0's menu and selects the item whose label matches the given string.
        TrackInfoTest.pick(TrackInfoTest.rowMenu(screen, 0), screen.getString(title));
        host.run();
    }

    private Uri defaultOf(int type) {
        return RingtoneManager.getActualDefaultRingtoneUri(host.app, type);
    }

    private Intent lastBroadcast() {
        List<Intent> sent = shadowOf(host.app).getBroadcastIntents();
        // Takes the most recent broadcast; the list must not be empty.
        return sent.get(sent.size() - 1);
    }

    @Test
    public void eachTypeEndsWithCopiedSoundAsDefault() throws Exception {
        // The four arrays line up by index: entry i of each belongs to the same sound type.
        int[] titles = { R.string.audio_context_menu_ringtone, R.string.audio_context_menu_notification_sound,
                R.string.audio_context_menu_alarm_sound };
        int[] types = { RingtoneManager.TYPE_RINGTONE, RingtoneManager.TYPE_NOTIFICATION, RingtoneManager.TYPE_ALARM };
        String[] dirs = { Environment.DIRECTORY_RINGTONES, Environment.DIRECTORY_NOTIFICATIONS, Environment.DIRECTORY_ALARMS };
        String[] flags = { MediaStore.Audio.Media.IS_RINGTONE, MediaStore.Audio.Media.IS_NOTIFICATION,
                MediaStore.Audio.Media.IS_ALARM };
        String asset = Audio246190_PlaylistManager.getCurrentPlaylist().folder + "/evil_laugh.wav";
        // The copy must end up the same size as the asset the first row plays.
        long size = screen.getAssets().openFd(asset).getLength();
        for (int i = 0; i < 3; i++) {
            choose(titles[i]);
            assertEquals("com.sylarel.evillaughsounds.SetRingtoneService.RINGTONE_SET", lastBroadcast().getAction());
            // The projection puts DATA and TITLE at columns 0 and 1 and the three flags at 2 to 4,
            // in the order of flags.
            Cursor row = host.app.getContentResolver().query(defaultOf(types[i]), new String[] {
                    MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.TITLE, flags[0], flags[1], flags[2] },
                    null, null, null);
            assertTrue(row.moveToFirst());
            File copy = new File(row.getString(0));
            // The copy sits in the folder for its type, e.g. DIRECTORY_ALARMS when i is 2.
            assertEquals(dirs[i], copy.getParentFile().getName());
            assertEquals(size, copy.length());
            assertEquals("Evil Laugh", row.getString(1));
            for (int j = 0; j < 3; j++) {
                // Only the flag for this type is set; for i = 1, IS_NOTIFICATION must be 1 and the
                // other two 0.
                assertEquals(flags[j], i == j ? 1 : 0, row.getInt(2 + j));
            }
            row.close();
        }
    }

    @Test
    public void writeSettingsIsRequestedThenStepGoesOn() {
        AppOpsManager ops = (AppOpsManager) host.app.getSystemService(Context.APP_OPS_SERVICE);
        // MODE_ERRORED denies WRITE_SETTINGS, so the screen has to ask for it before changing a
        // default.
        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ERRORED);
        Uri before = defaultOf(RingtoneManager.TYPE_NOTIFICATION);
        choose(R.string.audio_context_menu_notification_sound);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.run();
        ShadowActivity.IntentForResult request = shadowOf(screen).getNextStartedActivityForResult();
        // receiveResult below answers this same request.
        assertEquals(50, request.requestCode);
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, request.intent.getAction());
        // While the answer is pending, the default is unchanged.
        assertEquals(before, defaultOf(RingtoneManager.TYPE_NOTIFICATION));

        shadowOf(ops).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), host.app.getPackageName(),
                AppOpsManager.MODE_ALLOWED);
        // With WRITE_SETTINGS allowed, an OK result lets the waiting step go on and change the
        // default.
        shadowOf(screen).receiveResult(request.intent, Activity.RESULT_OK, null);
        host.run();
        assertNotEquals(before, defaultOf(RingtoneManager.TYPE_NOTIFICATION));
    }

    @Test
    public void ringtoneIsRefusedWithoutPhone() {
        ListView menu = TrackInfoTest.rowMenu(screen, 0);
        TelephonyManager phone = (TelephonyManager) host.app.getSystemService(Context.TELEPHONY_SERVICE);
        // PHONE_TYPE_NONE stands for a device with no phone.
        shadowOf(phone).setPhoneType(TelephonyManager.PHONE_TYPE_NONE);
        // A menu opened before the phone went away still offers the item; setRingtone refuses it.
        TrackInfoTest.pick(menu, screen.getString(R.string.audio_context_menu_ringtone));
        assertEquals(screen.getString(R.string.unable_to_set_ringtone_on_wifi), ShadowToast.getTextOfLatestToast());
        // The refusal happens before any service is started.
        assertNull(shadowOf(host.app).peekNextStartedService());

        menu = TrackInfoTest.rowMenu(screen, 0);
        // A menu built after the change offers no ringtone item.
        for (int i = 0; i < menu.getAdapter().getCount(); i++) {
            assertNotEquals(screen.getString(R.string.audio_context_menu_ringtone), menu.getAdapter().getItem(i).toString());
        }
    }

    @Test
    public void missingSoundBroadcastsErrorAndKeepsDefault() {
        // A path under the files directory where no file exists.
        String gone = new File(host.app.getFilesDir(), "gone.wav").getAbsolutePath();
        // The first track now points at that missing file, so the copy cannot be made.
        Audio246190_PlaylistManager.getCurrentPlaylist().items.set(0, new AudioItem(gone, "Gone", "", AudioItem.Type.FILE));
        Uri before = Uri.parse("content://media/external/audio/media/7");
        // A known default is set first, so the check at the end can show it was kept.
        RingtoneManager.setActualDefaultRingtoneUri(host.app, RingtoneManager.TYPE_ALARM, before);
        choose(R.string.audio_context_menu_alarm_sound);
        Intent error = lastBroadcast();
        assertEquals("com.sylarel.evillaughsounds.SetRingtoneService.ERROR", error.getAction());
        assertEquals(screen.getString(R.string.set_ringtone_error_copy),
                error.getStringExtra("com.sylarel.evillaughsounds.SetRingtoneService.MESSAGE"));
        assertEquals(before, defaultOf(RingtoneManager.TYPE_ALARM));
    }
}
