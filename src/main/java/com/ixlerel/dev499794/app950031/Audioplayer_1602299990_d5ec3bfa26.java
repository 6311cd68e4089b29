/*
 * Shows one audio playlist, plays it through a bound AudioService and offers per-track actions.
 * The playlist is either built at once from resource arrays or loaded and expanded by the screen's
 * PlaylistManager service, whose broadcasts replace currentPlaylist. currentPlaylist and
 * audioService are the shared state, and isPlaylistActive (both present and their playlists match)
 * decides whether playback broadcasts and controls touch the UI. onCreate builds or requests the
 * playlist, onStart binds the service and registers the local receivers, and onStop saves an
 * expandable playlist, unbinds and unregisters. Context menu actions set ringtone, notification or
 * alarm sounds through SetRingtoneService after permission checks, share text, show a track info
 * dialog, or ask AudioCacheService to download or delete files.
 */
package com.ixlerel.dev499794.app950031;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlerel.dev499794.app950031.AudioService.PlaybackState;
import com.ixlerel.dev499794.app950031.CacheItem.CacheStatus;
import com.ixlerel.dev499794.app950031.Playlist.AdvanceMode;
import com.ixlerel.dev499794.app950031.Playlist.Builder;
import com.ixlerel.dev499794.app950031.Playlist.PlaylistSource;
import com.ixlerel.dev499794.app950031.Playlist.RepeatMode;
import com.ixlerel.dev499794.app950031.Playlist.ShuffleMode;
import com.ixlerel.dev499794.app950031.ads.AdConfig;

import java.io.File;
import java.io.IOException;

