/*
 * Drives the 1602299990 audio screen end to end: the activity is built for real, while the
 * services it starts are handed by hand to an AudioService and a PlaylistManager that each test
 * creates, so screen, service and playlist share state. After every user action run() drains the
 * started-service queue, idling the main looper 100 ms between intents, and records which actions
 * were handled. Tests cover list loading, playback controls, auto-play, shuffle and repeat, track
 * info from asset tags and a local HTTP status page, setting sounds through permission flows,
 * sharing and refresh.
 */
package com.ixlerel.dev499794.app950031;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.android.internal.view.menu.ContextMenuBuilder;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The 1602299990 audio screen as the app starts it, with AudioService bound and its PlaylistManager run by intent. */
@RunWith(RobolectricTestRunner.class)
public class Audioplayer1602299990Test {

    /**
     * The storage permission the sound-setting flows ask for.
     */
    private static final String STORAGE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The last dot-separated segment of each action run() passed to a service, such as LOAD or
     * EXPAND.
     */
    private final List<String> handled = new ArrayList<>();
    private ServiceController<AudioService> audio;
    private ServiceController<Audioplayer_1602299990_d5ec3bfa26_PlaylistManager> manager;
    private ActivityController<Audioplayer_1602299990_d5ec3bfa26> screen;
    private Audioplayer_1602299990_d5ec3bfa26 activity;

    @Before
    public void start() {
        // each track lasts two minutes and takes 10 ms to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(120000, 10));
        // Clears both static playlists so no test inherits one left over from an earlier test.
        AudioService.setPlaylist(null);
        Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.setCurrentPlaylist(null);
        audio = Robolectric.buildService(AudioService.class).create();
        manager = Robolectric.buildService(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.class).create();
        // Binding to AudioService returns the binder of the instance this test created, so the
        // screen and the test act on one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), audio.get().onBind(null));
        open(new Intent());
    }

    @After
    public void stop() {
        // The screen goes first, while the services it is bound to still exist.
        screen.pause().stop().destroy();
        audio.destroy();
        manager.destroy();
    }

    private void open(Intent intent) {
        // setup() takes the activity through create, start and resume to visible before run()
        // delivers what it started.
        screen = Robolectric.buildActivity(Audioplayer_1602299990_d5ec3bfa26.class, intent).setup();
        activity = screen.get();
        // Only actions handled for this screen instance are kept.
        handled.clear();
        run();
    }

    private void restart(Intent intent) {
        // The static playlists survive, so the new screen loads the kept list instead of expanding
        // it again.
        screen.pause().stop().destroy();
        open(intent);
    }

    /**
     * Hands what the screen started to AudioService or to its manager's worker, as Android would, and
     * notes their actions; returns the intents for other services.
     */
    private List<Intent> run() {
        final List<Intent> others = new ArrayList<>();
        // Drains the started-service queue until it is empty; services started while handling an
        // intent are picked up by later turns.
        for (Intent intent; (intent = next()) != null; ) {
            final String service = intent.getComponent().getClassName();
            if (AudioService.ACTION_START.equals(intent.getAction())) {
                continue; // the intent the screen binds with, which Robolectric lists as well
            } else if (service.equals(AudioService.class.getName())) {
                audio.get().onStartCommand(intent, 0, 1);
            } else if (service.equals(Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.class.getName())) {
                manager.get().onHandleIntent(intent);
            } else {
                // Intents for any other service, such as SetRingtoneService, are returned
                // unhandled and not recorded.
                others.add(intent);
                continue;
            }
            // An action ending in .PLAY is recorded as PLAY; with no dot, lastIndexOf gives -1 and
            // the whole action is kept.
            handled.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
        }
        return others;
    }

    private Intent next() {
        // Idling first lets posted work run and start its services before the queue is polled.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return shadowOf(app).getNextStartedService();
    }

