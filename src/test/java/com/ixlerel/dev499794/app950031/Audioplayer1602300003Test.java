/*
 * Drives the audio player screen end to end: each test starts the activity, then hands every
 * service intent the screen started to a real AudioService, playlist manager or
 * SetRingtoneService, so rows, titles, times, dialogs and toasts show what those services did.
 * Setup clears the static playlists that AudioService and the manager share, then routes the
 * screen's bind to the service instance built here. Helpers that click views call deliver
 * afterwards, which idles the main looper and feeds the queued intents. A test therefore reads the
 * screen only after each round of service work has run, and teardown destroys the activity before
 * the services.
 */
package com.ixlerel.dev499794.app950031;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/** The screen as the app starts it, bound to a real AudioService and fed by its real PlaylistManager. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class Audioplayer1602300003Test {

    /**
     * Row titles expected in list order once the screen's arrays are expanded; the fourth is the
     * stream entry that the track info test points at a local server.
     */
    private static final List<String> TRACKS = asList("Welcome", "chime_high", "chime_low", "Live radio");

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Built per test in start and destroyed in stop; the bound screen and the test share this
     * instance, so its state can be asserted directly.
     */
    private AudioService service;
    private Audioplayer_1602300003_f848d1c30a_PlaylistManager manager;
    private SetRingtoneService ringtoneService;
    private ActivityController<Audioplayer_1602300003_f848d1c30a> controller;
    private Audioplayer_1602300003_f848d1c30a activity;
    /**
     * Actions the first start produced, kept for the first test to check.
     */
    private List<String> startActions;

    @Before
    public void start() {
        // each track lasts 1:05 and takes 10 ms to prepare
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(65000, 10));
        // Both playlists are static and would otherwise carry over from an earlier test into this
        // one's start.
        AudioService.setPlaylist(null);
        Audioplayer_1602300003_f848d1c30a_PlaylistManager.setCurrentPlaylist(null);
        service = Robolectric.buildService(AudioService.class).create().get();
        // Routes the screen's bind for AudioService to this instance's binder, so the screen and
        // the test observe the same service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
        manager = Robolectric.buildService(Audioplayer_1602300003_f848d1c30a_PlaylistManager.class).create().get();
        ringtoneService = Robolectric.buildService(SetRingtoneService.class).create().get();
        // Startup starts intents of its own; delivering them here means every test begins with the
        // list already shown.
        startActions = startScreen();
    }

    @After
    public void stop() {
        // The activity is torn down before the services it binds to and sends intents to.
        controller.pause().stop().destroy();
        service.onDestroy();
        manager.onDestroy();
        ringtoneService.onDestroy();
    }

    private List<String> startScreen() {
        // setup runs create, start, resume and makes the window visible, so rows are laid out
        // before deliver runs.
        controller = Robolectric.buildActivity(Audioplayer_1602300003_f848d1c30a.class).setup();
        activity = controller.get();
        return deliver();
    }

    private List<String> restartScreen() {
        // The old screen is fully destroyed first, so what survives into the new one is only the
        // static playlists and whatever the services saved.
        controller.pause().stop().destroy();
        return startScreen();
    }

    /** Hands each intent the screen started to its service, as the system would; returns their actions. */
    private List<String> deliver() {
        final List<String> actions = new ArrayList<>();
        // Lets work the screen posted at start run and start its intents before the queue is read.
        idle(100);
        // Loops until the started-service queue is empty, so intents started while one is being
        // handled are picked up by the same call and one call can return several actions.
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            final String target = intent.getComponent().getClassName();
            final String action = intent.getAction();
            if (AudioService.ACTION_START.equals(action)) {
                continue; // Robolectric lists the bind intent among the started ones; a bind starts nothing
            }
            // Keeps the part of the action after the last dot, or for an intent without action the
            // simple name of its target, which is how SetRingtoneService appears in the results.
            actions.add(action != null ? action.substring(action.lastIndexOf('.') + 1) : target.substring(target.lastIndexOf('.') + 1));
            if (target.equals(AudioService.class.getName())) {
                service.onStartCommand(intent, 0, 1);
            } else if (target.equals(manager.getClass().getName())) {
                // Calling onHandleIntent directly runs the IntentService's work synchronously on
                // the test thread instead of its worker thread.
                manager.onHandleIntent(intent);
            } else if (target.equals(SetRingtoneService.class.getName())) {
                ringtoneService.onHandleIntent(intent);
            }
            // Idling after each intent lets broadcasts and callbacks the service posted reach the
            // screen before the next intent is handled.
            idle(100);
        }
        return actions;
    }

    private static void idle(long millis) {
        // idleFor advances the looper's clock, so timed work such as progress updates runs;
        // idle(2000) moves playback two seconds on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private View row(int position) {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        // Returns null for a position that is not laid out; the class's h800dp height leaves room
        // for all four rows.
        return list.getLayoutManager().findViewByPosition(position);
    }

    private List<String> rowTitles() {
        final RecyclerView list = activity.findViewById(R.id.recycler);
        final List<String> titles = new ArrayList<>();
        // Reads every row up to the adapter's count, so it fails with a null row if one is off
        // screen.
        for (int i = 0; i < list.getAdapter().getItemCount(); i++) {
            titles.add(((TextView) row(i).findViewById(R.id.row_title)).getText().toString());
        }
        return titles;
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private void click(int id) {
        activity.findViewById(id).performClick();
        deliver();
    }

    private void play(int position) {
        row(position).performClick();
        deliver();
    }

    /** Long-presses a row and picks an entry of its context menu. */
    private void choose(int position, int entry) {
        // The long press must be handled, or the assertion fails before any dialog is looked up.
        assertTrue(row(position).performLongClick());
        // The context menu is a framework AlertDialog, unlike the support-library one that confirm
        // presses.
        final ListView menu = ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        final ListAdapter entries = menu.getAdapter();
        for (int i = 0; i < entries.getCount(); i++) {
            // Matches the entry by its string, so the menu's order does not matter.
            if (((MenuItem) entries.getItem(i)).getTitle().equals(app.getString(entry))) {
                menu.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no entry " + app.getString(entry));
    }

    /** Presses the positive button of the dialog on top. */
    private static void confirm() {
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // idle(0) runs what the button click posted without moving the clock.
        idle(0);
    }

    @Test
    public void listsTheScreensTracksOnceLoadedAndExpanded() {
        // The screen asks the manager to load a saved list and then to expand its arrays; the bind
        // intent is dropped by deliver and does not appear.
        assertEquals(asList("LOAD", "EXPAND"), startActions);
        assertEquals(TRACKS, rowTitles());
        assertEquals(app.getString(R.string.no_track), text(R.id.track_title));
    }

    @Test
    public void aTapPlaysTheTrackAndTheTitleAndTimesFollowTheService() {
        // Row 1 is chime_high, the second entry of TRACKS.
        play(1);
        assertTrue(service.isPlaying());
        assertEquals("chimes/chime_high.wav", service.getCurrentItem().uri);
        assertEquals("chime_high", text(R.id.track_title));
        // The media info gives 65000 ms, which the screen formats as 1:05.
        assertEquals("1:05", text(R.id.time_total));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.pause).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.play).getVisibility());
        // Two seconds of looper time move the shadow player to 2000 ms, shown as 0:02.
        idle(2000);
        assertEquals("0:02", text(R.id.time_current));
    }

    @Test
    public void pauseNextPrevSeekAndStopGoThroughTheService() {
        play(0);
        click(R.id.pause);
        assertTrue(service.isPaused());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.play).getVisibility());
        // Next from index 0 goes to chime_high at index 1, and prev returns to index 0.
        click(R.id.next);
        assertEquals("chime_high", text(R.id.track_title));
        click(R.id.prev);
        assertEquals("Welcome", text(R.id.track_title));
        assertEquals(0, service.getPlaylist().getCurrentIndex());

        final SeekBar seekBar = activity.findViewById(R.id.seekbar);
        // Calls the listener as a user drag would, with fromUser true and 30000 ms, shown as 0:30;
        // playback may have moved on while idling, hence the >= check.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
        idle(100);
        assertEquals("0:30", text(R.id.time_current));
        assertTrue(service.getPosition() >= 30000);

        // clickMenuItem delivers nothing by itself, so deliver is called explicitly.
        shadowOf(activity).clickMenuItem(R.id.stop);
        deliver();
        assertTrue(service.isStopped());
        // After stop the title is empty, not the no-track text shown at first start.
        assertEquals("", text(R.id.track_title));
        assertEquals("0:00", text(R.id.time_current));
    }

    @Test
    public void shuffleAndRepeatSayTheirModeAndAreKeptForTheNextStart() {
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_current_song), ShadowToast.getTextOfLatestToast());

        // The modes are kept across the restart: the list still holds SHUFFLE, and the next clicks
        // move on from the kept state, turning shuffle off and repeat from the current song to all
        // songs.
        restartScreen();
        assertEquals(Playlist.ShuffleMode.SHUFFLE, Audioplayer_1602300003_f848d1c30a_PlaylistManager.getCurrentPlaylist().shuffleMode);
        click(R.id.indicator_shuffle);
        assertEquals(app.getString(R.string.audio_shuffle_is_off), ShadowToast.getTextOfLatestToast());
        click(R.id.indicator_repeat);
        assertEquals(app.getString(R.string.repeating_all_songs), ShadowToast.getTextOfLatestToast());
    }

    private String infoText(int id) {
        final View view = ShadowDialog.getLatestDialog().findViewById(id);
        // Returns null for a hidden field, so a test can check that a part is not shown at all.
        return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : null;
    }

    @Test
    public void trackInfoShowsAnAssetsOwnTextsAndTheStreamsStatusPage() throws Exception {
        // Runs AsyncTasks inline on the calling thread, so each lookup finishes within the
        // following idle; it must be set before the first lookup starts.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        choose(0, R.string.audio_context_menu_track_info);
        idle(100);
        assertEquals("Welcome", infoText(R.id.title_text));
        assertEquals("A short greeting tone", infoText(R.id.description_text));
        // A bundled asset has no stream status, so that field stays hidden.
        assertEquals(null, infoText(R.id.shoutcast_text));
        confirm();

        // turned while the lookup runs, before the list has loaded again: the lookup is made again
        choose(0, R.string.audio_context_menu_track_info);
        controller.recreate();
        // recreate builds a new activity object, so the field must be read again.
        activity = controller.get();
        activity.showDialog(3); // the "getting track info" dialog, restored as Android does (Robolectric does not)
        deliver();
        assertEquals("Welcome", infoText(R.id.title_text));
        confirm();
        // Robolectric prepares a kept dialog only when it makes it, so the stream's info comes on a new start.
        restartScreen();

        // Port 0 lets the system pick a free loopback port; only /7.html is served, so the stream
        // info shown must come from that page.
        final HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/7.html", exchange -> {
            // The comma-separated fields come back in the asserted text as 3 listeners, 5 peak, 32
            // max, 4 unique and 128 kbps, and the last field is added to the title.
            final byte[] page = "<html><body>3,1,5,32,4,128,Morning show</body></html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, page.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(page);
            }
        });
        server.start();
        try {
            final InetSocketAddress address = server.getAddress();
            // Changes the fourth item's uri in place on the current playlist, so the next lookup
            // for row 3 goes to this server.
            Audioplayer_1602300003_f848d1c30a_PlaylistManager.getCurrentPlaylist().getItem(3).uri =
                    "http://" + address.getHostString() + ":" + address.getPort() + "/";
            choose(3, R.string.audio_context_menu_track_info);
            // The idle runs inside the try, so the lookup completes before the server is stopped.
            idle(100);
        } finally {
            server.stop(0);
        }
        assertEquals("Live radio\n\nMorning show", infoText(R.id.title_text));
        assertEquals("Online\nListeners: 3 (4 unique)\nPeak listeners: 5\nMax listeners: 32\nBitrate: 128 kbps",
                infoText(R.id.shoutcast_text));
    }

    /** The default sound of a type is now a copy of the screen's asset. */
    private void assertDefaultSound(int type, String asset) throws IOException {
        // Reads the default uri of the type and compares the bytes found there with the bundled
        // asset.
        final Uri sound = RingtoneManager.getActualDefaultRingtoneUri(app, type);
        try (InputStream copy = app.getContentResolver().openInputStream(sound);
             InputStream track = app.getAssets().open("Audioplayer_1602300003_f848d1c30a/" + asset)) {
            assertArrayEquals(track.readAllBytes(), copy.readAllBytes());
        }
    }

    @Test
    public void setsTracksAsRingtoneNotificationAndAlarmSoundOnceAllowed() throws IOException {
        // Storage is reported mounted for the flow, which asks for WRITE_EXTERNAL_STORAGE further
        // on.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        final AppOpsManager appOps = app.getSystemService(AppOpsManager.class);
        // With writing settings refused, confirming the ringtone starts the system's
        // write-settings screen for a result instead of setting the sound.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ERRORED);
        choose(0, R.string.audio_context_menu_ringtone);
        confirm();
        final ShadowActivity.IntentForResult settings = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_WRITE_SETTINGS, settings.intent.getAction());

        // Now allowed, the result returned to the screen leads it on to the storage permission
        // request.
        shadowOf(appOps).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS, Process.myUid(), app.getPackageName(), AppOpsManager.MODE_ALLOWED);
        shadowOf(activity).receiveResult(settings.intent, Activity.RESULT_OK, null);
        final ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        assertEquals(asList(Manifest.permission.WRITE_EXTERNAL_STORAGE), asList(request.requestedPermissions));
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The shadow's grant does not call back, so the result handler is invoked with the
        // request's own code.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[]{PackageManager.PERMISSION_GRANTED});
        // Only after both permissions is the ringtone intent started, and it is the only service
        // intent.
        assertEquals(asList("SetRingtoneService"), deliver());
        assertEquals("Welcome is now your ringtone", ShadowToast.getTextOfLatestToast());
        assertDefaultSound(RingtoneManager.TYPE_RINGTONE, "welcome.wav");

        // The later choices need no dialog or permission request, as both were settled above.
        choose(1, R.string.audio_context_menu_notification_sound);
        deliver();
        assertEquals("chime_high is now your notification sound", ShadowToast.getTextOfLatestToast());
        choose(2, R.string.audio_context_menu_alarm_sound);
        deliver();
        assertEquals("chime_low is now your alarm sound", ShadowToast.getTextOfLatestToast());
        assertDefaultSound(RingtoneManager.TYPE_NOTIFICATION, "chimes/chime_high.wav");
        assertDefaultSound(RingtoneManager.TYPE_ALARM, "chimes/chime_low.wav");
    }

    @Test
    public void sharesTheChosenTrackAndThePlayingOne() {
        // The context menu shares the row chosen, while the options menu share below names the
        // track that is playing.
        choose(0, R.string.audio_context_menu_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("I'm listening to Welcome", share.getStringExtra(Intent.EXTRA_TEXT));

        play(2);
        shadowOf(activity).clickMenuItem(R.id.share);
        share = shadowOf(activity).getNextStartedActivity();
        assertEquals("I'm listening to chime_low", share.getStringExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void refreshExpandsThePlaylistAgainWhileShowingProgress() {
        // Kept to show that expanding puts a new playlist object in place.
        final Playlist before = Audioplayer_1602300003_f848d1c30a_PlaylistManager.getCurrentPlaylist();
        final MenuItem refresh = shadowOf(activity).getOptionsMenu().findItem(R.id.refresh);
        activity.onOptionsItemSelected(refresh);
        // The refresh item's expanded action view is the progress shown while the expand runs; it
        // collapses once the result comes back through deliver.
        assertTrue(refresh.isActionViewExpanded());
        // Refresh starts only EXPAND, with no LOAD before it.
        assertEquals(asList("EXPAND"), deliver());
        assertFalse(refresh.isActionViewExpanded());
        assertNotSame(before, Audioplayer_1602300003_f848d1c30a_PlaylistManager.getCurrentPlaylist());
        assertEquals(TRACKS, rowTitles());
    }

    @Test
    public void aSavedPlaylistIsLoadedOnTheNextStart() {
        // Destroying the first screen is followed by SAVE, and the new start loads that file
        // instead of expanding, then saves again.
        assertEquals(asList("SAVE", "LOAD", "SAVE"), restartScreen());
        assertEquals(TRACKS, rowTitles());
    }
}