public class Audioplayer_1602299990_d5ec3bfa26 extends AndromoActivity
		implements View.OnClickListener,
				   TrackListAdapter.OnTrackClickListener,
				   TrackListAdapter.OnTrackLongClickListener {
	/**
	 * Passed to activityHelper.matches in isHelperEnabled to decide whether the base activity's
	 * helper is enabled for this screen.
	 */
	private static final String EVENT_NONE = "none";
	/**
	 * Returned as the activity title key and, lowercased, forms the event name "audio_event" built
	 * by getEventName.
	 */
	private static final String EVENT_CATEGORY = "Audio";
	/**
	 * Given to every Playlist.Builder on this screen so the playlists it builds share one id.
	 */
	private static final String PLAYLIST_ID = "Audioplayer_1602299990_d5ec3bfa26/playlist_4";
	/**
	 * File the PlaylistManager service loads, saves and expands into; every playlist intent in
	 * this class carries it.
	 */
	private static final String PLAYLIST_FILENAME = "Audioplayer_1602299990_d5ec3bfa26_playlist.json";
	/**
	 * Cache file for this screen alone; when the cache service connects it is merged into the
	 * shared cache and then deleted.
	 */
	private static final String CACHE_FILENAME = "Audioplayer_1602299990_d5ec3bfa26_cache.dat";
	/**
	 * Shared preferences file that holds the shuffle and repeat modes. The list scroll position
	 * goes to the activity's own getPreferences file.
	 */
	private static final String PREFS_NAME = "com.ixlerel.dev499794.app950031.AudioActivity";

	/**
	 * Shuffle mode stored by enum name, so renaming a ShuffleMode constant makes valueOf throw for
	 * old saved values.
	 */
	private static final String PREF_PLAYLIST_MODE = "PLAYLIST_MODE";
	private static final String PREF_REPEAT_MODE = "REPEAT_MODE";
	/**
	 * These three keys are written to the activity-private preferences by saveListPosition; only
	 * the list index is read back, by restoreListPosition.
	 */
	private static final String PREF_TRACK_LIST_INDEX = "listIndex";
	private static final String PREF_PLAYER_STATE = "playerState";
	private static final String PREF_CURRENT_TRACK = "currentTrack";

	/**
	 * Bundle keys used by onSaveInstanceState and read back in onCreate, so the track info dialog,
	 * status text and refresh state survive recreation.
	 */
	private static final String STATE_GETTING_TRACK_INFO = "GettingTrackInfo";
	private static final String STATE_LAST_BAD7_HTML = "LastBad7Html";
	private static final String STATE_SHOWING_TRACK_INFO = "ShowingTrackInfo";
	private static final String STATE_TRACKINFO_SCROLL_Y = "TrackInfoScrollY";
	private static final String STATE_TITLE_TEXT = "TrackInfoTitle";
	private static final String STATE_ALBUM_TEXT = "TrackInfoAlbum";
	private static final String STATE_ARTIST_TEXT = "TrackInfoArtist";
	private static final String STATE_YEAR_TEXT = "TrackInfoYear";
	private static final String STATE_SHOUTCAST_TEXT = "TrackInfoShoutcast";
	private static final String STATE_DESCRIPTION_TEXT = "TrackInfoDescription";
	private static final String STATE_START_PROGRESS_WHEN_READY = "StartProgressWhenActionReady";
	private static final String STATE_NEED_REFRESH_ACTION = "NeedRefreshAction";
	private static final String STATE_PLAYLIST_IS_EXPANDABLE = "PlaylistIsExpandable";
	private static final String STATE_STATUS_TEXT = "StatusText";

	/**
	 * Launch intent extra holding a track index to play once the service and playlist are ready;
	 * -1 means none.
	 */
	private static final String EXTRA_AUTO_PLAY_TRACK = "AutoPlayTrack";
	private static final String EXTRA_FROM_NOTIFICATION = "fromNotification";

	/**
	 * Ids for the deprecated showDialog API; onCreateDialog builds the dialog and onPrepareDialog
	 * fills it or starts loading.
	 */
	private static final int DIALOG_TRACK_INFO = 2;
	private static final int DIALOG_GETTING_TRACK_INFO = 3;

	/**
	 * Context menu group ids. Each item's id carries the track position, so onContextItemSelected
	 * dispatches on the group and reads the track from the item id.
	 */
	private static final int MI_GROUP_RINGTONE = 1;
	private static final int MI_GROUP_NOTIFICATION = 2;
	private static final int MI_GROUP_ALARM = 3;
	private static final int MI_GROUP_SHARE = 4;
	private static final int MI_GROUP_INFO = 6;
	private static final int MI_GROUP_DOWNLOAD_AND_PLAY = 11;
	private static final int MI_GROUP_DOWNLOAD = 12;
	private static final int MI_GROUP_CANCEL_DOWNLOAD = 13;
	private static final int MI_GROUP_PLAY = 14;
	private static final int MI_GROUP_RESUME = 15;
	private static final int MI_GROUP_PAUSE = 16;
	private static final int MI_GROUP_STOP = 17;
	private static final int MI_GROUP_REWIND = 18;
	private static final int MI_GROUP_DELETE_CACHED_FILE = 19;

	/**
	 * Each code names both the permission request and the sound type to apply;
	 * onRequestPermissionsResult maps it to a RingtoneManager type.
	 */
	private static final int REQUEST_STORAGE_PERMISSION_RINGTONE = 1;
	private static final int REQUEST_STORAGE_PERMISSION_NOTIFICATION = 2;
	private static final int REQUEST_STORAGE_PERMISSION_ALARM = 3;
	/**
	 * Request code for the system write-settings screen, handled in onActivityResult.
	 */
	private static final int REQUEST_WRITE_SETTINGS_PERMISSIONS = 50;

	private static boolean sEnabled = true;
	/**
	 * Static, so one helper is shared by all instances of this screen.
	 */
	private static ActivityHelper activityHelper = new ActivityHelper();
	private int backgroundColor;
	/**
	 * Last text handed to setTrackTitle, kept even when the view is missing; it is saved in the
	 * state bundle and compared with the no_track string to decide whether the title may be
	 * replaced.
	 */
	private String statusText;
	/**
	 * Set from the binder in onServiceConnected and cleared in onDestroy; every use is guarded by
	 * a null check or by isPlaylistActive.
	 */
	private AudioService audioService;
	private AudioServiceReceiver audioServiceReceiver;
	private boolean cacheBound;
	/**
	 * Service used for download, delete and progress calls when set; otherwise those actions go
	 * out as intents to AudioCacheService.
	 */
	private AudioCacheService audioCacheService;
	private SetRingtoneReceiver setRingtoneReceiver;
	private PlaylistManagerReceiver playlistManagerReceiver;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and dropped in onStop so no sync runs while the screen is stopped.
	 */
	private CacheSyncTask cacheSyncTask;
	/**
	 * Inflated in onCreateDialog and filled in onPrepareDialog; onSaveInstanceState reads its
	 * scroll position.
	 */
	private View trackInfoView;
	/**
	 * Scroll offset of the info dialog, saved on recreation and reapplied by a post in
	 * onPrepareDialog; showTrackInfo resets it to 0 for each new dialog.
	 */
	int trackInfoScrollY;
	/**
	 * Text sections of the info dialog, written by onTrackInfoLoaded and carried through the state
	 * bundle; an empty or null section is hidden.
	 */
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Item whose info is being fetched; non-null from the menu choice until showTrackInfo or a
	 * failure clears it. It is parcelled into the state bundle so a recreated screen restarts the
	 * fetch.
	 */
	AudioItem gettingTrackInfo;
	/**
	 * Running info task, cancelled when the progress dialog is cancelled or the activity is
	 * destroyed.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * Uri of a live stream for which no info is fetched; onPrepareDialog compares it with the item
	 * uri and shows empty info when they match. Declared volatile so reads see writes from other
	 * threads.
	 */
	volatile String lastBadHtml;
	/**
	 * True when the playlist comes from the PlaylistManager; it makes onStop save the playlist and
	 * onRestart reload or expand it.
	 */
	private boolean playlistExpandable;
	/**
	 * When set, setupAdapter or onServiceConnected plays the first track once, then clears it.
	 */
	private boolean pendingAutoPlay;
	private boolean retainingInstance;
	protected RecyclerView recyclerView;
	protected LinearLayoutManager layoutManager;
	/**
	 * Refresh menu item whose expanded action view acts as the progress animation; null before the
	 * menu exists or when refresh is removed.
	 */
	private MenuItem refreshItem;
	/**
	 * Records a refresh animation asked for before the menu existed; onCreateOptionsMenu replays
	 * it.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item; it is true for expandable
	 * playlists.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog is open; the dialog's OK and cancel handlers clear it.
	 */
	boolean showingTrackInfo;
	/**
	 * Playlist this screen shows. When it matches the service's playlist it may be swapped for the
	 * service's own instance so both share one current index.
	 */
	private Playlist currentPlaylist;
	private MetadataTask metadataTask;
	private SeekBar seekBar;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * Passed to TitleProvider.getTitle for the fallback share text.
	 */
	int activityIndex = -1;
	/**
	 * Sound type and track waiting on a permission; both are -1 when nothing is pending and are
	 * reset after every outcome.
	 */
	private int pendingRequestCode = -1;
	private int pendingTrackPosition = -1;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PodcastMode podcastMode = PodcastMode.STREAM;
	/**
	 * One reused toast, so a new message replaces the shown one instead of queueing behind it.
	 */
	private Toast toast = null;
	/**
	 * White at alpha 0xDF (223 of 255) is the fallback tint used until applyThemeColors finds a
	 * theme color.
	 */
	private int primaryColor = DisplayUtils.LIGHT_CONTROL_COLOR;
	/**
	 * Tint for inactive indicators (shuffle off, repeat off); applyThemeColors sets it to contrast
	 * with the toolbar.
	 */
	private int secondaryColor = DisplayUtils.LIGHT_CONTROL_COLOR;
	/**
	 * bindRequested blocks a second bindService between the request and the connection; onStop
	 * unbinds when either flag is set and clears both.
	 */
	private boolean serviceBound = false;
	private boolean bindRequested = false;
	/**
	 * Feature switches for the context and options menus; each is also checked again when its
	 * action is chosen.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;
	/**
	 * Flipped on each blink tick so the current time alternates between shown and hidden.
	 */
	private boolean blinkVisible = false;
	/**
	 * Created on the thread that builds the activity, the main thread, so posted runnables can
	 * touch views.
	 */
	private final Handler handler = new Handler();
	private int displayRotation = -1;
	private int autoPlayTrack = -1;

	/**
	 * Wires the bound service into the screen and settles which playlist instance the service and
	 * the screen share.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			// The binder is this app's LocalBinder and its reference can yield null, which the
			// checks below allow for.
			audioService = (AudioService)((LocalBinder)binder).serviceReference.get();
			serviceBound = true;
			// Runs first so the controls show the service state before the playlist is reconciled.
			refreshPlaybackUi();

			if (audioService != null) {
				if (isPlaylistActive()) {
					PlaybackState playbackState = audioService.getPlaybackState();

					// A paused track on this screen's list is marked by blinking the current time,
					// as the paused broadcast does.
					if (playbackState == PlaybackState.Paused) {
						if (blinkHelper != null) {
							blinkHelper.start();
						}
					}
				}
			}

			if (currentPlaylist != null && audioService != null) {
				Playlist audioServicePlaylist = audioService.getPlaylist();

				// A service with no or empty playlist takes this screen's playlist, without
				// auto-play.
				if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
					audioService.setPlaylist(currentPlaylist);
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
				} else {
					// When the playlists match, the screen adopts the service's instance, so its
					// current index and state drive the list rows.
					boolean result = currentPlaylist.matches(audioServicePlaylist);
					if (result) {
						currentPlaylist = audioServicePlaylist;
						audioService.playerType = 0;
						audioService.setAutoPlay(false);

						TrackListAdapter adapter = (TrackListAdapter)recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(audioServicePlaylist);
						}
					}
				}

				// The track from the launch intent wins over the plain auto-play flag; both are
				// cleared so auto-play happens at most once per connection.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					pendingAutoPlay = false;
				} else if(pendingAutoPlay) {
					playTrack(0);
					pendingAutoPlay = false;
				}
			}

			// Done here too because the icon colors may depend on modes read after the connection.
			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			serviceBound = false;
		}
	};

	/**
	 * On connection it selects the shared cache file first, then folds this screen's own cache
	 * file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public final void onServiceConnected(ComponentName componentName, IBinder binder) {
			audioCacheService = (AudioCacheService)((LocalBinder)binder).serviceReference.get();
			cacheBound = true;
			audioCacheService.selectCache("audio_cache.dat");
			audioCacheService.mergeAndDeleteCache(CACHE_FILENAME);
		}

		@Override
		public final void onServiceDisconnected(ComponentName componentName) {
			// Losing the cache service also drops the metadata task reference.
			cacheBound = false;
			metadataTask = null;
		}
	};

	/**
	 * Each tick toggles the current time view; resetBlink stops the helper and leaves the view
	 * visible.
	 */
	private BlinkHelper blinkHelper = new BlinkHelper(new Runnable() {
		@Override
		public final void run() {
			if (currentTimeView != null) {
				int visibility = blinkVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeView.setVisibility(visibility);
				blinkVisible = !blinkVisible;
			}
		}
	});

	/**
	 * Refreshes the seek bar and current time once a second, reposting itself only while playing,
	 * so it stops by itself after pause or stop.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public final void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int currentPosition = audioService.getPosition();
					// A position of -1 means no position; the label shows 0:00 and the seek bar
					// clamps the -1 progress to its minimum.
					if (currentPosition != -1) {
						seekBar.setProgress(currentPosition);
						setCurrentTime(TimeFormatter.format(currentPosition));
					} else {
						seekBar.setProgress(currentPosition);
						setCurrentTime("0:00");
					}

					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}
				}
			}
		}
	};

	/**
	 * Collapses the progress action view and drops any deferred start.
	 */
	private void stopRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Expands the refresh item's action view when the menu exists; otherwise it sets the deferred
	 * flag that onCreateOptionsMenu checks.
	 */
	private void startRefreshAnimation() {
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Brings the seek bar, times, title and buttons in line with the service. The seek bar is
	 * looked up again each time because onStop drops the reference; without it nothing is updated.
	 */
	private void refreshPlaybackUi() {
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if (seekBar == null) {
			return;
		}

		// Without a service, or with another playlist in the service, the controls are reset and
		// the rows redrawn so no row shows as playing.
		if (audioService == null || !isPlaylistActive()) {
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));

			resetBlink();

			RecyclerView.Adapter adapter = recyclerView.getAdapter();
			if (adapter != null) {
				adapter.notifyDataSetChanged();
			}

			return;
		}

		seekBar.setEnabled(true);

		if (audioService.hasTrack()) {
			seekBar.setMax(audioService.getDuration());

			// The title is only overwritten when no view is cached, nothing was set, or the
			// placeholder is shown, so now-playing text from broadcasts is kept. playTrack clears
			// trackTitleView to force a rewrite.
			if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
				setTrackTitle(audioService.getTitle());
			}

			int currentPosition = audioService.getPosition();
			String currentTime = null;

			if (currentPosition != -1) {
				seekBar.setProgress(currentPosition);
				currentTime = TimeFormatter.format(currentPosition);
			} else {
				seekBar.setProgress(0);
				currentTime = "0:00";
			}

			setCurrentTime(currentTime);

			int totalDuration = audioService.getDuration();
			String totalTime = null;

			if (totalDuration != -1) {
				totalTime = TimeFormatter.format(totalDuration);
			} else {
				totalTime = "0:00";
			}

			setTotalTime(totalTime);

			// Starts the once-a-second updater; it stops itself when playback ends.
			if (audioService.isPlaying()) {
				seekBar.postDelayed(progressUpdater, 1000);
			}
		} else {
			seekBar.setProgress(0);
		}

		// Only user drags seek, and only while this playlist is active; the time label follows the
		// thumb in both cases.
		seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				if (fromUser) {
					if (audioService != null) {
						if (isPlaylistActive()) {
							audioService.seekTo(progress);
						}

						setCurrentTime(TimeFormatter.format(progress));
					}
				}
			}

			@Override
			public final void onStartTrackingTouch(SeekBar seekBar) {}

			@Override
			public final void onStopTrackingTouch(SeekBar seekBar) {}
		});

		updatePlayButtons(audioService.isPlaying());
	}

	/**
	 * The playlist goes into the manager's static slot before the SAVE intent starts the service,
	 * which writes it to PLAYLIST_FILENAME.
	 */
	private void savePlaylist() {
		Intent intent = new Intent(
			"com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.action.SAVE",
			null, this, Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.class);
		intent.putExtra(
			"com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.setCurrentPlaylist(currentPlaylist);
		startService(intent);
	}

	private void resetBlink() {
		if (blinkHelper != null && currentTimeView != null) {
			blinkHelper.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Builds share text from an item. For title "Song", album "A", artist "B" and no year it gives
	 * "Song (A, B)"; title only gives "Song"; with no title the uri is used. Items with
	 * now-playing text get the uri appended after a space. The result is wrapped in the
	 * listening_to string.
	 */
	private String buildListeningText(AudioItem item) {
		CharSequence statusText = "";
		if (item != null) {
			String trackTitle = item.title;
			if (trackTitle != null && trackTitle.length() > 0) {
				String trackAlbum = item.album;
				String trackArtist = item.artist;
				String trackYear = item.year;

				boolean hasAlbum = trackAlbum != null && trackAlbum.length() > 0;
				boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
				boolean hasYear = trackYear != null && trackYear.length() > 0;

				if (hasAlbum || hasArtist || hasYear) {
					statusText = trackTitle + " (";

					if (hasAlbum) {
						statusText += trackAlbum;
						if (hasArtist) {
							statusText += ", " + trackArtist;
						}

						if (hasYear) {
							statusText += ", " + trackYear;
						}
					} else if (hasArtist) {
						statusText += trackArtist;
						if (hasYear) {
							statusText += ", " + trackYear;
						}
					} else {
						if (hasYear) {
							statusText += trackYear;
						}
					}

					statusText += ")";
				} else {
					statusText = trackTitle;
				}

				if (item.hasNowPlayingText()) {
					if (statusText.length() > 0) {
						statusText += " ";
					}
					statusText += item.uri;
				}
			} else {
				String liveUrl = item.uri;
				if (liveUrl != null && liveUrl.length() > 0) {
					statusText = item.uri;
				}
			}
		}

		return getString(R.string.listening_to, statusText);
	}

	/**
	 * A max age of 0 forces a fresh load; onCreate and onRestart otherwise accept a saved file up
	 * to one day old.
	 */
	private void loadPlaylist(long maxAgeMilliseconds) {
		Intent intent = new Intent(
			"com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.action.LOAD",
			null, this, Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.class);
		intent.putExtra(
			"com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);
		intent.putExtra(
			"com.ixlerel.dev499794.app950031.PlaylistManager.extra.MAX_AGE_MILLISECS",
			maxAgeMilliseconds);
		startService(intent);
	}

	/**
	 * Clears the task state at once, then posts the dialog switch to the main thread, since the
	 * callbacks may arrive from the loading tasks.
	 */
	private void showTrackInfo(final AudioItem item, final ShoutcastInfo result) {
		trackInfoTask = null;
		gettingTrackInfo = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public final void run() {
					// The progress dialog is removed before the info dialog is shown; the scroll
					// offset starts at the top for each newly loaded track.
					removeDialog(DIALOG_GETTING_TRACK_INFO);
					onTrackInfoLoaded(item, result);
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isDifferentFromLastBad(item.uri);
				}
			});
		}
	}

	/**
	 * The track as the info dialog shows a file's tags: the tag title, when there is one, below
	 * the track's own title, as a stream's song title is shown.
	 */
	private AudioItem withTagTitle(AudioItem item, TrackMetadata metadata) {
		if (metadata == null || metadata.title == null || metadata.title.length() == 0) {
			return item;
		}
		String newLine = System.getProperty("line.separator");
		return new AudioItem(item.title + newLine + newLine + metadata.title, item.uri, item.description, item.stream);
	}

	/**
	 * Fills the dialog fields from the item and optional stream info. A null result or the shared
	 * empty sentinel, compared by identity, leaves only the title. Otherwise a blank line and the
	 * stream description follow the title, and status, current and unique listeners, peak, max and
	 * bitrate go on separate lines. Artist, album and year are cleared so those sections stay
	 * hidden.
	 */
	private void onTrackInfoLoaded(AudioItem item, ShoutcastInfo result) {
		if (result == null || result == ShoutcastInfo.empty()) {
			trackInfoTitle = item.title;
			trackInfoShoutcast = "";
		} else {
			String newLine = System.getProperty("line.separator");

			trackInfoTitle = item.title;
			if (result.getDescription().length() > 0) {
				trackInfoTitle += newLine + newLine + result.getDescription();
			}

			StringBuilder shoutcast = new StringBuilder();
			shoutcast.append(getString(result.online != 0
									   ? R.string.metadata_status_online
									   : R.string.metadata_status_offline));
			shoutcast.append(newLine);
			shoutcast.append(getString(R.string.metadata_current_listeners, result.currentListeners,
									   result.uniqueListeners));
			shoutcast.append(newLine);
			shoutcast.append(getString(R.string.metadata_peak_listeners, result.peakListeners));
			shoutcast.append(newLine);
			shoutcast.append(getString(R.string.metadata_max_listeners, result.maxListeners));
			shoutcast.append(newLine);
			shoutcast.append(getString(R.string.metadata_bitrate, result.bitrate));

			trackInfoShoutcast = shoutcast.toString();
		}

		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoDescription = item.description;
	}

	/**
	 * SHUFFLE keeps the drawable and tints it with the primary color; any other mode resets the
	 * drawable and uses the secondary color.
	 */
	private void updateShuffleIcon(ShuffleMode shuffleMode) {
		ImageButton shuffleView = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			switch (shuffleMode) {
			case SHUFFLE:
				shuffleView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case SEQUENTIAL:
			default:
				shuffleView.setImageDrawable(getResources().getDrawable(
												 R.drawable.ic_shuffle_black_24dp));
				shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * Sets the mode on both the screen's playlist and the service's. The service copy is shuffled
	 * only when isSameAs says it is not the screen's playlist, which was just shuffled. The mode
	 * is committed synchronously to preferences and a toast shows a non-empty message.
	 */
	private void setShuffleMode(ShuffleMode shuffleMode, String message) {
		if (currentPlaylist != null) {
			currentPlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				currentPlaylist.shuffle();
			}
		}

		Playlist audioServicePlaylist = null;
		if (audioService != null) {
			audioServicePlaylist = audioService.getPlaylist();
		}

		if (audioServicePlaylist != null) {
			audioServicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == ShuffleMode.SHUFFLE) {
				if (currentPlaylist == null || !audioServicePlaylist.isSameAs(currentPlaylist)) {
					audioServicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_PLAYLIST_MODE, shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * ONE_TRACK uses the repeat-one drawable; ALL_TRACKS and ONE_TRACK are tinted primary, OFF and
	 * unknown modes secondary.
	 */
	private void updateRepeatIcon(RepeatMode repeatMode) {
		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			switch (repeatMode) {
			case ALL_TRACKS:
				repeatView.setImageDrawable(getResources().getDrawable(
												R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(
						DisplayUtils.themeColor(this, R.attr.colorPrimary));
				// This SRC_IN filter replaces the one set just above, so the primary color decides
				// the look.
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case ONE_TRACK:
				repeatView.setImageDrawable(getResources().getDrawable(
												R.drawable.ic_repeat_one_black_24dp));
				repeatView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
				break;
			case OFF:
				repeatView.setImageDrawable(getResources().getDrawable(
												R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			default:
				repeatView.setImageDrawable(getResources().getDrawable(
												R.drawable.ic_repeat_black_24dp));
				repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
				break;
			}
		}
	}

	/**
	 * The service is told first so the next track choice follows the new mode, then the screen's
	 * playlist, icon and preferences follow.
	 */
	private void setRepeatMode(RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}

		if (currentPlaylist != null) {
			currentPlaylist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString(PREF_REPEAT_MODE, repeatMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * One listener serves both buttons and tells them apart by the which argument; the cancel
	 * listener covers back-press and outside taps.
	 */
	private void showConfirmDialog(String message,
								   DialogInterface.OnClickListener dialogClickListener,
								   DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, dialogClickListener)
				.setNegativeButton(android.R.string.cancel, dialogClickListener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	/**
	 * The pause button shows only when playing and this playlist is active; play and pause are
	 * always set to opposite visibility.
	 */
	private void updatePlayButtons(boolean showPause) {
		showPause = showPause && isPlaylistActive();

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}

		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}

		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * A file counts as cached only if the cache service is present and the path it resolves for
	 * the name exists on disk; empty names give false.
	 */
	private boolean isCachedFile(String trackFile) {
		boolean exists = false;

		if (audioCacheService != null && trackFile != null && trackFile.length() > 0) {
			File file = new File(audioCacheService.getFilePath(trackFile));
			exists = file.exists();
		}

		return exists;
	}

	/**
	 * A null uri always counts as not different, so no fetch is started for it.
	 */
	private boolean isDifferentFromLastBad(String audioTrack) {
		return audioTrack != null && !audioTrack.equals(lastBadHtml);
	}

	/**
	 * Applies a sound if storage permission is held; otherwise records the request and asks for
	 * it. The request code names the sound type, so onRequestPermissionsResult can finish the job
	 * with pendingTrackPosition. With a rationale a confirm dialog comes first, and declining or
	 * cancelling clears the pending pair.
	 */
	private void applySoundWithPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackIndex;
		boolean needsPermission = true;
		if (ContextCompat.checkSelfPermission(this,
												android.Manifest.permission.WRITE_EXTERNAL_STORAGE)
				!= PackageManager.PERMISSION_GRANTED) {
			if (ActivityCompat.shouldShowRequestPermissionRationale(this,
						android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request),
								  new DialogInterface.OnClickListener() {
					@Override
					public final void onClick(DialogInterface dialog, int which) {
						switch (which) {
						case DialogInterface.BUTTON_POSITIVE:
							ActivityCompat.requestPermissions(Audioplayer_1602299990_d5ec3bfa26.this,
															  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE },
															  pendingRequestCode);
							break;
						case DialogInterface.BUTTON_NEGATIVE:
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						default:
							pendingRequestCode = -1;
							pendingTrackPosition = -1;
							break;
						}
					}
				},
				new DialogInterface.OnCancelListener() {
					@Override
					public final void onCancel(DialogInterface dialog) {
						pendingRequestCode = -1;
						pendingTrackPosition = -1;
					}
				});
			} else {
				ActivityCompat.requestPermissions(this,
												  new String[] { android.Manifest.permission.WRITE_EXTERNAL_STORAGE }, pendingRequestCode);
			}
		} else {
			needsPermission = false;
			switch (requestCode) {
			case REQUEST_STORAGE_PERMISSION_RINGTONE:
				setTrackSound(trackIndex, RingtoneManager.TYPE_RINGTONE);
				break;
			case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
				setTrackSound(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
				break;
			case REQUEST_STORAGE_PERMISSION_ALARM:
				setTrackSound(trackIndex, RingtoneManager.TYPE_ALARM);
				break;
			default:
				break;
			}
		}

		// Pending values are kept only while a permission answer is awaited.
		if (!needsPermission) {
			pendingRequestCode = -1;
			pendingTrackPosition = -1;
		}
	}

	private void resetProgress() {
		if (seekBar == null) {
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		}

		if (seekBar != null) {
			seekBar.setProgress(0);
		}
		setCurrentTime("0:00");
	}

	/**
	 * Hands a newly loaded playlist to the service while keeping the track it is playing. If the
	 * service list is neither identical to the screen's nor matching the new one, nothing is
	 * handed over. Otherwise the current index comes from the service list when it still points at
	 * the playing item, or from a search for that item, then its uri, in the new list. Example:
	 * the service is at index 3 but plays a track now at index 5; the search finds 5.
	 */
	private void mergePlaylistIntoService(Playlist playlist) {
		if (audioService != null && playlist != null) {
			Playlist audioServicePlaylist = audioService.getPlaylist();
			if (audioServicePlaylist != null) {
				Playlist.validate();

				boolean result = audioServicePlaylist.isIdentical(currentPlaylist);
				if (!result) {
					result = audioServicePlaylist.matches(playlist);
					if (!result) {
						return;
					}

					int currentIndex = audioServicePlaylist.getCurrentIndex();
					if (currentIndex == -1 || !AudioItem.sameTrack(audioServicePlaylist.getItem(currentIndex),
							audioService.getCurrentItem())) {
						AudioItem audioServiceItem = audioService.getCurrentItem();
						if (audioServiceItem != null) {
							currentIndex = playlist.indexOf(audioServiceItem);
							if (currentIndex == -1) {
								currentIndex = playlist.indexOfUri(audioServiceItem.uri);
							}
						} else {
							currentIndex = -1;
						}
					}

					if (playlist.isValidIndex(currentIndex)) {
						playlist.setCurrentIndex(currentIndex);
					}
				}

				// The service's playback state is copied so the new list shows the same play,
				// pause or stop state.
				playlist.playbackState = audioService.getPlaybackState();
			}

			audioService.setPlaylist(playlist);
			audioService.playerType = 0;
		}
	}

	/**
	 * Empty or null messages are ignored; the one toast is created on first use.
	 */
	private void showToast(String message) {
		if (message == null || message.length() <= 0) {
			return;
		}

		if (toast == null) {
			toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
		}

		if (toast != null) {
			toast.setText(message);
			toast.show();
		}
	}

	/**
	 * A color of -1 means derive one: the toolbar theme's color is passed through autoContrast. If
	 * no toolbar theme exists the current primary stays. The secondary color contrasts with the
	 * toolbar, then every control is tinted.
	 */
	private void applyThemeColors(int desiredColor) {
		if (desiredColor == -1) {
			int themeRes = DisplayUtils.findThemeRes(this, R.attr.toolbar_theme);
			if (themeRes != 0) {
				int overlayColor = DisplayUtils.autoContrast(DisplayUtils.getToolbarColor(this, themeRes));
				primaryColor = overlayColor;
			}
		} else {
			primaryColor = desiredColor;
		}

		secondaryColor = primaryColor;

		int themeRes = DisplayUtils.findThemeRes(this, R.attr.toolbar_theme);
		if (themeRes != 0) {
			secondaryColor = DisplayUtils.contrastWith(
				DisplayUtils.getToolbarColor(this, themeRes), primaryColor);
		}

		ImageView playView = (ImageView)findViewById(R.id.play);
		if (playView != null) {
			playView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseView = (ImageView)findViewById(R.id.pause);
		if (pauseView != null) {
			pauseView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitleView = (TextView)findViewById(R.id.track_title);
		if (trackTitleView != null) {
			trackTitleView.setTextColor(primaryColor);
		}

		TextView currentTimeView = (TextView)findViewById(R.id.time_current);
		if (currentTimeView != null) {
			currentTimeView.setTextColor(primaryColor);
		}

		ImageView prevView = (ImageView)findViewById(R.id.prev);
		if (prevView != null) {
			prevView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextView = (ImageView)findViewById(R.id.next);
		if (nextView != null) {
			nextView.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleView = (ImageView)findViewById(R.id.indicator_shuffle);
		if (shuffleView != null) {
			shuffleView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatView = (ImageView)findViewById(R.id.indicator_repeat);
		if (repeatView != null) {
			repeatView.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}

		TextView totalTimeView = (TextView)findViewById(R.id.time_total);
		if (totalTimeView != null) {
			totalTimeView.setTextColor(primaryColor);
		}
	}

	/**
	 * Records the pending request, then after confirmation opens the system write-settings screen
	 * for this package; onActivityResult retries the sound on return.
	 */
	private void requestWriteSettingsPermission(int requestCode, int trackIndex) {
		pendingRequestCode = requestCode;
		pendingTrackPosition = trackIndex;

		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
			@Override
			public final void onClick(DialogInterface dialog, int which) {
				switch (which) {
				case DialogInterface.BUTTON_POSITIVE:
					Intent intent = new Intent(
						Settings.ACTION_MANAGE_WRITE_SETTINGS);
					intent.setData(Uri.parse("package:com.ixlerel.dev499794.app950031"));
					startActivityForResult(intent,
										   REQUEST_WRITE_SETTINGS_PERMISSIONS);
					break;
				case DialogInterface.BUTTON_NEGATIVE:
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
					break;
				default:
					pendingRequestCode = -1;
					pendingTrackPosition = -1;
					break;
				}
			}
		},
		new DialogInterface.OnCancelListener() {
			@Override
			public final void onCancel(DialogInterface dialog) {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		});
	}

	private void setTotalTime(String totalTime) {
		if (totalTimeView == null) {
			totalTimeView = (TextView)findViewById(R.id.time_total);
		}

		if (totalTimeView != null) {
			totalTimeView.setText(totalTime);
		}
	}

	/**
	 * Moves the playlist to the index first, then sends the service a play intent with that index.
	 * It returns early if the adapter has no item there or no service is bound, leaving the index
	 * moved.
	 */
	private void playTrack(int index) {
		if (currentPlaylist != null) {
			currentPlaylist.setCurrentIndex(index);
		}

		TrackListAdapter trackAdapter = (TrackListAdapter)recyclerView.getAdapter();
		AudioItem item = trackAdapter != null ? trackAdapter.getItem(index) : null;
		if (item == null) {
			return;
		}

		if (audioService == null) {
			return;
		}

		audioService.setPlaylist(currentPlaylist);
		audioService.playerType = 0;
		audioService.setAutoPlay(false);

		Intent intent = new Intent(
			audioService.getPlayAction(),
			null,
			this,
			audioService.getClass());

		intent.putExtra("com.ixlerel.dev499794.app950031.extra.TRACK_INDEX", index);

		startService(intent);
		// Dropping the cached title view lets refreshPlaybackUi write the new track title.
		trackTitleView = null;

		// The play intent doubles as the bind intent when no connection exists; onServiceConnected
		// then refreshes the UI.
		if (!serviceBound) {
			bindRequested = true;
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		} else {
			refreshPlaybackUi();
		}
	}

	/**
	 * Checks in order: storage mounted, a playlist, a valid item, not a live stream, and telephony
	 * for ringtones. The first failing check shows a toast and stops; otherwise SetRingtoneService
	 * gets the item, the playlist folder and the type.
	 */
	private void setTrackSound(int index, int ringtoneType) {
		if (!isExternalStorageMounted()) {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_no_external_storage,
									 getSoundTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
			return;
		}

		if (currentPlaylist == null) {
			Toast.makeText(this,
						   R.string.error_no_playlist,
						   Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem item = null;
		if (currentPlaylist.isValidIndex(index)) {
			item = currentPlaylist.getItem(index);
		}

		if (item == null) {
			Toast.makeText(this,
						   R.string.error_could_not_get_selected_item,
						   Toast.LENGTH_LONG).show();
			return;
		}

		if (item.stream.isLive()) {
			Toast.makeText(this,
						   getString(R.string.unable_to_set_live_stream,
									 getSoundTypeName(ringtoneType)),
						   Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony()) {
			if (ringtoneType == RingtoneManager.TYPE_RINGTONE) {
				Toast.makeText(this,
							   R.string.unable_to_set_ringtone_on_wifi,
							   Toast.LENGTH_LONG).show();
				return;
			}
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.ixlerel.dev499794.app950031.SetRingtoneService.AUDIO_ITEM", item);
		intent.putExtra("com.ixlerel.dev499794.app950031.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
		intent.putExtra("com.ixlerel.dev499794.app950031.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
		startService(intent);
	}

	private void setCurrentTime(String time) {
		if (currentTimeView == null) {
			currentTimeView = (TextView)findViewById(R.id.time_current);
		}

		if (currentTimeView != null) {
			currentTimeView.setText(time);
		}
	}

	/**
	 * Only the three RingtoneManager types are accepted; any other value throws
	 * IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		int stringResId = -1;
		switch (type) {
		case RingtoneManager.TYPE_RINGTONE:
			stringResId = R.string.ringtone;
			break;
		case RingtoneManager.TYPE_NOTIFICATION:
			stringResId = R.string.notification_sound;
			break;
		case RingtoneManager.TYPE_ALARM:
			stringResId = R.string.alarm_sound;
			break;
		default:
			throw new IllegalArgumentException("Invalid type: " + String.valueOf(type));
		}

		return getString(stringResId);
	}

	/**
	 * Records the text in statusText even if the view cannot be found, so it can be saved and
	 * compared later.
	 */
	private void setTrackTitle(String title) {
		statusText = title;
		if (trackTitleView == null) {
			trackTitleView = (TextView)findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(title);
		}
	}

	private static String getEventName() {
		return EVENT_CATEGORY.toLowerCase() + "_event";
	}

	/**
	 * Starts a fresh expansion from the resource arrays. A new empty playlist with this screen's
	 * id and current modes is placed in the manager's slot before the intent is sent.
	 * SAVE_AFTER_EXPANDING writes the result to PLAYLIST_FILENAME. The animation ends on the
	 * EXPANDED broadcast or an ERROR_EXPANDING status.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent(
			"com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.action.EXPAND",
			null,
			getApplicationContext(),
			Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.class);

		Builder builder = new Builder(this);
		builder.playlistId = PLAYLIST_ID;
		builder.source = PlaylistSource.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerName = getClass().getName();
		Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.setCurrentPlaylist(builder.build());

		intent.putExtra(
			"com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILES_RES_ID",
			R.array.Audioplayer_1602299990_d5ec3bfa26_track_files);
		intent.putExtra(
			"com.ixlerel.dev499794.app950031.PlaylistManager.extra.TITLES_RES_ID",
			R.array.Audioplayer_1602299990_d5ec3bfa26_track_titles);
		intent.putExtra(
			"com.ixlerel.dev499794.app950031.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
			R.array.Audioplayer_1602299990_d5ec3bfa26_track_descriptions);
		intent.putExtra(
			"com.ixlerel.dev499794.app950031.PlaylistManager.extra.TRACK_TYPES_RES_ID",
			R.array.Audioplayer_1602299990_d5ec3bfa26_track_types);

		intent.putExtra(
			"com.ixlerel.dev499794.app950031.PlaylistManager.extra.FILENAME",
			PLAYLIST_FILENAME);

		intent.putExtra(
			"com.ixlerel.dev499794.app950031.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
			true);

		startService(intent);

		startRefreshAnimation();
	}

	/**
	 * Creates the adapter once and later only swaps its playlist, then restores the scroll
	 * position. Auto-play needs both playlist and service. It plays only when the service is
	 * stopped, or paused on a different list, so running playback is not interrupted. A requested
	 * track index is consumed either way.
	 */
	private void setupAdapter() {
		if (recyclerView == null) {
			return;
		}

		TrackListAdapter trackAdapter;

		if (recyclerView.getAdapter() == null) {
			int trackRowLayout = R.layout.audio_list_row_audioplayer_1602299990_d5ec3bfa26;

			trackAdapter = new TrackListAdapter(
				this,
				this,
				this,
				currentPlaylist,
				trackRowLayout);

			recyclerView.setAdapter(trackAdapter);
		} else {
			trackAdapter = (TrackListAdapter)recyclerView.getAdapter();
			if (trackAdapter != null) {
				trackAdapter.setPlaylist(currentPlaylist);
			}
		}

		restoreListPosition();

		if (currentPlaylist == null || audioService == null) {
			return;
		}

		boolean isNewList = true;

		if (autoPlayTrack >= 0) {
			isNewList = !currentPlaylist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && isNewList)) {
				playTrack(autoPlayTrack);
			}
			autoPlayTrack = -1;
		} else {
			if (!pendingAutoPlay) {
				return;
			}

			isNewList = !currentPlaylist.matches(audioService.getPlaylist());
			if (audioService.isStopped() || (audioService.isPaused() && isNewList)) {
				playTrack(0);
			}
		}

		pendingAutoPlay = false;
	}

	/**
	 * Private preferences shared by all instances of this screen for modes.
	 */
	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * The stored value wins; playlist, service and OFF are fallbacks used only when no preferences
	 * object is returned.
	 */
	private RepeatMode getRepeatMode() {
		RepeatMode repeatMode = getStoredRepeatMode();
		if (repeatMode == null) {
			if (currentPlaylist != null) {
				repeatMode = currentPlaylist.repeatMode;
			} else if (audioService != null) {
				repeatMode = audioService.getRepeatMode();
			} else {
				repeatMode = RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private ShuffleMode getShuffleMode() {
		ShuffleMode shuffleMode = getStoredShuffleMode();
		if (shuffleMode == null) {
			if (currentPlaylist != null) {
				shuffleMode = currentPlaylist.shuffleMode;
			} else if (audioService != null) {
				shuffleMode = audioService.getShuffleMode();
			} else {
				shuffleMode = ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * Missing keys read as OFF; an unknown stored name makes valueOf throw.
	 */
	private RepeatMode getStoredRepeatMode() {
		RepeatMode repeatMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(PREF_REPEAT_MODE,
										  RepeatMode.OFF.name());
			repeatMode = RepeatMode.valueOf(mode);
		}
		return repeatMode;
	}

	private ShuffleMode getStoredShuffleMode() {
		ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			String mode = prefs.getString(PREF_PLAYLIST_MODE,
										  ShuffleMode.SEQUENTIAL.name());

			shuffleMode = ShuffleMode.valueOf(mode);
		}
		return shuffleMode;
	}

	/**
	 * Reads the activity-private preferences written by saveListPosition; with nothing saved the
	 * list scrolls to 0.
	 */
	private void restoreListPosition() {
		SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
		if (prefs != null) {
			final int index = prefs.getInt(PREF_TRACK_LIST_INDEX, 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(index);
			}
		}
	}

	/**
	 * Saves the first fully visible row, with -1 when no row is fully visible stored as 0, plus
	 * the playlist's playback state and current index.
	 */
	private void saveListPosition() {
		if (layoutManager != null) {
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1) {
				index = 0;
			}

			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt(PREF_TRACK_LIST_INDEX, index);
					if (currentPlaylist != null) {
						editor.putString(PREF_PLAYER_STATE,
										 currentPlaylist.playbackState.name());
						editor.putInt(PREF_CURRENT_TRACK,
									  currentPlaylist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Gate for all playback UI: the service must be bound and hold a playlist that matches this
	 * screen's.
	 */
	private boolean isPlaylistActive() {
		return audioService != null &&
			   currentPlaylist != null &&
			   currentPlaylist.matches(audioService.getPlaylist());
	}

	/**
	 * Before Android 6.0 no special write-settings grant exists, so it is treated as granted.
	 */
	private boolean canWriteSettings() {
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * No telephony manager counts as telephony present; only PHONE_TYPE_NONE counts as no phone.
	 */
	private boolean hasTelephony() {
		TelephonyManager telephonyManager =
			(TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
		return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	/**
	 * Only a fully mounted state counts; read-only media gives false.
	 */
	private static boolean isExternalStorageMounted() {
		String state = Environment.getExternalStorageState();
		return Environment.MEDIA_MOUNTED.equals(state);
	}

	/**
	 * Row clicks from the adapter; negative positions are ignored.
	 */
	@Override
	public final void onItemSelected(int position) {
		if (position < 0) {
			return;
		}

		playTrack(position);

		getEventName();
		getString(R.string.Audioplayer_1602299990_d5ec3bfa26_activity_title);
	}

	/**
	 * A color of -1 keeps the current controls background. The overlay color follows the
	 * applyThemeColors rules.
	 */
	@Override
	protected final void applyColors(int color, int overlayColor) {
		if (color != -1) {
			backgroundColor = color;
			LinearLayout musicControls = (LinearLayout)findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(backgroundColor);
			}
		}

		applyThemeColors(overlayColor);
	}

	/**
	 * Item ids carry the row position so the chosen action knows its track. Invalid positions add
	 * nothing; the ringtone entry needs both the flag and telephony.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position) {
		if (currentPlaylist == null || !currentPlaylist.isValidIndex(position)) {
			return;
		}

		AudioItem item = currentPlaylist.getItem(position);

		if (item != null) {
			menu.setHeaderTitle(item.title);
			menu.add(MI_GROUP_INFO, position, Menu.NONE, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		if (ringtoneEnabled && hasTelephony()) {
			menu.add(MI_GROUP_RINGTONE, position, Menu.NONE, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(MI_GROUP_NOTIFICATION, position, Menu.NONE,
					 R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(MI_GROUP_ALARM, position, Menu.NONE, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(MI_GROUP_SHARE, position, Menu.NONE, R.string.audio_context_menu_share);
		}
	}

	/**
	 * Reads the activity class list from the activity_000_classes array.
	 */
	@Override
	public final String[] getActivityClasses() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected final String getActivityTitleKey() {
		return EVENT_CATEGORY;
	}

	@Override
	protected final String getActivityTitle() {
		return getString(R.string.Audioplayer_1602299990_d5ec3bfa26_activity_title);
	}

	@Override
	protected final boolean isHelperEnabled() {
		return activityHelper.matches(this, EVENT_NONE);
	}

	/**
	 * Called by the base activity to set the main audio layout.
	 */
	@Override
	protected final void setContentLayout() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Loads the base ads, then the content ads into the layout's ad container.
	 */
	@Override
	public final void loadAds() {
		super.loadAds();
		AdsHelper.loadContentAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);
	}

	/**
	 * After the settings screen, the pending sound is retried only if writing is now allowed and a
	 * request is pending; otherwise the pending pair is cleared.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode == REQUEST_WRITE_SETTINGS_PERMISSIONS) {
			if (canWriteSettings()) {
				if (pendingRequestCode != -1 && pendingTrackPosition != -1) {
					applySoundWithPermission(pendingRequestCode, pendingTrackPosition);
				}
			} else {
				pendingRequestCode = -1;
				pendingTrackPosition = -1;
			}
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	/**
	 * Play hands the service this playlist and the current index (0 without a playlist). Prev and
	 * next go to the service only when this playlist is active; otherwise they just move the local
	 * index and redraw the rows. Shuffle toggles and repeat cycles OFF, ONE_TRACK, ALL_TRACKS,
	 * back to OFF.
	 */
	@Override
	public void onClick(View view) {
		if (view == null) {
			return;
		}

		int id = view.getId();

		if (id == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(currentPlaylist);
				audioService.playerType = 0;

				Intent intent = new Intent(
					audioService.getPlayAction(),
					null,
					this,
					audioService.getClass());

				intent.putExtra(
					"com.ixlerel.dev499794.app950031.extra.TRACK_INDEX",
					currentPlaylist != null ? currentPlaylist.getCurrentIndex() : 0);

				intent.putExtra(
					"com.ixlerel.dev499794.app950031.extra.PLAYER_TYPE",
					0);

				startService(intent);

				getEventName();
				getString(R.string.Audioplayer_1602299990_d5ec3bfa26_activity_title);
			}
		} else if (id == R.id.pause) {
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getPauseAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}
		} else if (id == R.id.prev) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(
					audioService.getPrevAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.previous();

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.next) {
			if (isPlaylistActive()) {
				Intent intent = new Intent(
					audioService.getNextAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			} else {
				if (currentPlaylist != null) {
					currentPlaylist.advance(AdvanceMode.MANUAL);

					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}

					return;
				}

				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}
		} else if (id == R.id.indicator_shuffle) {
			if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
				setShuffleMode(ShuffleMode.SHUFFLE,
							   getString(R.string.audio_shuffle_is_on));
			} else {
				setShuffleMode(ShuffleMode.SEQUENTIAL,
							   getString(R.string.audio_shuffle_is_off));
			}
		} else if (id == R.id.indicator_repeat) {
			RepeatMode repeatMode = getRepeatMode();

			switch (repeatMode) {
			case OFF:
				repeatMode = RepeatMode.ONE_TRACK;
				setRepeatMode(repeatMode,
							  getString(R.string.repeating_current_song));
				break;
			case ONE_TRACK:
				repeatMode = RepeatMode.ALL_TRACKS;
				setRepeatMode(repeatMode,
							  getString(R.string.repeating_all_songs));
				break;
			case ALL_TRACKS:
				repeatMode = RepeatMode.OFF;
				setRepeatMode(repeatMode,
							  getString(R.string.repeat_is_off));
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Dispatches on the menu group with the item id as track position; an id of -1 goes to the
	 * base class. Every handled group returns true even when it does nothing.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		int itemId = item.getItemId();
		if (itemId == -1) {
			return super.onContextItemSelected(item);
		}

		int groupId = item.getGroupId();
		AudioItem trackItem = null;

		switch (groupId) {
		case MI_GROUP_RINGTONE:
			if (!ringtoneEnabled) {
				return true;
			}

			// With write access the storage check comes next; otherwise the write-settings request
			// runs first and onActivityResult resumes.
			if (canWriteSettings()) {
				applySoundWithPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, itemId);
			} else {
				requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_RINGTONE, itemId);
			}

			return true;
		case MI_GROUP_NOTIFICATION:
			if (!notificationEnabled) {
				return true;
			}

			if (canWriteSettings()) {
				applySoundWithPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, itemId);
			} else {
				requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_NOTIFICATION, itemId);
			}

			return true;
		case MI_GROUP_ALARM:
			if (!alarmEnabled) {
				return true;
			}

			if (canWriteSettings()) {
				applySoundWithPermission(REQUEST_STORAGE_PERMISSION_ALARM, itemId);
			} else {
				requestWriteSettingsPermission(REQUEST_STORAGE_PERMISSION_ALARM, itemId);
			}

			return true;
		// Builds share text for the chosen row, with the screen title as fallback, and sends it
		// through a chooser-less ACTION_SEND.
		case MI_GROUP_SHARE: {
			if (!shareEnabled) {
				return true;
			}

			Intent shareIntent = null;
			if (currentPlaylist != null) {
				AudioItem currentItem = currentPlaylist.getItem(itemId);
				if (currentItem != null) {
					String listeningText = buildListeningText(currentItem);
					if (listeningText.length() == 0) {
						listeningText = getString(R.string.listening_to,
												  TitleProvider.getTitle(this, activityIndex));
					}

					shareIntent = new Intent(Intent.ACTION_SEND);
					shareIntent.setType("text/plain");
					shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
				} else {
					Toast.makeText(this, R.string.error_could_not_get_selected_item,
								   Toast.LENGTH_LONG).show();
				}
			} else {
				Toast.makeText(this, R.string.error_no_playlist,
							   Toast.LENGTH_LONG).show();
			}

			if (shareIntent != null) {
				startActivity(shareIntent);
			}
			return true;
		}
		case MI_GROUP_PLAY:
		case MI_GROUP_RESUME:
			playTrack(itemId);

			getEventName();
			getString(R.string.Audioplayer_1602299990_d5ec3bfa26_activity_title);
			return true;
		// Downloads a remote, non-live track and plays it after. The play PendingIntent carries
		// the index, playlist id, manager prefix, optional title and a load PendingIntent for
		// reloading the playlist. Each PendingIntent gets a fresh id from PendingIntentIds so they
		// are not merged into one.
		case MI_GROUP_DOWNLOAD_AND_PLAY: {
			if (currentPlaylist == null) {
				return true;
			}

			trackItem = currentPlaylist.getItem(itemId);
			if (trackItem == null || !trackItem.isRemote() || trackItem.stream.isLive()) {
				return true;
			}

			int requestCode = PendingIntentIds.nextId();
			String title = trackItem.title;
			Intent playTrackIntent = new Intent("com.ixlerel.dev499794.app950031.audio.action.PLAY",
												null,
												this,
												AudioService.class);
			playTrackIntent.putExtra("com.ixlerel.dev499794.app950031.extra.TRACK_INDEX", itemId);
			playTrackIntent.putExtra("com.ixlerel.dev499794.app950031.extra.PLAYER_TYPE", 0);
			if (currentPlaylist != null) {
				playTrackIntent.putExtra("com.ixlerel.dev499794.app950031.extra.PLAYLIST_ID", currentPlaylist.id);
			}
			playTrackIntent.putExtra("com.ixlerel.dev499794.app950031.extra.PLAYLIST_MANAGER_PREFIX",
									 Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getActionPrefix());
			if (title != null && !title.isEmpty()) {
				playTrackIntent.putExtra("com.ixlerel.dev499794.app950031.extra.TITLE", title);
			}
			Intent loadPlaylistIntent = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.buildLoadIntent(
				this,
				PLAYLIST_FILENAME);
			playTrackIntent.putExtra(
				"com.ixlerel.dev499794.app950031.extra.PLAYLIST_LOAD_INTENT",
				PendingIntent.getService(this,
										 PendingIntentIds.nextId(),
										 loadPlaylistIntent, 0));

			PendingIntent playIntent = PendingIntent.getService(this, requestCode, playTrackIntent, 0);

			if (playIntent == null) {
				Toast.makeText(this,
							   R.string.error_unable_to_start_audio_service,
							   Toast.LENGTH_LONG).show();
				return true;
			}

			// The bound cache service takes the request directly; otherwise the same request goes
			// as a DOWNLOAD intent with autoplay extras.
			if (audioCacheService != null) {
				audioCacheService.downloadItem(trackItem.uri, false, true, playIntent);
			} else {
				Intent intent = new Intent(
					"com.ixlerel.dev499794.app950031.AudioCache.action.DOWNLOAD",
					null,
					getApplicationContext(),
					AudioCacheService.class);
				intent.putExtra(
					"com.ixlerel.dev499794.app950031.extra.FROM_URI",
					trackItem.uri);
				intent.putExtra(
					"com.ixlerel.dev499794.app950031.extra.AUTOPLAY",
					true);
				intent.putExtra(
					"com.ixlerel.dev499794.app950031.extra.AUTOPLAY_INTENT",
					playIntent);
				startService(intent);
			}

			getEventName();
			getString(R.string.Audioplayer_1602299990_d5ec3bfa26_activity_title);
			return true;
		}
		// Pause and stop apply only when this playlist is active and the row is its active item.
		// Rewind also clears the stored progress of the row's uri, and for a non-active row only
		// that progress is reset, when the cache service is bound.
		case MI_GROUP_PAUSE:
		case MI_GROUP_STOP:
		case MI_GROUP_REWIND:
			if (audioService == null || currentPlaylist == null) {
				return true;
			}

			boolean updated = false;

			switch (groupId) {
			case MI_GROUP_PAUSE:
				if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isActiveItem(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
						audioService.getPauseAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				} else {
					return true;
				}
				break;
			case MI_GROUP_STOP:
				if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isActiveItem(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					Intent intent = new Intent(
						audioService.getStopAction(),
						null,
						this,
						audioService.getClass());
					startService(intent);
				} else {
					return true;
				}
				break;
			case MI_GROUP_REWIND:
				if (currentPlaylist.matches(audioService.getPlaylist()) && currentPlaylist.isActiveItem(itemId)) {
					audioService.playerType = 0;
					audioService.setAutoPlay(false);
					audioService.seekTo(0);
					if (audioCacheService != null) {
						audioCacheService.setItemProgress(
							currentPlaylist.getUri(itemId), 0);
					}
					updated = true;
				} else if (audioCacheService != null) {
					audioCacheService.setItemProgress(
						currentPlaylist.getUri(itemId), 0);
					updated = true;
				}

				if (updated) {
					RecyclerView.Adapter adapter = recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
				break;
			default:
				break;
			}

			return true;
		// Queues a plain download without autoplay for remote, non-live tracks only.
		case MI_GROUP_DOWNLOAD:
			if (currentPlaylist == null) {
				return true;
			}
			trackItem = currentPlaylist.getItem(itemId);
			if (trackItem == null || !trackItem.isRemote() || trackItem.stream.isLive()) {
				return true;
			}
			if (audioCacheService != null) {
				audioCacheService.download(trackItem.uri);
			} else {
				Intent intent = new Intent(
					"com.ixlerel.dev499794.app950031.AudioCache.action.DOWNLOAD",
					null,
					getApplicationContext(),
					AudioCacheService.class);
				intent.putExtra(
					"com.ixlerel.dev499794.app950031.extra.FROM_URI",
					trackItem.uri);
				intent.putExtra(
					"com.ixlerel.dev499794.app950031.extra.AUTOPLAY",
					false);
				startService(intent);
			}
			return true;
		// Cancelling needs the bound cache service; without it nothing happens.
		case MI_GROUP_CANCEL_DOWNLOAD:
			if (currentPlaylist != null && audioCacheService != null) {
				trackItem = currentPlaylist.getItem(itemId);
				if (trackItem != null) {
					audioCacheService.cancelDownload(trackItem.uri);
				}
			}
			return true;
		case MI_GROUP_DELETE_CACHED_FILE:
			if (currentPlaylist == null) {
				return true;
			}
			trackItem = currentPlaylist.getItem(itemId);
			if (trackItem == null) {
				return true;
			}
			if (audioCacheService != null) {
				audioCacheService.deleteItem(trackItem.uri);
			} else {
				Intent intent = new Intent(
					"com.ixlerel.dev499794.app950031.AudioCache.action.DELETE",
					null,
					getApplicationContext(),
					AudioCacheService.class);
				intent.putExtra(
					"com.ixlerel.dev499794.app950031.extra.FROM_URI",
					trackItem.uri);
				startService(intent);
			}
			return true;
		// Stores the item and shows the progress dialog; onPrepareDialog starts the actual fetch.
		case MI_GROUP_INFO:
			if (currentPlaylist == null) {
				return true;
			}

			trackItem = currentPlaylist.getItem(itemId);
			if (trackItem == null) {
				return true;
			}

			gettingTrackInfo = trackItem;
			showDialog(DIALOG_GETTING_TRACK_INFO);
			return true;
		default:
			break;
		}

		return super.onContextItemSelected(item);
	}

	/**
	 * Sets up controls and the list, restores saved state, then builds or requests the playlist.
	 * When the manager is idle an expandable playlist is loaded asynchronously and arrives by
	 * broadcast; otherwise it is built from the resource arrays at once. When the manager is busy
	 * its broadcast will deliver the playlist.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setActivityTitle(R.string.Audioplayer_1602299990_d5ec3bfa26_activity_title);

		ViewStub viewStub = (ViewStub)findViewById(R.id.music_controls);
		if (viewStub != null) {
			viewStub.setLayoutResource(R.layout.music_controls);
			// A -1 (View.NO_ID) inflated id keeps the id from the controls layout.
			viewStub.setInflatedId(-1);
			View inflated = viewStub.inflate();
			if (inflated == null) {
				viewStub.setVisibility(View.GONE);
			}
		}

		if (playButton == null) {
			playButton = (ImageButton)findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton)findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton)findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		recyclerView = (RecyclerView)findViewById(R.id.recycler);
		recyclerView.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Local flag that is also true when an info fetch was in progress, so a restored dialog
		// gets a fresh playlist load.
		boolean showingTrackInfo = false;

		if (savedInstanceState != null) {
			this.showingTrackInfo = savedInstanceState.getBoolean(STATE_SHOWING_TRACK_INFO);
			showingTrackInfo = this.showingTrackInfo;
			lastBadHtml = savedInstanceState.getString(STATE_LAST_BAD7_HTML);
			gettingTrackInfo = savedInstanceState.getParcelable(STATE_GETTING_TRACK_INFO);
			if (gettingTrackInfo != null) {
				showingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(STATE_TITLE_TEXT);
			trackInfoAlbum = savedInstanceState.getString(STATE_ALBUM_TEXT);
			trackInfoArtist = savedInstanceState.getString(STATE_ARTIST_TEXT);
			trackInfoYear = savedInstanceState.getString(STATE_YEAR_TEXT);
			trackInfoShoutcast = savedInstanceState.getString(STATE_SHOUTCAST_TEXT);
			trackInfoDescription = savedInstanceState.getString(STATE_DESCRIPTION_TEXT);
			trackInfoScrollY = savedInstanceState.getInt(STATE_TRACKINFO_SCROLL_Y, 0);
			statusText = savedInstanceState.getString(STATE_STATUS_TEXT);
			if (statusText != null) {
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState
									 .getBoolean(STATE_START_PROGRESS_WHEN_READY);
			needRefreshAction = savedInstanceState
								.getBoolean(STATE_NEED_REFRESH_ACTION);
			playlistExpandable = savedInstanceState
								 .getBoolean(STATE_PLAYLIST_IS_EXPANDABLE);
		}

		Intent callingIntent = getIntent();
		if (callingIntent != null) {
			// Track to auto-play once the service and playlist are ready; consumed in
			// onServiceConnected or setupAdapter.
			autoPlayTrack = callingIntent.getIntExtra(EXTRA_AUTO_PLAY_TRACK, -1);

			callingIntent.getBooleanExtra(EXTRA_FROM_NOTIFICATION, false);
		}

		pendingAutoPlay = false;

		// Busy means a load or expansion started earlier is still running, so no second request is
		// sent.
		if (!Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.isExpandable(this,
				R.array.Audioplayer_1602299990_d5ec3bfa26_track_types,
				R.array.Audioplayer_1602299990_d5ec3bfa26_track_files);

			if (playlistExpandable) {
				needRefreshAction = true;

				// A playlist cached up to one day is reused unless the track info dialog is being restored.
				loadPlaylist(!this.showingTrackInfo && !showingTrackInfo ?
							 86400000L : 0L);
			} else {
				Builder builder = new Builder(this);
				builder.playlistId = PLAYLIST_ID;
				Builder tracksBuilder = builder.withResources(this,
				R.array.Audioplayer_1602299990_d5ec3bfa26_track_files,
				R.array.Audioplayer_1602299990_d5ec3bfa26_track_titles,
				R.array.Audioplayer_1602299990_d5ec3bfa26_track_descriptions,
				R.array.Audioplayer_1602299990_d5ec3bfa26_track_types);
				tracksBuilder.source = PlaylistSource.AUTOMATIC;
				tracksBuilder.shuffleMode = getShuffleMode();
				tracksBuilder.repeatMode = getRepeatMode();
				tracksBuilder.ownerName = getClass().getName();
				currentPlaylist = tracksBuilder.build();
				setupAdapter();
			}
		} else {
			if (savedInstanceState == null) {
				// A fresh start recomputes the flags; a recreated screen keeps the restored ones.
				needRefreshAction = playlistExpandable = Playlist.isExpandable(this,
				R.array.Audioplayer_1602299990_d5ec3bfa26_track_types,
				R.array.Audioplayer_1602299990_d5ec3bfa26_track_files);
			}

			if (Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}

		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		AdsHelper.loadContentAds(this, (LinearLayout)findViewById(R.id.contentAdLayout), AdConfig.DEFAULT);

		// Recorded at creation as the display's current rotation.
		Display defaultDisplay = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (defaultDisplay != null) {
			displayRotation = defaultDisplay.getRotation();
		}

		// -1 makes applyThemeColors derive the control colors from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * Builds the info dialog around a newly inflated view kept in trackInfoView, and an
	 * indeterminate progress dialog whose cancel stops the fetch and clears its state.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;

		switch (id) {
		case DIALOG_TRACK_INFO:
			trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			dialog = builder
					 .setTitle(R.string.audio_context_menu_track_info)
					 .setView(trackInfoView)
					 .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						 @Override
						 public final void onClick(DialogInterface dialog, int which) {
							 showingTrackInfo = false;
						 }
					 })
					 .setOnCancelListener(new DialogInterface.OnCancelListener() {
						 @Override
						 public final void onCancel(DialogInterface dialog) {
							 showingTrackInfo = false;
						 }
					 })
					 .create();
			break;
		case DIALOG_GETTING_TRACK_INFO:
			final ProgressDialog pd = new ProgressDialog(this);

			String message = getString(R.string.getting_track_info);
			pd.setMessage(message);
			pd.setIndeterminate(true);
			pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public final void onCancel(DialogInterface dialog) {
					if (trackInfoTask != null) {
						trackInfoTask.cancel(true);
						trackInfoTask = null;
						gettingTrackInfo = null;
						removeDialog(DIALOG_GETTING_TRACK_INFO);
					}
				}
			});

			dialog = pd;
			break;
		default:
			dialog = super.onCreateDialog(id);
			break;
		}

		return dialog;
	}

	/**
	 * Keeps or removes the share and refresh items. A refresh animation asked for before the menu
	 * existed is started now that refreshItem is set.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		MenuItem shareItem = null;
		if (shareMenuEnabled) {
			shareItem = menu.findItem(R.id.share);
			if (shareItem != null) {
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null) {
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else {
			menu.removeItem(R.id.share);
		}

		if (needRefreshAction) {
			refreshItem = menu.findItem(R.id.refresh);

			if (startProgressWhenReady) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}

		return super.createBaseOptionsMenu(inflater, menu);
	}

	/**
	 * Cancels any info fetch and drops the service reference before the base class tears down.
	 */
	@Override
	public void onDestroy() {
		if (trackInfoTask != null) {
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		gettingTrackInfo = null;
		audioService = null;
		super.onDestroy();
	}

	/**
	 * Share prefers the service's title plus now-playing uri, then the playlist's current item,
	 * then the screen title. Refresh saves the scroll position and expands anew. The shuffle
	 * choices do not mark the event handled, so the base class also sees them; repeat choices need
	 * a playlist.
	 */
	@Override
	@SuppressWarnings("deprecation")
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled = false;
		int itemId = item.getItemId();

		switch (itemId) {
		case R.id.share:
			String listeningText = "";
			if (audioService != null && audioService.hasTrack()) {
				String statusText = audioService.getTitle();
				if (statusText != null && statusText.length() > 0 &&
						!statusText.equals(getString(R.string.no_track))) {
					listeningText = getString(R.string.listening_to, statusText);
				}

				AudioItem audioItem = audioService.getCurrentItem();
				if (audioItem != null && audioItem.hasNowPlayingText()) {
					if (listeningText.length() > 0) {
						listeningText += " ";
					}
					listeningText += audioItem.uri;
				}
			} else if (currentPlaylist != null) {
				int index = currentPlaylist.getCurrentIndex();
				if (index != -1) {
					AudioItem currentItem =
						currentPlaylist.getCurrentItem();
					listeningText = buildListeningText(currentItem);
				}
			}

			if (listeningText.length() == 0) {
				listeningText = getString(R.string.listening_to,
										  TitleProvider.getTitle(this, activityIndex));
			}

			Intent shareIntent = new Intent(Intent.ACTION_SEND);
			shareIntent.setType("text/plain");
			shareIntent.putExtra(Intent.EXTRA_TEXT, listeningText);
			startActivity(shareIntent);
			handled = true;
			break;
		case R.id.goto_current_track:
			Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			handled = true;
			break;
		case R.id.refresh:
			saveListPosition();
			expandPlaylist();

			getEventName();
			getString(R.string.Audioplayer_1602299990_d5ec3bfa26_activity_title);
			handled = true;
			break;
		case R.id.stop:
			if (audioService != null) {
				Intent intent = new Intent(
					audioService.getStopAction(),
					null,
					this,
					audioService.getClass());
				startService(intent);
			}

			handled = true;
			break;
		case R.id.shuffle_mode_off:
			setShuffleMode(ShuffleMode.SEQUENTIAL, null);
			break;
		case R.id.shuffle_mode_on:
			setShuffleMode(ShuffleMode.SHUFFLE, null);
			break;
		case R.id.repeat_mode_off:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.OFF, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_single:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ONE_TRACK, null);
				handled = true;
			}
			break;
		case R.id.repeat_mode_all:
			if (currentPlaylist != null) {
				setRepeatMode(RepeatMode.ALL_TRACKS, null);
				handled = true;
			}
			break;
		default:
			break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves list position and playback index whenever the screen leaves the foreground.
	 */
	@Override
	public void onPause() {
		super.onPause();
		saveListPosition();
		retainingInstance = false;
	}

	/**
	 * For the info dialog, each section is shown only when its text is non-empty; a description
	 * also restores the scroll offset. For the progress dialog it starts the fetch that fits the
	 * item: stream info for live streams, tag metadata for assets and other files.
	 */
	@Override
	@SuppressWarnings("deprecation")
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		if (id == DIALOG_TRACK_INFO) {
			if (showingTrackInfo) {
				if (trackInfoView != null) {
					TextView titleTextView =
						(TextView)trackInfoView.findViewById(R.id.title_text);
					if (titleTextView != null) {
						String titleText = trackInfoTitle != null &&
										   trackInfoTitle.length() > 0 ? trackInfoTitle :
										   getString(R.string.track_has_no_title);
						titleTextView.setText(titleText);
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistTextView =
						(TextView)trackInfoView.findViewById(R.id.artist_text);

					if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistTextView != null) {
							artistTextView.setText(trackInfoArtist);
							artistTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistTextView != null) {
							artistTextView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumTextView =
						(TextView)trackInfoView.findViewById(R.id.album_text);

					if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumTextView != null) {
							albumTextView.setText(trackInfoAlbum);
							albumTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumTextView != null) {
							albumTextView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearTextView =
						(TextView)trackInfoView.findViewById(R.id.year_text);

					if (trackInfoYear != null && trackInfoYear.length() > 0) {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearTextView != null) {
							yearTextView.setText(trackInfoYear);
							yearTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearTextView != null) {
							yearTextView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastTextView =
						(TextView)trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setText(trackInfoShoutcast);
							shoutcastTextView.setVisibility(View.VISIBLE);
						}
					} else {
						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastTextView != null) {
							shoutcastTextView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionTextView =
						(TextView)trackInfoView.findViewById(R.id.description_text);

					if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setText(trackInfoDescription);
							descriptionTextView.setVisibility(View.VISIBLE);

							final ScrollView scrollView =
								(ScrollView)trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so the scroll runs after the dialog's layout has measured
								// the text.
								scrollView.post(new Runnable() {
									@Override
									public final void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}

							return;
						}
					} else {
						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionTextView != null) {
							descriptionTextView.setVisibility(View.GONE);
						}
					}
				}

				return;
			}
		} else if (id == DIALOG_GETTING_TRACK_INFO) {
			AudioItem item = gettingTrackInfo;
			// With no item the error handling is posted so the dialog is not removed while it is
			// being prepared.
			if (item == null) {
				if (handler != null) {
					handler.post(new Runnable() {
						@Override
						public final void run() {
							lastBadHtml = null;
							gettingTrackInfo = null;
							trackInfoTask = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO);

							String message = getString(R.string.problem_loading_data);
							Toast toast = Toast.makeText(Audioplayer_1602299990_d5ec3bfa26.this,
														 message,
														 Toast.LENGTH_LONG);
							toast.show();
						}
					});
				}

				return;
			}

			// A live stream whose uri equals lastBadHtml gets empty info at once instead of a new
			// request.
			if (item.stream.isLive()) {
				if (isDifferentFromLastBad(item.uri)) {
					gettingTrackInfo = item;

					ShoutcastInfoTask task = new ShoutcastInfoTask(new ShoutcastInfoTask.Listener() {
						@Override
						public final void onShoutcastInfoLoaded(ShoutcastInfo result) {
							showTrackInfo(item, result);
						}
					});

					trackInfoTask = task;
					task.execute(item.uri);
				} else {
					showTrackInfo(item, ShoutcastInfo.empty());
				}
			} else {
				gettingTrackInfo = item;

				final AudioItem model = item;

				MetadataTask.Listener infoCallbacks = new MetadataTask.Listener() {
					@Override
					public final void onMetadataLoaded(TrackMetadata result) {
						showTrackInfo(withTagTitle(model, result), null);
					}
				};

				String filename = null;

				if (item.isAsset()) {
					AssetMetadataTask task = new AssetMetadataTask(infoCallbacks);
					trackInfoTask = task;

					try {
						filename = item.uri;
						// A dialog restored before an expandable playlist has loaded again looks in
						// the folder that this screen's playlists are built with.
						String folder = currentPlaylist != null ? currentPlaylist.folder : getClass().getSimpleName();
						// An empty folder leaves the asset name unprefixed.
						if (folder != null && !"".equals(folder)) {
							filename = folder + "/" + filename;
						}
						// openFd throws for missing files and for assets stored compressed, both
						// handled by the catch below.
						AssetFileDescriptor afd = getAssets().openFd(filename);
						task.execute(afd);
					} catch (IOException ex) {
						ex.printStackTrace();

						trackInfoTask = null;
						gettingTrackInfo = null;

						if (handler != null) {
							handler.post(new Runnable() {
								@Override
								public final void run() {
									lastBadHtml = null;
									gettingTrackInfo = null;
									trackInfoTask = null;
									removeDialog(DIALOG_GETTING_TRACK_INFO);

									String message = getString(R.string.problem_loading_data);
									Toast toast = Toast.makeText(Audioplayer_1602299990_d5ec3bfa26.this,
																 message,
																 Toast.LENGTH_LONG);
									toast.show();
								}
							});
						}
					}
				} else {
					// Non-asset tracks are read straight from their uri by MetadataTask.
					MetadataTask task = new MetadataTask(infoCallbacks);
					trackInfoTask = task;

					filename = item.uri;
					task.execute(filename);
				}
			}
		}
	}

	/**
	 * Checks the submenu entries that match the current shuffle and repeat modes each time the
	 * menu opens.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		MenuItem item = menu.findItem(R.id.shuffle_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int index = getShuffleMode() == ShuffleMode.SEQUENTIAL ?
							0 : 1;
				index = index == 0 ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
				item = subMenu.findItem(index);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		item = menu.findItem(R.id.repeat_mode);
		if (item != null) {
			SubMenu subMenu = item.getSubMenu();
			if (subMenu != null) {
				int index = R.id.repeat_mode_off;
				RepeatMode repeatMode = getRepeatMode();

				switch (repeatMode) {
				case OFF:
					index = R.id.repeat_mode_off;
					break;
				case ONE_TRACK:
					index = R.id.repeat_mode_single;
					break;
				case ALL_TRACKS:
					index = R.id.repeat_mode_all;
					break;
				default:
					break;
				}

				item = subMenu.findItem(index);

				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * Applies the pending sound for the matching type when the first result is granted. The
	 * pending pair is cleared after any result, including codes passed to the base class.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		switch (requestCode) {
		case REQUEST_STORAGE_PERMISSION_RINGTONE:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackPosition, RingtoneManager.TYPE_RINGTONE);
			}
			break;
		case REQUEST_STORAGE_PERMISSION_NOTIFICATION:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackPosition, RingtoneManager.TYPE_NOTIFICATION);
			}
			break;
		case REQUEST_STORAGE_PERMISSION_ALARM:
			if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
				setTrackSound(pendingTrackPosition, RingtoneManager.TYPE_ALARM);
			}
			break;
		default:
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			break;
		}

		pendingRequestCode = -1;
		pendingTrackPosition = -1;
	}

	/**
	 * Returning to an expandable playlist re-expands it if the last status was EXPANDED, or
	 * reloads the saved file if SAVED.
	 */
	@Override
	protected void onRestart() {
		super.onRestart();
		if (playlistExpandable) {
			AdsHelper.update();
			PlaylistStatus status = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylist(86400000L);
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	/**
	 * Marks that a configuration change is retaining the instance; onPause clears it.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Saves the dialog and refresh state; the info scroll offset is read live from the dialog
	 * view, since trackInfoScrollY is only updated here.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		if (gettingTrackInfo != null) {
			outState.putParcelable(STATE_GETTING_TRACK_INFO, gettingTrackInfo);
		}

		outState.putString(STATE_LAST_BAD7_HTML, lastBadHtml);

		outState.putBoolean(STATE_SHOWING_TRACK_INFO, showingTrackInfo);

		if (showingTrackInfo) {
			if (trackInfoView != null) {
				View scrollView = trackInfoView.findViewById(R.id.scrollview);
				if (scrollView != null) {
					trackInfoScrollY = scrollView.getScrollY();
					outState.putInt(STATE_TRACKINFO_SCROLL_Y, trackInfoScrollY);
				}
			}
		}

		outState.putString(STATE_TITLE_TEXT, trackInfoTitle);
		outState.putString(STATE_ALBUM_TEXT, trackInfoAlbum);
		outState.putString(STATE_ARTIST_TEXT, trackInfoArtist);
		outState.putString(STATE_YEAR_TEXT, trackInfoYear);
		outState.putString(STATE_SHOUTCAST_TEXT, trackInfoShoutcast);
		outState.putString(STATE_DESCRIPTION_TEXT, trackInfoDescription);
		outState.putBoolean(STATE_START_PROGRESS_WHEN_READY,
							startProgressWhenReady);
		outState.putBoolean(STATE_NEED_REFRESH_ACTION,
							needRefreshAction);
		outState.putBoolean(STATE_PLAYLIST_IS_EXPANDABLE,
							playlistExpandable);
		outState.putString(STATE_STATUS_TEXT, statusText);
	}

	/**
	 * Binds the service with a START intent unless already bound or requested, registers the three
	 * local receivers once each, then refreshes the controls.
	 */
	@Override
	public void onStart() {
		super.onStart();

		podcastMode = PodcastPreferences.getPodcastMode(this);

		if (!serviceBound && !bindRequested) {
			bindRequested = true;
			Intent intent = new Intent(
				"com.ixlerel.dev499794.app950031.audio.action.START",
				null,
				this,
				AudioService.class);

			intent.putExtra(
				"com.ixlerel.dev499794.app950031.extra.PLAYER_TYPE",
				0);

			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev499794.app950031.broadcast.STATE_CHANGED");
			filter.addAction("com.ixlerel.dev499794.app950031.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.ixlerel.dev499794.app950031.broadcast.POSITION_CHANGED");
			filter.addAction("com.ixlerel.dev499794.app950031.broadcast.TRACK_CHANGED");
			filter.addAction("com.ixlerel.dev499794.app950031.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				localBroadcastManager.registerReceiver(
					audioServiceReceiver, filter);
			}
		}

		if (setRingtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.ixlerel.dev499794.app950031.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.ixlerel.dev499794.app950031.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			setRingtoneReceiver = new SetRingtoneReceiver();
			if (setRingtoneReceiver != null) {
				localBroadcastManager
				.registerReceiver(setRingtoneReceiver, filter);
			}
		}

		if (playlistManagerReceiver == null) {
			IntentFilter filter =
				new IntentFilter("com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction(
				"com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(
				"com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction(
				"com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction(
				"com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistManagerReceiver = new PlaylistManagerReceiver();
			if (playlistManagerReceiver != null) {
				localBroadcastManager
				.registerReceiver(playlistManagerReceiver, filter);
			}
		}

		refreshPlaybackUi();
	}

	/**
	 * Saves an expandable playlist unless the manager is already saving or expanding, cancels the
	 * cache sync, unbinds and unregisters. The cached seek bar and title views are dropped so
	 * onStart looks them up again.
	 */
	@Override
	public void onStop() {
		super.onStop();

		if (playlistExpandable &&
				!Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		if (cacheSyncTask != null) {
			cacheSyncTask.cancel(true);
			cacheSyncTask = null;
		}

		if (serviceBound || bindRequested) {
			unbindService(serviceConnection);
			serviceBound = false;
			bindRequested = false;
		}

		if (audioServiceReceiver != null) {
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (setRingtoneReceiver != null) {
			localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
			setRingtoneReceiver = null;
		}

		if (playlistManagerReceiver != null) {
			localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
			playlistManagerReceiver = null;
		}

		trackTitleView = null;
		seekBar = null;

		stopRefreshAnimation();
	}

	@Override
	protected void onUserLeaveHint() {
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Handles the PlaylistManager's broadcasts: adopt a loaded or expanded playlist, expand when
	 * loading failed, and stop the animation on expansion errors.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			boolean switchList = false;
			Playlist playlist;

			if ("com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				switchList = true;

				// Decided before currentPlaylist is replaced: switchList stays true only with a
				// bound service whose playlist is absent or matches the old one, so a service
				// playing another screen's list is left alone.
				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(currentPlaylist)) {
					switchList = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				playlist = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					// Stored modes override those in the loaded file.
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = playlistMode;

					mergePlaylistIntoService(currentPlaylist);

					setupAdapter();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					// Saved again so the file keeps the applied modes.
					savePlaylist();

					if (switchList) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}

					refreshPlaybackUi();

					if (audioService != null) {
						if (isPlaylistActive()) {
							PlaybackState playbackState = audioService.getPlaybackState();

							if (playbackState == PlaybackState.Paused) {
								if (blinkHelper != null) {
									blinkHelper.start();
								}
							}
						}
					}
				}
			} else if ("com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No usable saved playlist, so it is rebuilt from the resource arrays.
				expandPlaylist();
			} else if ("com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				switchList = true;

				if (audioService == null || audioService.getPlaylist() != null &&
						!audioService.getPlaylist().matches(currentPlaylist)) {
					switchList = false;
				}

				RepeatMode repeatMode = getRepeatMode();
				ShuffleMode playlistMode = getShuffleMode();
				playlist = Audioplayer_1602299990_d5ec3bfa26_PlaylistManager.getCurrentPlaylist();
				if (playlist != null) {
					currentPlaylist = playlist;
					currentPlaylist.repeatMode = repeatMode;
					currentPlaylist.shuffleMode = playlistMode;

					mergePlaylistIntoService(currentPlaylist);

					setupAdapter();

					updateShuffleIcon(getShuffleMode());

					updateRepeatIcon(getRepeatMode());

					if (switchList) {
						audioService.setPlaylist(currentPlaylist);
						audioService.playerType = 0;
					}
				}

				stopRefreshAnimation();
			} else if ("com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.ixlerel.dev499794.app950031.Audioplayer_1602299990_d5ec3bfa26.PlaylistManager.broadcast.ERROR".equals(action)) {
				String statusString =
					intent.getStringExtra(
						"com.ixlerel.dev499794.app950031.PlaylistManager.extra.STATUS");

				if (statusString != null) {
					// valueOf throws for status names PlaylistStatus does not define.
					PlaylistStatus status = PlaylistStatus.valueOf(statusString);

					switch (status) {
					case ERROR_EXPANDING:
						stopRefreshAnimation();
						break;
					default:
						break;
					}
				}
			}
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if ("com.ixlerel.dev499794.app950031.SetRingtoneService.RINGTONE_SET".equals(action)) {
			} else if ("com.ixlerel.dev499794.app950031.SetRingtoneService.ERROR".equals(action)) {
			}
		}
	}

	/**
	 * Mirrors service broadcasts in the controls. Every broadcast is ignored unless this screen's
	 * playlist is active.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlaylistActive()) {
				return;
			}

			if ("com.ixlerel.dev499794.app950031.broadcast.STATE_CHANGED".equals(action)) {
				String stateString =
					intent.getStringExtra(
						"com.ixlerel.dev499794.app950031.extra.STATE");

				intent.getIntExtra(
					"com.ixlerel.dev499794.app950031.extra.PLAYER_TYPE", 0);

				// valueOf throws if the state extra is missing or unknown.
				PlaybackState state = PlaybackState.valueOf(stateString);

				switch (state) {
				case Playing:
					refreshPlaybackUi();
					updatePlayButtons(true);
					resetBlink();
					break;
				case Stopped:
					// Stop resets the progress and blanks a real track title, while the no_track
					// placeholder is kept.
					resetProgress();
					updatePlayButtons(false);
					resetBlink();
					if (statusText != null &&
							!statusText.equals(getString(R.string.no_track))) {
						setTrackTitle("");
					}
					break;
				case Paused:
					updatePlayButtons(false);
					if (blinkHelper != null) {
						blinkHelper.start();
					}
					break;
				// Preparing shows the pause button early so a second play tap is not offered while
				// the track loads.
				case Preparing:
					if (audioService != null) {
						setTrackTitle(audioService.getTitle());
					}
					updatePlayButtons(true);
					resetBlink();
					if (seekBar != null) {
						seekBar.setProgress(0);
					}
					setCurrentTime("0:00");
					break;
				default:
					break;
				}

				// State changes redraw all rows so the playing marker moves.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

				return;
			} else if ("com.ixlerel.dev499794.app950031.broadcast.POSITION_CHANGED".equals(action)) {
				if (seekBar != null) {
					int currentPosition =
						intent.getIntExtra(
							"com.ixlerel.dev499794.app950031.extra.SEEK_POSITION", 0);
					seekBar.setProgress(currentPosition);
					setCurrentTime(TimeFormatter.format(currentPosition));
				}
			} else if ("com.ixlerel.dev499794.app950031.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String nowPlayingText =
					intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.NOW_PLAYING_TEXT");

				// Empty text shows the placeholder; text arriving after a stop, while a real title
				// is shown, blanks the title.
				if (nowPlayingText == null || nowPlayingText.length() == 0) {
					nowPlayingText = getString(R.string.no_track);
				} else if (audioService != null && audioService.getPlaybackState() == PlaybackState.Stopped &&
						   statusText != null && !statusText.equals(getString(R.string.no_track))) {
					nowPlayingText = "";
				}

				setTrackTitle(nowPlayingText);
			} else if ("com.ixlerel.dev499794.app950031.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.ixlerel.dev499794.app950031.broadcast.ERROR".equals(action)) {
				String errorText =
					intent.getStringExtra("com.ixlerel.dev499794.app950031.extra.ERROR_MESSAGE");

				if (errorText != null) {
					setTrackTitle(errorText);
				}
			}
		}
	}

	/**
	 * Reconciles the cache service's entries with files on disk and with playback, off the main
	 * thread, using the activity's fields. It returns true when any entry changed so onPostExecute
	 * redraws the list.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
		Audioplayer_1602299990_d5ec3bfa26 activity;

		@Override
		protected final Boolean doInBackground(Void[] params) {
			boolean result = false;

			if (activity.currentPlaylist != null && activity.audioCacheService != null) {
				// Offline, no cached file counts as existing, so downloaded entries are set back
				// to NONE and flagged entries lose their flag.
				boolean cachingEnabled = NetworkUtils.isConnected();
				boolean downloadQueued = NetworkUtils.isWifi();

				if (activity.audioService != null) {
					boolean isCurrentList = activity.currentPlaylist.matches(
												activity.audioService.getPlaylist());

					// AudioItem.empty() stands in when another list is playing, so no track here
					// counts as current.
					AudioItem currentItem = isCurrentList
											? activity.audioService.getCurrentItem()
											: AudioItem.empty();

					int totalTrackCount = activity.currentPlaylist.size();
					for (int i = 0; i < totalTrackCount; i++) {
						if (isCancelled()) {
							break;
						}

						boolean isCurrentTrack = false;
						boolean modified = false;
						AudioItem track = activity.currentPlaylist.getItem(i);
						if (track == null) {
							continue;
						}

						String trackFile = track.uri;
						isCurrentTrack = track.isSameTrack(currentItem);

						if (activity.audioCacheService.hasItem(trackFile)) {
							CacheItem cacheItem =
								activity.audioCacheService.getItem(trackFile);

							// A flagged entry loses its flag when its file is gone; an unflagged
							// DOWNLOADED entry is flagged if its file exists, otherwise set to
							// NONE.
							if (cacheItem.flagged) {
								boolean cachedExists = cachingEnabled &&
													   activity.isCachedFile(cacheItem.fileName);

								if (!cachedExists) {
									activity.audioCacheService.setItemFlag(trackFile, false);
									modified = true;
								}
							} else if (cacheItem.status == CacheStatus.DOWNLOADED) {
								boolean cachedExists = cachingEnabled &&
													   activity.isCachedFile(cacheItem.fileName);

								if (cachedExists) {
									activity.audioCacheService.setItemFlag(trackFile, true);
								} else {
									activity.audioCacheService.setItemStatus(trackFile, CacheStatus.NONE);
								}

								modified = true;
							}

							CacheStatus cacheStatus = cacheItem.status;
							// Queued downloads are started only on Wi-Fi and only for remote,
							// non-live tracks.
							if (downloadQueued && cacheStatus == CacheStatus.QUEUED) {
								if (track.isRemote()) {
									if (!track.stream.isLive()) {
										activity.audioCacheService.download(track.uri);
									}
								}
							} else if (cacheStatus == CacheStatus.PLAYING ||
									   cacheStatus == CacheStatus.STREAMING) {
								// Any other track still marked playing or streaming is set to
								// STOPPED.
								if (!isCurrentList || !isCurrentTrack) {
									activity.audioCacheService.setItemStatus(trackFile, CacheStatus.STOPPED);
									modified = true;
								}
							}
						}

						// The current track's entry is set from the service: STREAMING or PLAYING
						// while playing, PAUSED when paused.
						if (isCurrentList && isCurrentTrack) {
							AudioService audioService = activity.audioService;

							if (audioService.isPlaying()) {
								if (audioService.isStreaming()) {
									activity.audioCacheService
									.setItemStatus(trackFile, CacheStatus.STREAMING);
									modified = true;
								} else {
									activity.audioCacheService
									.setItemStatus(trackFile, CacheStatus.PLAYING);
									modified = true;
								}
							} else {
								if (audioService.isPaused()) {
									activity.audioCacheService
									.setItemStatus(trackFile, CacheStatus.PAUSED);
									modified = true;
								}
							}
						}

						if (modified) {
							result = true;
						}
					}
				} else {
					// Without a bound audio service only the file flags are reconciled; playback
					// statuses are left alone.
					int totalTrackCount = activity.currentPlaylist.size();
					for (int i = 0; i < totalTrackCount; i++) {
						if (isCancelled()) {
							break;
						}

						AudioItem track = activity.currentPlaylist.getItem(i);
						if (track == null) {
							continue;
						}

						String trackFile = track.uri;

						if (activity.audioCacheService.hasItem(trackFile)) {
							CacheItem cacheItem =
								activity.audioCacheService.getItem(trackFile);

							if (cacheItem.flagged) {
								boolean cachedExists = cachingEnabled &&
													   activity.isCachedFile(cacheItem.fileName);

								if (cachedExists) {
									continue;
								}

								activity.audioCacheService.setItemFlag(trackFile, false);
							} else {
								if (cacheItem.status != CacheStatus.DOWNLOADED) {
									continue;
								}

								boolean cachedExists = cachingEnabled &&
													   activity.isCachedFile(cacheItem.fileName);

								if (cachedExists) {
									activity.audioCacheService.setItemFlag(trackFile, true);
								} else {
									activity.audioCacheService.setItemStatus(trackFile, CacheStatus.NONE);
								}
							}

							result = true;
						}
					}
				}
			} else if (activity.currentPlaylist != null) {
				AudioCacheService service = activity.audioCacheService;
			}

			return result;
		}

		/**
		 * A cancelled task never touches the views.
		 */
		@Override
		protected final void onPostExecute(Boolean result) {
			if (isCancelled()) {
				return;
			}

			if (result) {
				if (activity.recyclerView != null) {
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null) {
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected final void onCancelled() {
		}
	}
}