    private RecyclerView list() {
        return (RecyclerView) activity.findViewById(R.id.recycler);
    }

    private View row(int position) {
        // Scrolling and idling lays out the row so findViewHolderForAdapterPosition has a holder
        // to return.
        list().scrollToPosition(position);
        shadowOf(Looper.getMainLooper()).idle();
        return list().findViewHolderForAdapterPosition(position).itemView;
    }

    private List<String> titles() {
        final List<String> titles = new ArrayList<>();
        // Each row is read through row(), which scrolls to it, so rows beyond the screen are read
        // too.
        for (int i = 0; i < list().getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    /** Long-presses a row and picks the entry of its context menu with the given title. */
    private void choose(int position, int title) {
        // The row fills this menu itself, as it would on a long press.
        final ContextMenuBuilder menu = new ContextMenuBuilder(activity);
        row(position).createContextMenu(menu);
        for (int i = 0; i < menu.size(); i++) {
            // Matches by displayed text; if no entry matches, nothing is selected and the test
            // later fails on its expectations.
            if (menu.getItem(i).getTitle().toString().equals(activity.getString(title))) {
                activity.onContextItemSelected(menu.getItem(i));
            }
        }
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        run();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private Dialog infoDialog(int position) {
        // Runs AsyncTasks on the calling thread, so the info lookup finishes before run() and the
        // dialog exists when read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        choose(position, R.string.audio_context_menu_track_info);
        run();
        return ShadowDialog.getLatestDialog();
    }

    @Test
    public void expandsItsTracksOnTheFirstStartAndLoadsTheSavedListOnTheNext() {
        // On the first start LOAD is followed by EXPAND, which builds the four tracks from
        // resources.
        assertEquals(asList("LOAD", "EXPAND"), handled);
        assertEquals(asList("Intro", "scale_a", "scale_b", "Live radio"), titles());
        restart(new Intent());
        // On restart the old screen's SAVE is delivered, then LOAD, then another SAVE, with no
        // EXPAND.
        assertEquals(asList("SAVE", "LOAD", "SAVE"), handled);
        assertEquals(asList("Intro", "scale_a", "scale_b", "Live radio"), titles());
    }

    @Test
    public void aTapPlaysTheTrackAndTitleAndTimesFollowTheService() {
        assertEquals(activity.getString(R.string.no_track), text(R.id.track_title));
        row(1).performClick();
        run();
        assertTrue(audio.get().isPlaying());
        assertEquals("scale_a", text(R.id.track_title));
        // The fake player reports 120000 ms, shown as 2:00.
        assertEquals("2:00", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Two seconds of virtual playback move the current time to 0:02.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pausePrevNextSeekAndStopDriveTheService() {
        row(0).performClick();
        run();
        click(R.id.pause);
        assertTrue(audio.get().isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        click(R.id.play);
        assertTrue(audio.get().isPlaying());
        // From track 0, next shows scale_a; a second next and a prev come back to it.
        click(R.id.next);
        assertEquals("scale_a", text(R.id.track_title));
        click(R.id.next);
        click(R.id.prev);
        assertEquals("scale_a", audio.get().getTitle());
        assertEquals("scale_a", text(R.id.track_title));

        final SeekBar seekBar = (SeekBar) activity.findViewById(R.id.seekbar);
        // Progress is in milliseconds: 65000 ms is 65 s, shown as 1:05; fromUser true makes it a
        // user seek.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 65000, true);
        run();
        assertEquals("1:05", text(R.id.time_current));
        // At least, since playback goes on while run() idles.
        assertTrue(audio.get().getPosition() >= 65000);

        shadowOf(activity).clickMenuItem(R.id.stop);
        run();
        assertTrue(audio.get().isStopped());
        // After stop the title is empty.
        assertEquals("", text(R.id.track_title));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
    }

    @Test
    public void autoPlaysTheLaunchTrackOnAStoppedServiceAndLeavesAPlayingOneInItsPlace() {
        // The extra names track 2, scale_b, to play on launch.
        final Intent autoPlay = new Intent().putExtra("AutoPlayTrack", 2);
        restart(autoPlay);
        assertEquals("scale_b", text(R.id.track_title));
        // Starts Intro, so the next launch finds the service playing.
        row(0).performClick();
        run();
        // the list loaded again goes on from the track in play
        restart(autoPlay);
        assertEquals("Intro", audio.get().getTitle());
        // Next goes on from Intro, index 0, to scale_a.
        click(R.id.next);
        assertEquals("scale_a", audio.get().getTitle());
    }

    @Test
    public void shuffleAndRepeatToastAndAreRememberedAfterARestart() {
        // Shuffle toggles on; repeat's first tap repeats the current song.
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.ShuffleMode.SHUFFLE, audio.get().getShuffleMode());

        // After the restart the next repeat tap moves to all songs, and shuffle, still on, turns
        // off.
        restart(new Intent());
        click(R.id.indicator_repeat);
        assertEquals(activity.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, audio.get().getRepeatMode());
        click(R.id.indicator_shuffle);
        assertEquals(activity.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfAnAssetShowsItsTagTitleAndToastsWhenItCannotBeRead() throws IOException {
        // the retriever knows a file by where it starts in the app's package
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset at " + offset);
        final AssetFileDescriptor intro = app.getAssets().openFd("Audioplayer_1602299990_d5ec3bfa26/intro.wav");
        // Data sources for asset descriptors are keyed by start offset, so metadata registered
        // here is found when the screen opens the same asset.
        ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(intro.getFileDescriptor(), intro.getStartOffset(),
                intro.getLength()), MediaMetadataRetriever.METADATA_KEY_TITLE, "Opening tone");
        intro.close();

        final Dialog dialog = infoDialog(0);
        assertEquals(activity.getString(R.string.audio_context_menu_track_info),
                text(dialog, android.support.v7.appcompat.R.id.alertTitle));
        // The list title and the tag title are joined by a blank line.
        assertEquals("Intro\n\nOpening tone", text(dialog, R.id.title_text));
        assertEquals("A short opening tone", text(dialog, R.id.description_text));
        // A local file has no server status to show.
        assertEquals(View.GONE, dialog.findViewById(R.id.shoutcast_text).getVisibility());
        dialog.dismiss();

        // turned while the lookup runs, before the list has loaded again: the lookup is made again
        choose(0, R.string.audio_context_menu_track_info);
        // The replacement activity must show the restored dialog and make the lookup again.
        screen.recreate();
        activity = screen.get();
        activity.showDialog(3); // the "getting track info" dialog, restored as Android does (Robolectric does not)
        run();
        assertEquals("Intro\n\nOpening tone", text(ShadowDialog.getLatestDialog(), R.id.title_text));
        ShadowDialog.getLatestDialog().dismiss();

        // A path with no asset behind it makes the lookup fail, which the screen reports as a
        // toast.
        Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getCurrentPlaylist().getItem(1).uri = "scales/missing.wav";
        infoDialog(1);
        assertEquals(activity.getString(R.string.problem_loading_data), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void trackInfoOfTheStreamShowsItsServerStatus() throws IOException {
        // Port 0 takes a free port on loopback, so the test needs no fixed port.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            final byte[] page = "<html><body>3,1,5,32,4,128,Evening news</body></html>".getBytes("UTF-8");
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getCurrentPlaylist().getItem(3).uri =
                    "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
            final Dialog info = infoDialog(3);
            assertEquals("Live radio\n\nEvening news", text(info, R.id.title_text));
            // Fields read in page order: 3 listeners, 1 online, 5 peak, 32 max, 4 unique, 128
            // kbps.
            assertEquals("Online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps",
                    text(info, R.id.shoutcast_text));
        } finally {
            // Stopped in finally so a failed assertion does not leave the server bound.
            server.stop(0);
        }
    }

    @Test
    public void setsATrackAsRingtoneNotificationOrAlarmSoundOnceItMay() {
        // Storage mounted, the write-settings app-op refused and the storage permission denied, so
        // both checks must be passed in turn.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = (AppOpsManager) app.getSystemService(Context.APP_OPS_SERVICE);
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        shadowOf(app).denyPermissions(STORAGE);

        // ringtone: first the system's write-settings screen, then the storage permission
        choose(0, R.string.audio_context_menu_ringtone);
        // Accepting the explanation opens the system settings screen for a result.
        confirm(R.string.write_settings_permission_request);
        final Intent settings = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.getAction());
        // The setting is allowed before the result arrives, so the screen finds it granted on
        // return.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings, Activity.RESULT_OK, null);
        assertSoundSet(RingtoneManager.TYPE_RINGTONE, "Intro");

        // alarm: the reason for the storage permission first
        shadowOf(app.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE, true);
        choose(1, R.string.audio_context_menu_alarm_sound);
        confirm(R.string.file_save_permission_request);
        assertSoundSet(RingtoneManager.TYPE_ALARM, "scale_a");

        // notification: both granted
        shadowOf(app).grantPermissions(STORAGE);
        choose(2, R.string.audio_context_menu_notification_sound);
        assertEquals(RingtoneManager.TYPE_NOTIFICATION, ringtoneRequest().getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
    }

    private void confirm(int message) {
        final AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(message), text(dialog, android.R.id.message));
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Lets the click's effects run before the next step.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The user grants the storage permission that the screen asked for; checks what it hands SetRingtoneService. */
    private void assertSoundSet(int type, String title) {
        // Answers the permission request activity the screen started, with the storage permission
        // granted.
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, new String[]{STORAGE})
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, new int[]{PackageManager.PERMISSION_GRANTED}));
        final Intent request = ringtoneRequest();
        assertEquals(type, request.getIntExtra(SetRingtoneService.EXTRA_RINGTONE_TYPE, -1));
        assertEquals(title, ((AudioItem) request.getParcelableExtra(SetRingtoneService.EXTRA_AUDIO_ITEM)).title);
        // The folder is the screen's asset folder name.
        assertEquals("Audioplayer_1602299990_d5ec3bfa26", request.getStringExtra(SetRingtoneService.EXTRA_AUDIO_FOLDER));
    }

    private Intent ringtoneRequest() {
        final List<Intent> others = run();
        // Exactly one intent for another service is expected.
        assertEquals(1, others.size());
        assertEquals(SetRingtoneService.class.getName(), others.get(0).getComponent().getClassName());
        return others.get(0);
    }

    @Test
    public void sharesTheTrackItPlays() {
        choose(3, R.string.audio_context_menu_share);
        // A stream's share text adds the stream url string; a local track's gives only its title.
        assertEquals("I'm listening to Live radio " + activity.getString(R.string.stream_url),
                shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
        row(1).performClick();
        run();
        shadowOf(activity).clickMenuItem(R.id.share);
        assertEquals("I'm listening to scale_a", shadowOf(activity).getNextStartedActivity().getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsTheListAgainWithAProgressIndicator() {
        final Playlist before = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getCurrentPlaylist();
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        shadowOf(activity).clickMenuItem(R.id.refresh);
        // The refresh item shows its progress action view while the expand is pending.
        assertTrue(refresh.isActionViewExpanded());
        handled.clear();
        // Cleared so only the refresh's actions are seen.
        run();
        assertEquals(asList("EXPAND"), handled);
        assertFalse(refresh.isActionViewExpanded());
        // Expand replaces the playlist object, not just its rows.
        assertNotSame(before, Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getCurrentPlaylist());
        assertEquals(asList("Intro", "scale_a", "scale_b", "Live radio"), titles());
    }
}
