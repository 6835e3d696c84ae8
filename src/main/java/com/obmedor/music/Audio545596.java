/*
 * Drives an audio playlist screen: it builds or loads a Playlist, shows it in a RecyclerView
 * through a TrackAdapter, and passes play, pause, seek, skip, shuffle and repeat requests to a
 * bound AudioService, both by direct calls and by service intents. onCreate either builds the
 * playlist from string-array resources or asks Audio545596_PlaylistManager to load a saved file.
 * onStart binds AudioService and AudioCacheService and registers three local broadcast receivers,
 * and onStop saves, unbinds and unregisters them. Service broadcasts drive the seek bar, time
 * labels, play/pause buttons and title, while playlist-manager broadcasts replace the playlist
 * field and re-sync it with the service. The playlist, audioService and cacheService fields are
 * shared by most paths and may each be null, so nearly every method checks them before use; a
 * per-track context menu adds sound setting, sharing, cache actions and a track info dialog filled
 * by background info tasks.
 */
package com.obmedor.music;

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
import android.content.res.Resources;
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

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

public class Audio545596 extends AndromoActivity implements View.OnClickListener, TrackAdapter.TrackClickListener, TrackAdapter.TrackContextMenuListener {
	/**
	 * Static, so one checker serves all instances of this screen; isParentReachable passes it this
	 * activity and the key "material".
	 */
	private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();

	private static boolean defaultEnabled = true;

	/**
	 * Swatch colour taken from onToolbarSwatchReady and painted behind the music controls; it
	 * stays 0 until a swatch other than -1 arrives.
	 */
	private int toolbarColor;

	/**
	 * Index of this class in the activity_000_classes array, found once in onCreate by matching
	 * package-qualified names; it stays -1 when there is no match and is passed to LabelHelper to
	 * build the fallback share text.
	 */
	int activityIndex = -1;

	/**
	 * Sound type waiting on a permission answer: 1 ringtone, 2 notification, 3 alarm, or -1 when
	 * nothing is pending. It doubles as the permission request code, so onRequestPermissionsResult
	 * can map the answer back to the type.
	 */
	private int pendingType = -1;

	/**
	 * Playlist position that goes with pendingType; the two are set together and reset to -1
	 * together once the request is answered, refused or cancelled.
	 */
	private int pendingIndex = -1;

	/**
	 * Refreshed from PodcastPreferences at each onStart; STREAM until the first start.
	 */
	private StreamType streamType  = StreamType.STREAM;

	/**
	 * Texts for the track info dialog (id 2). showStreamInfo or an info callback fills them,
	 * onSaveInstanceState stores them and onCreate restores them, so a dialog that is recreated
	 * after rotation shows the same content.
	 */
	String trackTitle;
	String trackAlbum;
	String trackArtist;
	String trackYear;
	String trackDescription;
	String trackShoutcast;

	/**
	 * Created on first use by showToast and then reused, so quick repeated mode toggles replace
	 * the text of one toast instead of queueing several.
	 */
	private Toast toast = null;

	/**
	 * Colour used for the play, pause, previous and next buttons and the title and time texts;
	 * applyColors replaces this start value from the toolbar theme or swatch.
	 */
	private int accentColor = 0xDFFFFFFF;

	/**
	 * Colour for the shuffle and repeat icons in their off state. applyColors derives it from
	 * accentColor through the toolbar theme, and the icon updaters switch to accentColor when a
	 * mode is on.
	 */
	private int tintColor = 0xDFFFFFFF;

	/**
	 * serviceBinding is set as bindService is called and serviceBound once onServiceConnected
	 * runs. onStart binds only when both are false, and onStop unbinds when either is true, so a
	 * bind still in flight is released as well.
	 */
	private boolean serviceBound = false;
	private boolean serviceBinding = false;

	/**
	 * Set by cacheConnection on connect and cleared on disconnect or in onStop; onStart binds the
	 * cache service only while it is false.
	 */
	private boolean cacheBound;

	/**
	 * Found lazily by id; updatePlayButtons keeps exactly one of the two visible.
	 */
	private ImageButton playButton;
	private ImageButton pauseButton;

	private SeekBar seekBar;

	/**
	 * Cached by setCurrentTime and setTotalTime on first use so later writes skip the view lookup.
	 */
	private TextView timeCurrentView, timeTotalView;

	/**
	 * Cached by setTrackTitle. onStop and playTrack set it to null so the next write looks the
	 * view up again, and updateControls reads null as a sign that the title has not been set yet.
	 */
	private TextView trackTitleView;

	/**
	 * Last text handed to setTrackTitle. It is saved across recreation and compared with the
	 * no_track string to decide whether a real title may replace or clear what is shown.
	 */
	private String statusText;

	/**
	 * Switches for the per-track context menu entries and for the share item in the options menu;
	 * all start true.
	 */
	private boolean ringtoneEnabled = true;

	private boolean notificationEnabled = true;

	private boolean alarmEnabled = true;

	private boolean shareEnabled = true;

	private boolean shareMenuEnabled = true;

	/**
	 * Flipped by each run of the blink runnable; when it is true the next run makes the
	 * elapsed-time label visible again.
	 */
	private boolean progressBlinkOn = false;

	/**
	 * Taken from the binder in onServiceConnected and cleared only in onDestroy, so after onStop
	 * it can still point to the service while serviceBound is false; callers check it for null
	 * before use.
	 */
	private AudioService audioService;

	/**
	 * Each receiver is created and registered with broadcastManager in onStart and unregistered
	 * and set to null in onStop; a null field means the receiver is not registered.
	 */
	private PlaylistManagerReceiver playlistReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private SetRingtoneReceiver ringtoneReceiver;
	private LocalBroadcastManager broadcastManager;

	/**
	 * Created on the thread that builds the activity, so runnables posted to it from info
	 * callbacks run on the UI thread and may touch dialogs and views.
	 */
	private final Handler handler = new Handler();

	/**
	 * Scroll offset of the track info dialog's scroll view; it is saved in onSaveInstanceState and
	 * reapplied by onPrepareDialog when the description is shown.
	 */
	int trackInfoScrollY;

	/**
	 * The info task that is running, if any; it is cancelled when the progress dialog is cancelled
	 * or in onDestroy, and showStreamInfo clears it when a result arrives.
	 */
	InfoTask infoTask;

	/**
	 * A URL that isDifferentTrack compares against: for a live item whose URL equals it, dialog 3
	 * skips the network lookup and shows empty stream info. Declared volatile, so a write made on
	 * one thread is visible on another.
	 */
	volatile String lastBadHtml;

	/**
	 * The list this screen shows. It is replaced when the playlist manager broadcasts a loaded or
	 * expanded list, and isSameAs against the service's playlist decides whether the controls
	 * describe this screen's playback.
	 */
	private Playlist playlist;

	/**
	 * Started each time the cache service connects and cancelled and cleared in onStop.
	 */
	private CacheSyncTask cacheTask;

	/**
	 * Receives the ringtone service's success and error broadcasts; both actions leave the screen
	 * unchanged.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obmedor.music.SetRingtoneService.RINGTONE_SET".equals(action)) {
				// Nothing to do

			} else if ("com.obmedor.music.SetRingtoneService.ERROR".equals(action)) {
				// Nothing to do
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	/**
	 * Rotation of the default display read in onCreate; it stays -1 when no display is returned.
	 */
	private int displayRotation = -1;

	/**
	 * Track index from the AutoPlayTrack intent extra, or -1. It is reset to -1 after the first
	 * attempt to honour it in onServiceConnected or updateAdapter.
	 */
	private int autoPlayTrack = -1;

	/**
	 * True when Playlist.hasSaved reports a saved list; it gates saving in onStop, reloading in
	 * onRestart and the choice between loading and building in onCreate.
	 */
	private boolean playlistExpandable;

	/**
	 * Request to start at track 0 once the service and the playlist are both present; onCreate
	 * sets it to false, and the code that honours it clears it.
	 */
	private boolean autoPlayPending;

	/**
	 * True from onRetainCustomNonConfigurationInstance until the next onPause.
	 */
	private boolean retainingConfig;

	protected RecyclerView recyclerView;

	private AudioCacheService cacheService;

	protected LinearLayoutManager layoutManager;

	/**
	 * Non-null only while the options menu contains the refresh item; showRefresh and hideRefresh
	 * expand and collapse its action view as a progress indicator.
	 */
	private MenuItem refreshMenuItem;

	/**
	 * Records a showRefresh call made before the menu existed, so onCreateOptionsMenu can replay
	 * it; it is saved across recreation.
	 */
	private boolean startProgressWhenReady;

	/**
	 * Decides in onCreateOptionsMenu whether the refresh item stays in the menu; set when a saved,
	 * expandable playlist is used.
	 */
	private boolean needRefreshAction;

	/**
	 * True while dialog 2 should show track info; the dialog's OK button and cancel clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;

	/**
	 * Item whose info is being fetched. When it is non-null, preparing dialog 3 starts a fetch for
	 * it; it is saved as a parcelable so a recreated activity resumes the fetch.
	 */
	AudioItem trackItem;

	/**
	 * Cleared when the cache service disconnects.
	 */
	private CacheStatusNotifier cacheHandle;

	/**
	 * Applies the playlist manager's results: a loaded or expanded list replaces the playlist
	 * field, takes the stored shuffle and repeat modes and is handed to the service; a missing
	 * file starts an expansion from resources, and an expansion error only stops the refresh
	 * indicator.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				Playlist.RepeatMode repeatMode;
				Playlist.PlayOrder shuffleMode;

				// Computed before the field is replaced, so it compares the service with the old
				// list. It is true when a service exists and either has no playlist or holds one
				// that isSameAs ours; for example, a service holding a different list gives false
				// and keeps playing its own list.
				boolean playlistMatches = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				// The modes come from the stored preferences, so the user's last choice overrides
				// whatever modes the loaded file carried.
				repeatMode = getRepeatMode();

				shuffleMode = getShuffleMode();

				// The manager leaves its result in a static slot; when that slot is null, nothing
				// changes here.
				Playlist loaded = Audio545596_PlaylistManager.getCurrentPlaylist();
				if (loaded != null) {
					playlist = loaded;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					// Carries the service's current track over to the new list and hands the list
					// to the service when the two lists match.
					syncServicePlaylist(playlist);

					updateAdapter();
					updateModeIcons();
					// Writes the list back through the manager with the stored modes applied.
					savePlaylist();

					// Hands the list over again only when the service had no list or the same one,
					// resetting its start index to 0.
					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}

					updateControls();

					// When the service is paused on this list, the elapsed time blinks to show the
					// pause.
					if (audioService != null &&
							isPlayingThisPlaylist() &&
							audioService.getState() == AudioService.PlayerState.Paused) {
						startProgressBlink();
					}
				}

			} else if ("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// No saved file could be used, so the list is rebuilt from the track resources;
				// the result comes back as PLAYLIST_EXPANDED.
				expandPlaylist();

			} else if ("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {

				boolean playlistMatches = !(audioService == null
						|| audioService.getPlaylist() != null && !audioService.getPlaylist().isSameAs(playlist));

				Playlist.RepeatMode repeatMode = getRepeatMode();

				Playlist.PlayOrder shuffleMode = getShuffleMode();

				Playlist expandedList = Audio545596_PlaylistManager.getCurrentPlaylist();
				if (expandedList != null) {
					playlist = expandedList;
					playlist.repeatMode = repeatMode;
					playlist.playOrder = shuffleMode;

					syncServicePlaylist(playlist);

					updateAdapter();
					updateModeIcons();

					if (playlistMatches) {
						audioService.setPlaylist(playlist);
						audioService.startIndex = 0;
					}
				}

				// The refresh indicator stops whether or not the manager returned a list.
				hideRefresh();

			} else if ("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {

			} else if ("com.obmedor.music.Audio545596.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra must name a PlaylistStatus constant, because valueOf throws for
				// any other name.
				String status = intent.getStringExtra("com.obmedor.music.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus playlistStatus = PlaylistStatus.valueOf(status);

					// Of the error kinds, only ERROR_EXPANDING changes the screen, by stopping the
					// refresh indicator.
					switch (playlistStatus) {
						case ERROR_LOADING:
							break;

						case ERROR_SAVING:
							break;

						case ERROR_EXPANDING:
							hideRefresh();
							break;

						default:
							break;
					}
				}
			}
		}
	}

	/**
	 * Mirrors AudioService broadcasts into the controls. Broadcasts that arrive while the service
	 * plays a different playlist, or while either side is missing, are dropped at the top.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();

			if (!isPlayingThisPlaylist()) {
				return;
			}

			if ("com.obmedor.music.broadcast.STATE_CHANGED".equals(action)) {
				String stateName = intent.getStringExtra("com.obmedor.music.extra.STATE");
				intent.getIntExtra("com.obmedor.music.extra.PLAYER_TYPE", 0);

				// The state extra must name a PlayerState constant; valueOf throws otherwise,
				// including when the extra is missing.
				AudioService.PlayerState state = AudioService.PlayerState.valueOf(stateName);
				switch (state) {
					case Stopped:
						// Stopped: onStop sets seekBar to null, so it is looked up again before it
						// is reset to 0.
						if (seekBar == null) {
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						updatePlayButtons(false);
						stopProgressBlink();
						// A real title is cleared on stop, but the no_track placeholder stays on
						// screen.
						if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
							setTrackTitle("");
						}
						break;

					// Preparing: the incoming title and the Pause button appear before playback
					// starts, and the bar restarts at 0.
					case Preparing:
						if (audioService != null) {
							setTrackTitle(audioService.getTrackTitle());
						}
						updatePlayButtons(true);
						stopProgressBlink();
						if (seekBar != null) {
							seekBar.setProgress(0);
						}
						setCurrentTime("0:00");
						break;

					// Playing: updateControls reads the duration and position again and restarts
					// the progress updater.
					case Playing:
						updateControls();
						updatePlayButtons(true);

						stopProgressBlink();

						break;

					// Paused: the Play button returns and the elapsed time starts blinking until a
					// later state stops it.
					case Paused:
						updatePlayButtons(false);

						startProgressBlink();

						break;

					default:
						break;
				}

				// All rows are rebound after any state change, so each row redraws from the new
				// player state.
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else if ("com.obmedor.music.broadcast.POSITION_CHANGED".equals(action)) {
				// Only applied while the seek bar is known; after onStop the field is null and
				// position broadcasts are skipped.
				if (seekBar != null) {
					int position = intent.getIntExtra("com.obmedor.music.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}

			} else if ("com.obmedor.music.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				// An empty text becomes the no_track placeholder. A non-empty text that arrives
				// while the service is stopped is blanked, unless the placeholder is showing.
				String text = intent.getStringExtra("com.obmedor.music.extra.NOW_PLAYING_TEXT");
				if (text == null || text.length() == 0) {
					text = getString(R.string.no_track);
				} else if (audioService != null &&
						audioService.getState() == AudioService.PlayerState.Stopped &&
						statusText != null &&
						!statusText.equals(getString(R.string.no_track))) {
					text = "";
				}
				setTrackTitle(text);

			} else if ("com.obmedor.music.broadcast.TRACK_CHANGED".equals(action)) {

			} else if ("com.obmedor.music.broadcast.ERROR".equals(action)) {
				// An error message replaces the title; a broadcast without one leaves the title as
				// it is.
				String error = intent.getStringExtra("com.obmedor.music.extra.ERROR_MESSAGE");
				if (error != null) {
					setTrackTitle(error);
				}
			}
		}
	}

	/**
	 * On connect it points the cache service at the shared map file, saving any other map first,
	 * then asks AudioCacheLoader to merge this screen's own cache file, and finally starts a
	 * CacheSyncTask to reconcile cache entries with the playlist.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			cacheService = (AudioCacheService) binder.serviceRef.get();
			cacheBound = true;

			AudioCacheService cs = cacheService;
			if ("audio_cache.dat".length() > 0) {
				// Three cases: with no map loaded, the shared file is selected; with a map that
				// has no file name, the selection switches directly; with a map for another named
				// file, that map is registered and saved under its own name before switching, so
				// its entries are kept.
				if (cs.cacheMap == null) {
					// No map has been loaded
					cs.selectFile("audio_cache.dat", false);

				} else if (!"audio_cache.dat".equals(cs.currentFilename)) {
					if (cs.currentFilename == null || cs.currentFilename.length() <= 0) {
						cs.selectFile("audio_cache.dat", true);

					} else {
						// Save the current map before switching files
						AudioCacheService.registerMap(cs.currentFilename, cs.cacheMap);
						cs.save(cs.currentFilename);
						cs.selectFile("audio_cache.dat", false);
					}
				}
			}

			cs = cacheService;
			// The per-screen file is merged into the shared map and then deleted, as
			// MERGE_AND_DELETE requests. This is skipped when the file was marked not found or is
			// already the current file.
			if ("Audio545596_cache.dat".length() > 0 &&
					!AudioCacheService.isMarkedNotFound(cs, "Audio545596_cache.dat") &&
					!"Audio545596_cache.dat".equals(cs.currentFilename)) {
				Intent loadIntent = new Intent(cs, AudioCacheLoader.class);
				loadIntent.putExtra("com.obmedor.music.extra.FILENAME", "Audio545596_cache.dat");
				loadIntent.putExtra("com.obmedor.music.extra.MERGE_AND_DELETE", true);
				cs.startService(loadIntent);
			}

			// A new task is made for each connection because an AsyncTask can run only once;
			// onStop cancels it.
			cacheTask = new CacheSyncTask();
			cacheTask.activity = Audio545596.this;
			cacheTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flag and the handle are cleared; cacheService keeps its last reference.
			cacheBound = false;
			cacheHandle = null;
		}
	};

	/**
	 * Reconciles the bound service with this screen's playlist and then honours any pending
	 * auto-play request.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection() {
		// Called when the connection with the service is established
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			LocalBinder binder = (LocalBinder) service;
			audioService = (AudioService) binder.serviceRef.get();
			serviceBound = true;

			updateControls(); // Adjust Play/Pause button, title, current position, counter

			// Is playing this playlist already?
			if (audioService != null &&
					isPlayingThisPlaylist() &&
					audioService.getState() == AudioService.PlayerState.Paused) {
				startProgressBlink();
			}

			// If the service already holds a non-empty list that isSameAs ours, this screen adopts
			// the service's object so both share one current index. If the service holds no list
			// or an empty one, ours is given to it. A different non-empty list in the service is
			// left alone.
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist(); // Possibly empty
				if (serviceList != null && serviceList.size() != 0) {
					if (playlist.isSameAs(serviceList)) {
						// Pick up the playlist kept by the service
						playlist = serviceList;

						audioService.startIndex = 0;
						audioService.prepare(false);

						TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
						if (adapter != null) {
							adapter.setPlaylist(serviceList); // Synchronize with service playlist
						}
					}

				} else {
					// The service starts from index 0 and is prepared without starting playback.
					audioService.setPlaylist(playlist);
					audioService.startIndex = 0;
					audioService.prepare(false);
				}

				// An explicit track from the intent takes priority over a pending start from track
				// 0; both are cleared afterwards so auto-play happens only once.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				} else if (autoPlayPending) {
					playTrack(0);
					autoPlayPending = false;
				}
			}

			updateShuffleIcon(getShuffleMode());
			updateRepeatIcon(getRepeatMode());
		}

		// Called when the connection with the service disconnects unexpectedly
		@Override
		public void onServiceDisconnected(ComponentName name) {
			serviceBound = false;
		}
	};

	/**
	 * Each run flips the elapsed-time label between visible and invisible. startProgressBlink
	 * posts the runnable on the timer's handler and stopProgressBlink removes it and makes the
	 * label visible again.
	 */
	private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			if (timeCurrentView  != null) {
				if (progressBlinkOn) {
					timeCurrentView.setVisibility(View.VISIBLE);
				} else {
					timeCurrentView.setVisibility(View.INVISIBLE);
				}
				progressBlinkOn = !progressBlinkOn;
			}
		}
	});

	/**
	 * Copies the service position to the seek bar and the elapsed label, then posts itself again
	 * after 1000 ms while the service is playing; after a pause or stop the chain ends because
	 * nothing is posted.
	 */
	private Runnable progressUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null && seekBar != null) {
				int pos = audioService.getPosition();
				// -1 means the service has no position, and the label shows 0:00.
				if (pos != -1) {
					seekBar.setProgress(pos);

					setCurrentTime(TimeFormatter.format(pos));

				} else {
					seekBar.setProgress(pos);
					setCurrentTime("0:00");
				}

				if (audioService.isPlaying()) {
					seekBar.postDelayed(progressUpdater, 1000);
				}
			}
		}
	};


	@Override
	protected boolean isParentReachable() {
		return parentChecker.isReachable(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio545596_activity_title);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	/**
	 * Order matters here: the controls must be inflated before the buttons are looked up, and the
	 * playlist is built or requested only after the RecyclerView and its layout manager exist,
	 * because updateAdapter needs both.
	 */
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);

		// Used by onStart and onStop to register and unregister the local receivers.
		broadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio545596_activity_title);

		// Inflate the music controls
		ViewStub musicControlsStub = (ViewStub) findViewById(R.id.music_controls);
		// The stub is inflated once with the music_controls layout. With NO_ID as the inflated id,
		// the inflated root keeps the id it has in its own layout. If inflation returns nothing,
		// the stub is hidden.
		if (musicControlsStub != null) {
			musicControlsStub.setLayoutResource(R.layout.music_controls);
			musicControlsStub.setInflatedId(ViewStub.NO_ID);
			View musicControls = musicControlsStub.inflate();
			if (musicControls == null) {
				musicControlsStub.setVisibility(View.GONE);
			}
		}

		// Each button may be missing from the layout, so each listener is attached only when the
		// view is found.
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}

		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setOnClickListener(this);
		}

		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setOnClickListener(this);
		}

		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setOnClickListener(this);
		}

		ImageButton repeatButton = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setOnClickListener(this);
		}

		// recyclerView is used without a null check here and in several handlers, so the layout
		// must contain R.id.recycler.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);

		recyclerView.setHasFixedSize(true);

		layoutManager = new LinearLayoutManager(this);
		recyclerView.setLayoutManager(layoutManager);

		// Find the position of this activity in the list of activity classes
		if (activityIndex == -1) {
			// Example: with package com.obmedor.music and the entry Audio545596, the built name
			// com.obmedor.music.Audio545596 equals getClass().getName(), so activityIndex becomes
			// that entry's position.
			String[] classNames = getResources().getStringArray(R.array.activity_000_classes);
			String thisClassName = getClass().getName();
			String prefix = getPackageName() + ".";
			for (int i = 0, length = classNames.length; i < length; i++) {
				String className = classNames[i];
				String fullName = prefix + className;
				if (thisClassName.equals(fullName)) {
					activityIndex = i;
					break;
				}
			}
		}

		// Restores what onSaveInstanceState stored. The saved status text is written to the title
		// at once, so the caption survives rotation before the service reconnects.
		if (bundle != null) {
			showingTrackInfo = bundle.getBoolean("ShowingTrackInfo");

			lastBadHtml = bundle.getString("LastBad7Html");

			trackItem = bundle.getParcelable("GettingTrackInfo");

			trackTitle = bundle.getString("TrackInfoTitle");
			trackAlbum = bundle.getString("TrackInfoAlbum");
			trackArtist = bundle.getString("TrackInfoArtist");
			trackYear = bundle.getString("TrackInfoYear");
			trackShoutcast = bundle.getString("TrackInfoShoutcast");
			trackDescription = bundle.getString("TrackInfoDescription");

			trackInfoScrollY = bundle.getInt("TrackInfoScrollY", 0);

			statusText = bundle.getString("StatusText");
			if (statusText != null) {
				setTrackTitle(statusText);
			}

			startProgressWhenReady = bundle.getBoolean("StartProgressWhenActionReady");
			needRefreshAction = bundle.getBoolean("NeedRefreshAction");

			playlistExpandable = bundle.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// -1 when the extra is absent, which turns auto-play off.
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}

		autoPlayPending = false;

		// If the manager is not busy, either a saved list is loaded from the file, or, when there
		// is none, the list is built from resources right away. If the manager is still loading or
		// expanding, only the flags are restored and the refresh indicator is shown while it
		// expands.
		if (!Audio545596_PlaylistManager.isLoadingOrExpanding(this)) {
			playlistExpandable = Playlist.hasSaved(this);
			if (playlistExpandable) {
				needRefreshAction = true;
				// 24 * 60 * 60 * 1000 = 86,400,000 ms is passed when no track info dialog is
				// showing or pending; otherwise 0 is passed.
				long maxAge = !(showingTrackInfo || trackItem != null) ?
						24 * 60 * 60 * 1000 : 0; // 24 hours in milliseconds

				loadPlaylistFile(maxAge);

			} else {
				// The four track arrays are passed to setTracks together, and the list takes the
				// stored shuffle and repeat modes.
				Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);

				builder.playlistId = "Audio545596/playlist_987343_850642_545596";
				builder.state = Playlist.PlaylistExpander.ExpanderState.DEFAULT;

				Resources resources = getResources();
				String[] files = resources.getStringArray(R.array.Audio545596_track_files);
				String[] titles = resources.getStringArray(R.array.Audio545596_track_titles);
				String[] descriptions = resources.getStringArray(R.array.Audio545596_track_descriptions);
				String[] types = resources.getStringArray(R.array.Audio545596_track_types);
				builder.setTracks(files, titles, descriptions, types);

				builder.loadMode = Playlist.LoadMode.AUTOMATIC;

				builder.playOrder = getShuffleMode();
				builder.repeatMode = getRepeatMode();

				builder.className = getClass().getName();

				playlist = builder.build();

				// The list is shown at once; handing it to the service waits for
				// onServiceConnected.
				updateAdapter();
			}

		} else {
			// Without a saved state the flags are read fresh; with one they were already restored
			// from the bundle.
			if (bundle == null) {
				playlistExpandable = Playlist.hasSaved(this);
				needRefreshAction = playlistExpandable;
			}

			if (Audio545596_PlaylistManager.isExpanding(this)) {
				showRefresh();
			}
		}

		// Make sure buttons affect music volume, not ring or notification volume
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		// Load banner ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);

		// Remember the display rotation
		WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
		// A null display leaves displayRotation at -1.
		Display display = windowManager.getDefaultDisplay();
		if (display != null) {
			displayRotation = display.getRotation();
		}

		// Adjust display text color for the default background color
		applyColors(-1);
	}

	/**
	 * Colours the controls. A swatchColor of -1 means the accent is read from the toolbar theme;
	 * any other value is used as the accent itself. Opaque white (0xFFFFFFFF) equals -1 as an int,
	 * so it also selects the theme path.
	 */
	private void applyColors(int swatchColor) {
		// Adjust display text color for the background color
		if (swatchColor == -1) {
			int themeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
			if (themeResId != 0) {
				accentColor = ThemeAttrs.readAccent(ThemeAttrs.themeFor(this, themeResId));
			}
		} else {
			accentColor = swatchColor;
		}

		// tintColor starts as the accent and is replaced by ThemeAttrs.tintFor only when the
		// toolbar_theme attribute resolves to a non-zero resource id.
		tintColor = accentColor;
		int themeResId = ThemeAttrs.resolveAttr(this, R.attr.toolbar_theme);
		if (themeResId != 0) {
			tintColor = ThemeAttrs.tintFor(ThemeAttrs.themeFor(this, themeResId), accentColor);
		}

		// Play, pause, previous, next and the text views take accentColor. The shuffle and repeat
		// indicators take tintColor, and the icon updaters later switch them to accentColor when
		// their mode is on.
		ImageView playButton = (ImageView) findViewById(R.id.play);
		if (playButton != null) {
			playButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView pauseButton = (ImageView) findViewById(R.id.pause);
		if (pauseButton != null) {
			pauseButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		TextView trackTitle = (TextView) findViewById(R.id.track_title);
		if (trackTitle != null) {
			trackTitle.setTextColor(accentColor);
		}

		TextView timeCurrent = (TextView) findViewById(R.id.time_current);
		if (timeCurrent != null) {
			timeCurrent.setTextColor(accentColor);
		}

		ImageView prevButton = (ImageView) findViewById(R.id.prev);
		if (prevButton != null) {
			prevButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView nextButton = (ImageView) findViewById(R.id.next);
		if (nextButton != null) {
			nextButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView shuffleButton = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		}

		TextView timeTotal = (TextView) findViewById(R.id.time_total);
		if (timeTotal != null) {
			timeTotal.setTextColor(accentColor);
		}
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// A swatch of -1 leaves the controls' background unchanged.
		if (swatchColor != -1) {
			toolbarColor = swatchColor;
			LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
			if (musicControls != null) {
				musicControls.setBackgroundColor(toolbarColor);
			}
		}

		// The text colour is passed on as the accent, so a textColor of -1 falls back to the theme
		// accent.
		applyColors(textColor);
	}

	// Analytics event name for this activity type
	private static String trackEventPrefix() {
		// Yields "audio_event".
		return "Audio".toLowerCase() + "_event";
	}

	// --------------------
	// Activity life cycle

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Read again at each start so a changed preference takes effect on return.
		streamType = PodcastPreferences.streamType(this);

		// Bind to local Service
		if (!serviceBound && !serviceBinding) {
			// The flag is set before bindService, so a second onStart before the connection
			// arrives does not bind twice.
			serviceBinding = true;

			// The START action with PLAYER_TYPE 0 tags the bind intent. BIND_AUTO_CREATE creates
			// the service if needed.
			Intent intent = new Intent("com.obmedor.music.audio.action.START", null, this, AudioService.class);
			intent.putExtra("com.obmedor.music.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}

		// Bound at each start while unbound; each connection repeats the file selection and the
		// cache sync.
		if (!cacheBound) {
			bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		}

		// Receivers are created only when their field is null, and onStop sets them to null, so
		// each start registers one instance of each.
		if (audioServiceReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obmedor.music.broadcast.STATE_CHANGED");
			filter.addAction("com.obmedor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.obmedor.music.broadcast.POSITION_CHANGED");
			filter.addAction("com.obmedor.music.broadcast.TRACK_CHANGED");
			filter.addAction("com.obmedor.music.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null) {
				broadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}

		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obmedor.music.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.obmedor.music.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null) {
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}

		if (playlistReceiver == null) {
			IntentFilter filter = new IntentFilter("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.obmedor.music.Audio545596.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);

			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null) {
				broadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}

		// Before the service connects, audioService may still hold the previous instance, or null
		// on the first start, in which case this resets the controls to their idle state.
		updateControls(); // Adjust Play/Pause button, title, current position, counter

	} // end onStart()

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected void onUserLeaveHint() {
		// Do nothing
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		// Runs only for screens that use a saved list. If the manager's last status is EXPANDED,
		// the list is expanded again; if it is SAVED, the file is reloaded with the 86,400,000 ms
		// (24-hour) maximum age.
		if (playlistExpandable) {
			AdLoader.refresh();

			PlaylistStatus status = Audio545596_PlaylistManager.getStatus(this);
			if (status == PlaylistStatus.EXPANDED) {
				expandPlaylist();
			} else if (status == PlaylistStatus.SAVED) {
				loadPlaylistFile(24 * 60 * 60 * 1000); // 24 hours in milliseconds
			}
		}
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// Stores the scroll position and player state while the activity is still in a valid state
		// for writing preferences.
		savePosition();

		// Cleared at every pause; only a configuration change sets it again before recreation.
		retainingConfig = false;
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		// Load banner ad
		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.load(this, adLayout);
	}

	@Override
	protected void onStop() {
		super.onStop();

		// Skips the save while the manager is already saving or expanding, so two writes are not
		// started at once.
		if (playlistExpandable && !Audio545596_PlaylistManager.isSavingOrExpanding(this)) {
			savePlaylist();
		}

		// cancel(true) interrupts the sync thread; its loop also checks isCancelled between items.
		if (cacheTask != null) {
			cacheTask.cancel(true); // Interrupt thread
			cacheTask = null;
		}

		// Unbind from music player.
		if (serviceBound || serviceBinding) { // It has been bound, or is still binding
			// Releases a finished bind or one still in progress; the flags are reset so onStart
			// binds again.
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}

		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
		}

		// Each receiver is unregistered and set to null so onStart can register a new one.
		if (audioServiceReceiver != null) {
			broadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}

		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}

		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}

		// Cached views are dropped so later writes look them up again in the current layout.
		trackTitleView = null;

		seekBar = null;

		hideRefresh();
	}

	@Override
	protected void onDestroy() {
		// A running info fetch is interrupted so its callback does not reach a destroyed activity.
		if (infoTask != null) {
			infoTask.cancel(true); // Interrupt thread
			infoTask = null;
		}

		trackItem = null;

		// Dropped only here, unlike the bind flags, which onStop resets.
		audioService = null;

		super.onDestroy();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {

		// Marks that a configuration change is recreating the activity; onPause clears it.
		retainingConfig = true;

		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);

		// The pending info item is saved so the recreated activity can resume the fetch through
		// dialog 3.
		if (trackItem != null) {
			bundle.putParcelable("GettingTrackInfo", trackItem);
		}

		bundle.putString("LastBad7Html", lastBadHtml);

		bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The scroll offset is captured only while dialog 2 is up. Otherwise the key is not
		// written and onCreate reads the default 0.
		if (showingTrackInfo && trackInfoView != null) {
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null) {
				trackInfoScrollY = scrollView.getScrollY();

				bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
			}
		}

		bundle.putString("TrackInfoTitle", trackTitle);
		bundle.putString("TrackInfoAlbum", trackAlbum);
		bundle.putString("TrackInfoArtist", trackArtist);
		bundle.putString("TrackInfoYear", trackYear);
		bundle.putString("TrackInfoShoutcast", trackShoutcast);
		bundle.putString("TrackInfoDescription", trackDescription);

		// These three flags restore the refresh menu state, and statusText restores the title.
		bundle.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
		bundle.putBoolean("NeedRefreshAction", needRefreshAction);
		bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
		bundle.putString("StatusText", statusText);
	}

	@Override
	protected void onRestoreInstanceState(Bundle bundle) {
		super.onRestoreInstanceState(bundle);
	}

	/**
	 * Asks the playlist manager service to rebuild the list from the track resources. It seeds a
	 * builder carrying the id, load mode, modes and class name, sends the four array resource ids,
	 * and has the manager save Audio545596_playlist.json afterwards; the result arrives as
	 * PLAYLIST_EXPANDED or ERROR.
	 */
	private void expandPlaylist() {
		Intent intent = new Intent("com.obmedor.music.Audio545596.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio545596_PlaylistManager.class);

		// The builder is placed in the manager's static slot before the intent is sent, so the
		// service can pick it up when it handles EXPAND.
		Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
		builder.playlistId = "Audio545596/playlist_987343_850642_545596";

		builder.loadMode = Playlist.LoadMode.AUTOMATIC;

		builder.playOrder = getShuffleMode();
		builder.repeatMode = getRepeatMode();

		builder.className = getClass().getName();
		Audio545596_PlaylistManager.setCurrentPlaylist(builder.build());

		// Resource ids rather than arrays are sent, and the manager reads the arrays itself.
		intent.putExtra("com.obmedor.music.PlaylistManager.extra.FILES_RES_ID", R.array.Audio545596_track_files);
		intent.putExtra("com.obmedor.music.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio545596_track_titles);
		intent.putExtra("com.obmedor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio545596_track_descriptions);
		intent.putExtra("com.obmedor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio545596_track_types);

		intent.putExtra("com.obmedor.music.PlaylistManager.extra.FILENAME", "Audio545596_playlist.json");

		intent.putExtra("com.obmedor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

		startService(intent);

		// The refresh indicator runs until PLAYLIST_EXPANDED or an ERROR with ERROR_EXPANDING
		// arrives.
		showRefresh();
	}

	/**
	 * Shows the current playlist, restores the saved scroll position and may start auto-play.
	 */
	private void updateAdapter() {
		RecyclerView recycler = recyclerView;
		if (recycler == null) {
			return;
		}

		// The adapter is made on first use and later only given the new list, so the scroll state
		// is kept.
		RecyclerView.Adapter adapter = recycler.getAdapter();
		if (adapter == null) {
			adapter = new TrackAdapter(this, this, this, playlist);

			recycler.setAdapter(adapter);
		} else {
			TrackAdapter trackAdapter = (TrackAdapter) adapter;
			if (trackAdapter != null) {
				trackAdapter.setPlaylist(playlist);
			}
		}

		// The list position comes from the per-activity preferences file that savePosition writes,
		// which is separate from the file getPrefs uses for the modes; 0 is used when nothing was
		// saved.
		SharedPreferences prefs = getPreferences(MODE_PRIVATE);
		if (prefs != null) {
			int listIndex = prefs.getInt("listIndex", 0);
			if (layoutManager != null) {
				layoutManager.scrollToPosition(listIndex);
			}
		}

		// Auto-play needs both a list and a service. A track plays only when the service is
		// active, or paused on a different list. Example: with autoPlayTrack 3 and the service
		// paused on this same list, nothing plays, but autoPlayTrack is still reset to -1.
		if (playlist != null && audioService != null) {
			if (autoPlayTrack >= 0) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(autoPlayTrack);
				}
				// Cleared whether or not the track played, so auto-play is attempted once.
				autoPlayTrack = -1;

			} else if (autoPlayPending) {
				boolean samePlaylist = playlist.isSameAs(audioService.getPlaylist());
				if (audioService.isActive() ||
						audioService.isPaused() && !samePlaylist) {
					playTrack(0);
				}
			} else {
				return;
			}

			// Reached after either auto-play branch; the else branch returns before this line.
			autoPlayPending = false;
		}
	}

	@Override
	public final void onTrackSelected(int index) {
		// Negative indexes from the adapter are ignored.
		if (index < 0) {
			return;
		}

		playTrack(index);

		trackEventPrefix();
		getActivityTitleForAnalytics();
	}

	/**
	 * Moves the list's cursor to index and asks the service to play that track. If no service or
	 * item is available, only the cursor moves.
	 */
	private void playTrack(int index) {
		if (playlist != null) {
			playlist.setCurrentIndex(index);
		}

		TrackAdapter adapter = (TrackAdapter) recyclerView.getAdapter();
		// The item is read from the adapter's list, which updateAdapter keeps equal to the
		// playlist field.
		AudioItem audioItem = adapter != null ? (adapter.playlist != null ? adapter.playlist.itemAt(index) : null) : null;
		if (audioItem != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
			audioService.prepare(false);

			// The play action is sent as a start command with TRACK_INDEX, so the service plays
			// even if this activity unbinds right after.
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.obmedor.music.extra.TRACK_INDEX", index);
			startService(intent);

			// Dropped so the next setTrackTitle looks the view up again.
			trackTitleView = null;

			// If the service is not bound yet, the same play intent is used to bind, and
			// onServiceConnected refreshes the controls.
			if (!serviceBound) {
				// Start service and play track
				serviceBinding = true;
				bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);

			} else {
				// Update controls and track title
				updateControls();
			}
		}
	}

	private SharedPreferences getPrefs() {
		// Named preferences file holding REPEAT_MODE and PLAYLIST_MODE, separate from the
		// per-activity file that stores the list position.
		return getSharedPreferences("com.obmedor.music.AudioActivity", MODE_PRIVATE);
	}

	/**
	 * Applies a repeat mode to the service, the local list and the icon, stores it for later
	 * sessions, and shows message when it is non-empty.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String message) {
		if (audioService != null) {
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}

		updateRepeatIcon(repeatMode);

		// Store the mode so it is picked up the next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("REPEAT_MODE", repeatMode.name());
				// commit writes synchronously, so the stored mode is in place before getRepeatMode
				// reads it.
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	/**
	 * Applies the play order to the local and service lists, keeping their shuffle orders
	 * identical when possible, then updates the icon, stores the mode and shows the toast.
	 */
	private void setShuffleMode(Playlist.PlayOrder shuffleMode, String message) {
		if (playlist != null) {
			playlist.playOrder = shuffleMode;
			// Only SHUFFLE reshuffles; switching to SEQUENTIAL keeps the old shuffleOrder but
			// stops using it.
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
				playlist.shuffle();
			}
		}

		// When the service holds the same object as playlist, that list was just shuffled above
		// and its order is copied onto itself.
		Playlist servicePlaylist = audioService != null ? audioService.getPlaylist() : null;
		if (servicePlaylist != null) {
			servicePlaylist.playOrder = shuffleMode;
			if (shuffleMode == Playlist.PlayOrder.SHUFFLE) {
				// Give the service playlist the same shuffle order as the activity playlist

				boolean doneShuffling = false;
				// The local order is copied when the service list is empty or has the same length.
				// Example: a 10-entry local order with 10 service items is copied, but with 12
				// service items the service list shuffles itself.
				if (playlist != null) {
					if (playlist.shuffleOrder != null) {
						if (servicePlaylist.items == null ||
								servicePlaylist.items.size() == 0 ||
								// Sizes of shuffle orders must match
								playlist.shuffleOrder.size() == servicePlaylist.items.size()) {
							servicePlaylist.shuffleOrder = new ArrayList<>(playlist.shuffleOrder);

							doneShuffling = true;
						}
					}
				}

				// With no usable local order, the service list gets an independent shuffle.
				if (!doneShuffling) {
					servicePlaylist.shuffle();
				}
			}
		}

		updateShuffleIcon(shuffleMode);

		// Store the mode so it is picked up the next time
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("PLAYLIST_MODE", shuffleMode.name());
				editor.commit();
			}
		}

		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private Playlist.RepeatMode getRepeatMode() {
		Playlist.RepeatMode repeatMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			// The stored name must be a RepeatMode constant; valueOf throws for any other text.
			// Without a stored value the default is OFF.
			repeatMode = Playlist.RepeatMode.valueOf(prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
		}

		Playlist.RepeatMode repeat = repeatMode;
		// The list, service and OFF fallbacks apply only when no preferences object was returned.
		if (repeatMode == null) {
			if (playlist != null) {
				repeat = playlist.repeatMode;
			} else if (audioService != null) {
				repeat = audioService.getRepeatMode();
			} else {
				repeat = Playlist.RepeatMode.OFF;
			}
		}

		return repeat;
	}

	private Playlist.PlayOrder getShuffleMode() {
		Playlist.PlayOrder shuffleMode = null;

		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			shuffleMode = Playlist.PlayOrder.valueOf(prefs.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
		}

		Playlist.PlayOrder shuffle = shuffleMode;
		if (shuffleMode == null) {
			if (playlist != null) {
				shuffle = playlist.playOrder;
			} else if (audioService != null) {
				shuffle = audioService.getShuffleMode();
			} else {
				shuffle = Playlist.PlayOrder.SEQUENTIAL;
			}
		}

		return shuffle;
	}

	/**
	 * Stores the first fully visible row, the player state and the current track in the
	 * per-activity preferences.
	 */
	private void savePosition() {
		if (layoutManager != null) {
			// NO_POSITION (-1), for example in an empty list, is stored as 0.
			int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (listIndex == RecyclerView.NO_POSITION) {
				listIndex = 0;
			}

			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					editor.putInt("listIndex", listIndex);
					// The player state and current track are stored only while a playlist exists.
					if (playlist != null) {
						editor.putString("playerState", playlist.playerState.name());
						editor.putInt("currentTrack", playlist.currentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Inflates the options menu, pins the share item to the action bar when sharing is enabled,
	 * and keeps the refresh item only for screens that use a saved list.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean result;

		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);

		if (shareMenuEnabled) {
			MenuItem shareMenuItem = menu.findItem(R.id.share);
			if (shareMenuItem != null) {
				shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
			}
		} else {
			menu.removeItem(R.id.share);
		}

		// The refresh item is remembered for showRefresh; a request made before the menu existed
		// is replayed here.
		if (needRefreshAction) {
			refreshMenuItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady) {
				showRefresh();
			}
		} else {
			refreshMenuItem = null;
			menu.removeItem(R.id.refresh);
		}

		// Calls a three-argument overload of the base class instead of the standard one.
		result = super.onCreateOptionsMenu(inflater, menu, false);

		return result;
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		boolean result;

		// Checks the submenu entries that match the stored modes each time the menu opens, so the
		// checks follow changes made from the on-screen buttons.
		MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleMenuItem != null) {
			SubMenu submenu = shuffleMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.PlayOrder mode = getShuffleMode();
				// Any order other than SEQUENTIAL checks the shuffle-on entry.
				MenuItem itemOff = submenu.findItem(mode == Playlist.PlayOrder.SEQUENTIAL?
						R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				if (itemOff != null) {
					itemOff.setChecked(true);
				}
			}
		}

		MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
		if (repeatMenuItem != null) {
			SubMenu submenu = repeatMenuItem.getSubMenu();
			if (submenu != null) {
				Playlist.RepeatMode mode = getRepeatMode();
				int menuItemId;

				// An unexpected mode checks the off entry.
				switch (mode) {
					case OFF: menuItemId = R.id.repeat_mode_off; break;
					case ONE_TRACK: menuItemId = R.id.repeat_mode_single; break;
					case ALL_TRACKS: menuItemId = R.id.repeat_mode_all; break;
					default: menuItemId = R.id.repeat_mode_off; break;
				}

				MenuItem item = submenu.findItem(menuItemId);
				if (item != null) {
					item.setChecked(true);
				}
			}
		}

		result = super.onPrepareOptionsMenu(menu);

		return result;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean handled;

		switch (item.getItemId()) {
			// The shuffle entries report unhandled, so the base class also receives them after the
			// mode is set.
			case R.id.shuffle_mode_off:
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
				handled = false;
				break;
			case R.id.shuffle_mode_on:
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
				handled = false;
				break;

			// The repeat entries act only when a playlist exists; otherwise the base class gets
			// the item.
			case R.id.repeat_mode_all:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_off:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
				} else {
					handled = false;
				}
				break;
			case R.id.repeat_mode_single:
				if (playlist != null) {
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
				} else {
					handled = false;
				}
				break;

			// Always answers with the no_current_track message.
			case R.id.goto_current_track:
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();

				handled = true;
				break;

			// Saves the scroll position, then rebuilds the list from resources; updateAdapter
			// restores the position when the new list arrives.
			case R.id.refresh:
				// Expand playlist again and save it
				savePosition();

				expandPlaylist();

				trackEventPrefix();
				getActivityTitleForAnalytics();
				handled = true;
				break;

			// Shares the service's current title, followed by a space and the URL for URL items;
			// without a service track, the list's current item; if the text is still empty, a line
			// naming this screen.
			case R.id.share:
				String sharedText = "";
				// A title equal to the no_track placeholder is not shared.
				if (audioService != null && audioService.hasTrack()) {
					String title = audioService.getTrackTitle();
					if (title != null && title.length() > 0 && !title.equals(getString(R.string.no_track))) {
						sharedText = getString(R.string.listening_to, title);
					}

					AudioItem current = audioService.getCurrentItem();
					if (current != null && current.isUrl()) {
						if (sharedText.length() > 0) {
							sharedText += " ";
						}
						sharedText += current.url;
					}

				} else if (playlist != null && playlist.currentIndex() != -1) {
					// describeItem adds artist, album, year and URL when the item has them.
					sharedText = describeItem(playlist.currentItem());
				}

				// Fall back to the activity title
				if (sharedText.length() == 0) {
					sharedText = getString(R.string.listening_to, LabelHelper.getActivityLabel(this, activityIndex));
				}

				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				intent.putExtra(Intent.EXTRA_TEXT, sharedText);
				startActivity(intent);

				handled = true;
				break;

			// Sends the stop action as a start command so the service handles it even if this
			// activity unbinds.
			case R.id.stop:
				if (audioService != null) {
					Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(stopIntent);
				}

				handled = true;
				break;
			default:
				handled = false;
				break;
		}

		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * True only when a service and a playlist exist and the service's list isSameAs this one; most
	 * control paths use this test to decide whether the service's state describes this screen.
	 */
	private boolean isPlayingThisPlaylist() {
		return audioService != null &&
				playlist != null &&
				playlist.isSameAs(audioService.getPlaylist());
	}

	@Override
	public final void onItemContextMenu(ContextMenu menu, int position) {
		// Builds the per-track context menu. The group id encodes the action and the item id is
		// the playlist position, which onContextItemSelected decodes; an invalid position adds
		// nothing.
		if (playlist == null || !playlist.isValidIndex(position)) {
			return;
		}

		AudioItem item = playlist.itemAt(position);
		if (item != null) {
			menu.setHeaderTitle(item.title);

			// Group 6 opens the track info dialog.
			menu.add(6, position, 0, R.string.audio_context_menu_track_info);
		} else {
			menu.setHeaderTitle(R.string.audio_context_menu_title);
		}

		// The ringtone entry needs a phone radio; notification, alarm and share need only their
		// switches.
		if (ringtoneEnabled && hasTelephony()) {
			menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
		}

		if (notificationEnabled) {
			menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
		}

		if (alarmEnabled) {
			menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
		}

		if (shareEnabled) {
			menu.add(4, position, 0, R.string.audio_context_menu_share);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AudioItem audioItem;
		Intent intent;

		// The item id carries the playlist position set when the menu was built; -1 goes to the
		// base class.
		int position = item.getItemId();
		if (position == -1) {
			return super.onContextItemSelected(item);
		}

		// The group id selects the action, and groups this switch does not list go to the base
		// class.
		switch (item.getGroupId()) {
			// Groups 1 to 3 first need system write-settings access; requestAndSetSound then
			// checks the storage permission before the sound is set.
			case 1:
				if (ringtoneEnabled) {
					if (canWriteSettings()) {
						requestAndSetSound(1, position);
					} else {
						requestWriteSettingsThenSet(1, position);
					}
				}
				break;

			case 2:
				if (notificationEnabled) {
					if (canWriteSettings()) {
						requestAndSetSound(2, position);
					} else {
						requestWriteSettingsThenSet(2, position);
					}
				}
				break;

			case 3:
				if (alarmEnabled) {
					if (canWriteSettings()) {
						requestAndSetSound(3, position);
					} else {
						requestWriteSettingsThenSet(3, position);
					}
				}
				break;

			// Shares describeItem's text for the chosen track, falling back to a line naming this
			// screen; a missing list or item shows an error toast and sends nothing.
			case 4:
				if (shareEnabled) {
					intent = null;
					if (playlist != null) {
						audioItem = playlist.itemAt(position);
						if (audioItem != null) {
							String sharedText = describeItem(audioItem);

							// Fall back to the activity title
							if (sharedText.length() == 0) {
								sharedText = getString(R.string.listening_to, LabelHelper.getActivityLabel(this, activityIndex));
							}

							intent = new Intent(Intent.ACTION_SEND);
							intent.setType("text/plain");
							intent.putExtra(Intent.EXTRA_TEXT, sharedText);
						} else {
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					} else {
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (intent != null) {
						startActivity(intent);
					}
				}
				break;

			// Downloads the item to the cache, only for items with a source that is not live. When
			// the cache service is not bound, the download intent is sent to it as a start
			// command.
			case 12:
				if (playlist != null) {
					audioItem = playlist.itemAt(position);
					if (audioItem != null && audioItem.hasSource() && !audioItem.source.isLive()) {
						if (cacheService != null) {
							cacheService.download(audioItem.url);
						} else {
							Intent downloadIntent = new Intent("com.obmedor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.obmedor.music.extra.FROM_URI", audioItem.url);
							downloadIntent.putExtra("com.obmedor.music.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
					}
				}
				break;

			// Plays the track at the chosen position.
			case 15:

				{
					playTrack(position);

					trackEventPrefix();
					getActivityTitleForAnalytics();

				}

				break;

			// Rewinds the track to 0. If the service is playing this list and the item is
			// playable, the service seeks to 0 and the cached progress is reset. Otherwise only
			// the cache progress is reset, when the cache service is bound. Rows are redrawn when
			// something changed.
			case 18:
				if (audioService != null && playlist != null) {
					boolean reset = false;
					if (playlist.isSameAs(audioService.getPlaylist()) &&
							playlist.isPlayable(position)) {
						audioService.startIndex = 0;
						audioService.prepare(false);
						audioService.seek(0);

						if (cacheService != null) {
							cacheService.setProgress(playlist.urlAt(position), 0);
						}
						reset = true;

					} else if (cacheService != null) {
						cacheService.setProgress(playlist.urlAt(position), 0);

						reset = true;
					}

					if (reset) {
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;

			// Downloads the track and then plays it: a PendingIntent carrying the PLAY action is
			// handed to the cache service, which fires it when the download allows playback.
			case 11:

				if (playlist != null) {
					audioItem = playlist.itemAt(position);
					if (audioItem != null && audioItem.hasSource() && !audioItem.source.isLive()) {
						// Each PendingIntent gets its own request code from IdGenerator, so two of
						// them made from the same service class do not replace each other.
						int requestCode = IdGenerator.next();

						String title = audioItem.title;

						Intent playIntent = new Intent("com.obmedor.music.audio.action.PLAY", null, this, AudioService.class);
						playIntent.putExtra("com.obmedor.music.extra.TRACK_INDEX", position);
						playIntent.putExtra("com.obmedor.music.extra.PLAYER_TYPE", 0);
						if (playlist != null) {
							playIntent.putExtra("com.obmedor.music.extra.PLAYLIST_ID", playlist.playlistId);
						}
						playIntent.putExtra("com.obmedor.music.extra.PLAYLIST_MANAGER_PREFIX", Audio545596_PlaylistManager.getActionPrefix());

						if (title != null && !title.isEmpty()) {
							playIntent.putExtra("com.obmedor.music.extra.TITLE", title);
						}

						// The play intent also carries a PendingIntent that reloads
						// Audio545596_playlist.json, so the service can get the list back if this
						// screen is gone.
						Intent loadPlaylistIntent = Audio545596_PlaylistManager.createLoadIntent(this, "Audio545596_playlist.json");
						playIntent.putExtra("com.obmedor.music.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, IdGenerator.next(), loadPlaylistIntent, 0));

						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null) {
							if (cacheService != null) {
								cacheService.startDownload(audioItem.url, false, true, playPendingIntent);
							} else {
								Intent downloadIntent = new Intent("com.obmedor.music.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.obmedor.music.extra.FROM_URI", audioItem.url);
								downloadIntent.putExtra("com.obmedor.music.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.obmedor.music.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}

							trackEventPrefix();
							getActivityTitleForAnalytics();

						} else {
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;

			// Cancels a download only while it is QUEUED or DOWNLOADING, by sending CANCEL to
			// FileDownloader with the URL, a timestamp and the current cache file name.
			case 13:
				if (playlist != null &&
						cacheService != null) {
					audioItem = playlist.itemAt(position);
					if (audioItem != null) {
						AudioCacheService service = cacheService;
						String url = audioItem.url;

						if (service.cacheMap != null &&
								url != null && url.length() > 0) {
							CacheItem.Status status = service.cacheMap.statusOf(url);
							if (status == CacheItem.Status.QUEUED ||
									status == CacheItem.Status.DOWNLOADING) {
								intent = new Intent("com.obmedor.music.FileDownloader.action.CANCEL", null, service.getApplicationContext(), FileDownloader.class);
								intent.putExtra("com.obmedor.music.extra.FROM_URI", url);
								intent.putExtra("com.obmedor.music.extra.TIMESTAMP", System.currentTimeMillis());
								intent.putExtra("com.obmedor.music.extra.AUDIO_CACHE_FILENAME", service.currentFilename);

								service.startService(intent);
							}
						}
					}
				}
				break;

			case 14:

				{
					playTrack(position);

					trackEventPrefix();
					getActivityTitleForAnalytics();

				}

				break;

			// Deletes the cached copy of the track, directly or through a DELETE intent when the
			// cache service is not bound.
			case 19:
				if (playlist != null) {
					audioItem = playlist.itemAt(position);
					if (audioItem != null) {
						if (cacheService != null) {
							cacheService.deleteCached(audioItem.url);
						} else {
							intent = new Intent("com.obmedor.music.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
							intent.putExtra("com.obmedor.music.extra.FROM_URI", audioItem.url);
							startService(intent);
						}
					}
				}
				break;

			// Stops the service only when it plays this list and the chosen item is playable.
			case 17:
				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isPlayable(position)) {
					audioService.startIndex = 0;
					audioService.prepare(false);
					intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Pauses under the same conditions as the stop entry above.
			case 16:
				if (audioService != null &&
						playlist != null &&
						playlist.isSameAs(audioService.getPlaylist()) &&
						playlist.isPlayable(position)) {
					audioService.startIndex = 0;
					audioService.prepare(false);
					intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;

			// Remembers the item and shows progress dialog 3; onPrepareDialog for id 3 starts the
			// info fetch.
			case 6:
				if (playlist != null) {
					audioItem = playlist.itemAt(position);
					if (audioItem != null) {
						audioItem.source.isLive();
						trackItem = audioItem;
						showDialog(3);
					}
				}
				break;

			default:
				return super.onContextItemSelected(item);
		}

		// Every group handled by this switch reports the item as consumed.
		return true;
	}

	/**
	 * Sets the chosen track as the sound for type 1 (ringtone), 2 (notification) or 3 (alarm).
	 * Without storage permission it asks first, possibly after an explanation dialog, and
	 * onRequestPermissionsResult finishes the job.
	 */
	private void requestAndSetSound(int type, int position) {
		pendingType = type;
		pendingIndex = position;

		// Storage permission is checked on every call, even after the write-settings step.
		if (ContextCompat.checkSelfPermission(this,
				android.Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
				PackageManager.PERMISSION_GRANTED) {

			// Should we show an explanation?
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				// Both dialog buttons share this listener; only the positive button requests the
				// permission, and any other answer drops the pending request.
				DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int id) {
						switch (id) {
							case Dialog.BUTTON_POSITIVE:
								// pendingType is the request code, so the result arrives as 1, 2
								// or 3 and maps back to the sound type.
								ActivityCompat.requestPermissions(Audio545596.this,
										new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
										pendingType); // Request ID
								break;
							case Dialog.BUTTON_NEGATIVE:
								pendingType = -1;
								pendingIndex = -1;
								break;
							default:
								pendingType = -1;
								pendingIndex = -1;
								break;
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingType = -1;
						pendingIndex = -1;
					}
				};

				// Show dialog box to perform request
				showConfirmDialog(getString(R.string.file_save_permission_request), positiveListener, cancelListener);

			} else {
				// No explanation needed, we can request the permission.
				ActivityCompat.requestPermissions(this,
						new String[] {android.Manifest.permission.WRITE_EXTERNAL_STORAGE},
						type); // Request ID
			}

		} else {
			// Permission has already been granted

			switch (type) {
				// Types 1, 2 and 3 map to RingtoneManager's ringtone, notification and alarm
				// constants; any other type sets nothing.
				case 1:
					setAsSound(position, RingtoneManager.TYPE_RINGTONE);
					break;

				case 2:
					setAsSound(position, RingtoneManager.TYPE_NOTIFICATION);
					break;

				case 3:
					setAsSound(position, RingtoneManager.TYPE_ALARM);
					break;
			}

			// The pending request is cleared once the sound is handed to the service.
			pendingType = -1;
			pendingIndex = -1;
		}
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener positiveListener, DialogInterface.OnCancelListener cancelListener) {
		AlertDialog.Builder builder = new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, positiveListener);
		// The negative button uses the same listener, which tells the buttons apart by the id it
		// receives.
		builder.setNegativeButton(android.R.string.cancel, positiveListener); // Same handler as positive button
		builder.setOnCancelListener(cancelListener).create().show();
	}

	@Override
	public void onRequestPermissionsResult(int requestCode,
										   String permissions[], int[] grantResults) {
		// Maps request codes 1 to 3 back to sound types; other codes go to the base class. An
		// empty grantResults array means the request was cancelled, and nothing is set.
		switch (requestCode) {
			case 1:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
				}

				break;
			case 2:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
				}

				break;
			case 3:
				// If request is cancelled, the result arrays are empty.
				if (grantResults.length > 0
						&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setAsSound(pendingIndex, RingtoneManager.TYPE_ALARM);
				}

				break;

			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}

		// The pending request is cleared for every code, including codes handled by the base
		// class.
		pendingType = -1;
		pendingIndex = -1;
	}

	/**
	 * Asks, through a confirmation dialog, to open the system write-settings screen for this
	 * package; onActivityResult with request code 50 retries the sound when access was granted.
	 */
	private void requestWriteSettingsThenSet(int type, int position) {
		pendingType = type;
		pendingIndex = position;

		DialogInterface.OnClickListener positiveListener = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int id) {
				switch (id) {
					case Dialog.BUTTON_POSITIVE:
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.obmedor.music"));
						// Request code 50 is the one onActivityResult checks.
						startActivityForResult(intent, 50);
						break;
					case Dialog.BUTTON_NEGATIVE:
						pendingType = -1;
						pendingIndex = -1;
						break;
					default:
						pendingType = -1;
						pendingIndex = -1;
						break;
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				pendingType = -1;
				pendingIndex = -1;
			}
		};

		// Show dialog box to perform request
		showConfirmDialog(getString(R.string.write_settings_permission_request), positiveListener, cancelListener);
	}

	private boolean canWriteSettings() {
		boolean permitted;
		// Write-settings access is checked at runtime from Android 6.0 (API 23); older versions
		// grant it at install, so true is returned.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			permitted = Settings.System.canWrite(this);
		} else {
			permitted = true;
		}

		return permitted;
	}

	/**
	 * Receives stream info from an info callback, possibly off the UI thread. It clears the fetch
	 * state at once, then posts to the handler to replace progress dialog 3 with track info dialog
	 * 2.
	 */
	void showStreamInfo(final AudioItem audioItem, final TrackInfo trackInfo) {
		infoTask = null;
		trackItem = null;

		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					// The progress dialog is removed, not just dismissed, so a later showDialog(3)
					// builds a new one and runs its prepare step again.
					removeDialog(3);

					// Only a result that is not the TrackInfo.empty() instance, compared by
					// reference, fills the stream lines; otherwise the title is the item's own
					// title and the stream text is empty.
					if (trackInfo != null && trackInfo != TrackInfo.empty()) {
						String nl = System.getProperty("line.separator");
						if (trackInfo.description().length() > 0) {
							trackTitle = audioItem.title + nl + nl + trackInfo.description();
						} else {
							trackTitle = audioItem.title;
						}
						// Five lines joined by the platform line separator: online or offline
						// status, current and unique listeners, peak, maximum and bitrate.
						trackShoutcast =
							getString(trackInfo.online != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline) + nl +
							getString(R.string.metadata_current_listeners, trackInfo.currentListeners, trackInfo.uniqueListeners) + nl +
							getString(R.string.metadata_peak_listeners, trackInfo.peakListeners) + nl +
							getString(R.string.metadata_max_listeners, trackInfo.maxListeners) + nl +
							getString(R.string.metadata_bitrate, trackInfo.bitrate);

					} else {
						trackTitle = audioItem.title;
						trackShoutcast = "";
					}

					// Stream items carry no artist, album or year, so those sections are hidden in
					// the dialog.
					trackArtist = "";
					trackAlbum = "";
					trackYear = "";
					trackDescription = audioItem.description;

					trackInfoScrollY = 0;

					showingTrackInfo = true;

					// showingTrackInfo is set before showDialog, so onPrepareDialog fills the
					// views.
					showDialog(2);

					isDifferentTrack(audioItem.url);
				}
			});
		}
	}

	void resetTrackInfo() {
		trackInfoScrollY = 0;
	}

	void prepareTrackDialog() {
		// Dialog 2, once created, keeps trackInfoView for its life: filling that view fills the
		// dialog.
		if (trackDialog != null) {
			onPrepareDialog(2, trackDialog);
		}
	}

	void updateTrackViews() {
		prepareTrackDialog();
	}

	/**
	 * A null URL counts as not different. Any other URL that differs from lastBadHtml counts as
	 * different and triggers a network fetch.
	 */
	private boolean isDifferentTrack(String url) {
		return url != null && !url.equals(lastBadHtml);
	}

	/**
	 * View and dialog created for id 2; onSaveInstanceState and prepareTrackDialog reach into
	 * them.
	 */
	private View trackInfoView;
	private Dialog trackDialog;

	/**
	 * Dialog 2 shows track info from the track fields; dialog 3 is an indeterminate progress
	 * dialog shown while info is fetched.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;

		switch (id) {
			case 2:
				// Inflated once per dialog creation; onPrepareDialog fills this same view each
				// time the dialog is shown.
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);

				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setTitle(R.string.track_info_dialog_title);
				dialog = builder.setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// OK and cancel both clear the flag, so a rotation after closing does not
						// bring the dialog back.
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						showingTrackInfo = false;
					}
				}).create();
				trackDialog = dialog;
				break;

			case 3:
				ProgressDialog progress = new ProgressDialog(this);
				dialog = progress;
				progress.setMessage(getString(R.string.getting_track_info));
				progress.setIndeterminate(true);

				// Cancelling the progress dialog interrupts the running fetch, drops the item so a
				// recreated activity does not fetch it again, and removes the dialog. With no task
				// running, the dialog just closes.
				progress.setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (infoTask != null) {
							infoTask.cancel(true); // Interrupt thread

							infoTask = null;
							trackItem = null;

							removeDialog(3);
						}
					}
				});
				break;

			default:
				dialog = super.onCreateDialog(id);
				break;
		}

		return dialog;
	}

	/**
	 * For id 2, fills the info view from the track fields; for id 3, starts the matching info task
	 * for trackItem.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);

		switch (id) {
			case 2:
				// Nothing is filled unless showingTrackInfo is set and the view exists.
				if (showingTrackInfo &&
						trackInfoView != null) {
					TextView trackTitleView = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (trackTitleView != null) {
						// An empty title shows the track_has_no_title text.
						if (trackTitle != null && trackTitle.length() > 0) {
							trackTitleView.setText(trackTitle);
						} else {
							trackTitleView.setText(getString(R.string.track_has_no_title));
						}
					}

					View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
					View artistLine = trackInfoView.findViewById(R.id.artist_line);
					TextView artistView = (TextView) trackInfoView.findViewById(R.id.artist_text);

					// Each of the artist, album, year, stream and description sections shows its
					// heading, divider and text when its field is non-empty, and is set to GONE
					// otherwise.
					if (trackArtist != null && trackArtist.length() > 0) {

						if (artistHeading != null) {
							artistHeading.setVisibility(View.VISIBLE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.VISIBLE);
						}

						if (artistView != null) {
							artistView.setText(trackArtist);
							artistView.setVisibility(View.VISIBLE);
						}
					} else {

						if (artistHeading != null) {
							artistHeading.setVisibility(View.GONE);
						}

						if (artistLine != null) {
							artistLine.setVisibility(View.GONE);
						}

						if (artistView != null) {
							artistView.setVisibility(View.GONE);
						}
					}

					View albumHeading = trackInfoView.findViewById(R.id.album_heading);
					View albumLine = trackInfoView.findViewById(R.id.album_line);
					TextView albumView = (TextView) trackInfoView.findViewById(R.id.album_text);

					if (trackAlbum != null && trackAlbum.length() > 0) {

						if (albumHeading != null) {
							albumHeading.setVisibility(View.VISIBLE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.VISIBLE);
						}

						if (albumView != null) {
							albumView.setText(trackAlbum);
							albumView.setVisibility(View.VISIBLE);
						}
					} else {

						if (albumHeading != null) {
							albumHeading.setVisibility(View.GONE);
						}

						if (albumLine != null) {
							albumLine.setVisibility(View.GONE);
						}

						if (albumView != null) {
							albumView.setVisibility(View.GONE);
						}
					}

					View yearHeading = trackInfoView.findViewById(R.id.year_heading);
					View yearLine = trackInfoView.findViewById(R.id.year_line);
					TextView yearView = (TextView) trackInfoView.findViewById(R.id.year_text);

					if (trackYear != null && trackYear.length() > 0) {

						if (yearHeading != null) {
							yearHeading.setVisibility(View.VISIBLE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.VISIBLE);
						}

						if (yearView != null) {
							yearView.setText(trackYear);
							yearView.setVisibility(View.VISIBLE);
						}
					} else {

						if (yearHeading != null) {
							yearHeading.setVisibility(View.GONE);
						}

						if (yearLine != null) {
							yearLine.setVisibility(View.GONE);
						}

						if (yearView != null) {
							yearView.setVisibility(View.GONE);
						}
					}

					View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
					View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
					TextView shoutcastView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);

					if (trackShoutcast != null && trackShoutcast.length() > 0) {

						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.VISIBLE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.VISIBLE);
						}

						if (shoutcastView != null) {
							shoutcastView.setText(trackShoutcast);
							shoutcastView.setVisibility(View.VISIBLE);
						}
					} else {

						if (shoutcastHeading != null) {
							shoutcastHeading.setVisibility(View.GONE);
						}

						if (shoutcastLine != null) {
							shoutcastLine.setVisibility(View.GONE);
						}

						if (shoutcastView != null) {
							shoutcastView.setVisibility(View.GONE);
						}
					}

					View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
					View descriptionLine = trackInfoView.findViewById(R.id.description_line);
					TextView descriptionView = (TextView) trackInfoView.findViewById(R.id.description_text);

					if (trackDescription != null && trackDescription.length() > 0) {

						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.VISIBLE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.VISIBLE);
						}

						if (descriptionView != null) {
							descriptionView.setText(trackDescription);
							descriptionView.setVisibility(View.VISIBLE);

							// Restore the saved scroll position
							final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
							if (scrollView != null) {
								// Posted so it runs after the text is laid out; scrolling before
								// layout would clamp to the old content height.
								scrollView.post(new Runnable() {
									@Override
									public void run() {
										scrollView.scrollTo(0, trackInfoScrollY);
									}
								});
							}
						}

					} else {

						if (descriptionHeading != null) {
							descriptionHeading.setVisibility(View.GONE);
						}

						if (descriptionLine != null) {
							descriptionLine.setVisibility(View.GONE);
						}

						if (descriptionView != null) {
							descriptionView.setVisibility(View.GONE);
						}
					}
				}
				break;

			// Dialog 3 starts the fetch when it is shown. With no trackItem, a ClearRunnable is
			// posted instead.
			case 3:

				if (trackItem != null) {
					// Live items get stream info from their URL. When the URL equals lastBadHtml,
					// the fetch is skipped and empty info goes straight to showStreamInfo, which
					// shows the item's own title and description.
					if (trackItem.source.isLive()) {
						final AudioItem audioItem = trackItem;
						if (isDifferentTrack(audioItem.url)) {
							UrlInfoCallback infoCallback = new UrlInfoCallback(this, audioItem);
							UrlInfoTask urlInfoTask = new UrlInfoTask(infoCallback);
							infoTask = urlInfoTask;
							urlInfoTask.execute(audioItem.url);

						} else {
							// Same track as last time
							showStreamInfo(audioItem, TrackInfo.empty());
						}

					} else {
						final AudioItem audioItem = trackItem;

						InfoCallback infoCallback = new InfoCallback(this, audioItem);

						// Assets are opened here on the UI thread, and only the descriptor goes to
						// the task.
						if (audioItem.isAsset()) {
							AssetInfoTask assetInfoTask = new AssetInfoTask(infoCallback);

							infoTask = assetInfoTask;

							AssetFileDescriptor afd = null;

							try {
								String fromUri = audioItem.url;
								// A dialog restored while the saved list still loads has no playlist yet
								String prefix = playlist != null ? playlist.folder : null;
								// The playlist folder prefixes the asset path. Example: folder
								// "tracks" and url "a.mp3" open "tracks/a.mp3". An empty or absent
								// folder uses the url as given.
								if (prefix != null && !"".equals(prefix)) {
									fromUri = prefix + "/" + fromUri;
								}

								afd = getAssets().openFd(fromUri);

							} catch (IOException x) {
								x.printStackTrace();

								// On a failed open the fetch state is cleared and an error
								// runnable is posted; the break leaves the switch without starting
								// the task.
								infoTask = null;
								trackItem = null;

								if (handler != null) {
									handler.post(new AssetErrorRunnable(this, audioItem));
								}
								break;
							}

							assetInfoTask.execute(afd);

						} else {
							// Items that are neither live nor assets are read from their URL by
							// FileInfoTask.
							FileInfoTask fileInfoTask = new FileInfoTask(infoCallback);
							infoTask = fileInfoTask;

							fileInfoTask.execute(audioItem.url);
						}
					}

				} else {
					if (handler != null) {
						handler.post(new ClearRunnable(this));
					}
				}

				break;
		}
	}

	/**
	 * Retries setting the sound after the user returns from the write settings screen.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case 50:
				// Request 50 returns from the write-settings screen. The retry goes through
				// requestAndSetSound, so the storage permission is still checked.
				boolean permitted = canWriteSettings();

				if (permitted) {
					// Settings.System.canWrite() returns true now, so retry event
					if (pendingType != -1 && pendingIndex != -1) {
						requestAndSetSound(pendingType, pendingIndex);
					}

				} else {
					// User did not allow the permission
					pendingType = -1;
					pendingIndex = -1;
				}

				break;
		}

		super.onActivityResult(requestCode, resultCode, data);
	}

	private boolean hasTelephony() {
		TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// True unless a TelephonyManager exists and reports PHONE_TYPE_NONE; when no manager is
		// returned, the device is treated as having a phone.
		return !(telephonyManager != null && telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE);
	}

	/**
	 * Checks, in order, that external storage is mounted, a list exists, the position is valid,
	 * the item is not live and, for ringtones, that a phone exists; each failure shows its own
	 * toast. It then hands the item, folder and type to SetRingtoneService.
	 */
	private void setAsSound(int position, int type) {
		if (! Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (playlist == null) {
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}

		AudioItem audioItem = playlist.isValidIndex(position)? playlist.itemAt(position) : null;
		if (audioItem == null) {
			Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
			return;
		}

		if (audioItem.source.isLive()) {
			Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)), Toast.LENGTH_LONG).show();
			return;
		}

		if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
			Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
			return;
		}

		Intent intent = new Intent(this, SetRingtoneService.class);
		intent.putExtra("com.obmedor.music.SetRingtoneService.AUDIO_ITEM", audioItem);
		intent.putExtra("com.obmedor.music.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
		intent.putExtra("com.obmedor.music.SetRingtoneService.RINGTONE_TYPE", type);
		startService(intent);
	}

	/**
	 * Accepts only RingtoneManager's ringtone, notification and alarm types and throws
	 * IllegalArgumentException for any other; setAsSound passes only those three.
	 */
	private String getSoundTypeName(int type) {
		String typeName;

		switch (type) {
			case RingtoneManager.TYPE_RINGTONE: typeName = getString(R.string.ringtone); break;
			case RingtoneManager.TYPE_NOTIFICATION: typeName = getString(R.string.notification_sound); break;
			case RingtoneManager.TYPE_ALARM: typeName = getString(R.string.alarm_sound); break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}

		return typeName;
	}

	/**
	 * Builds the listening_to text for an item. Example: title "Song", artist "Band", album "Live"
	 * and no year give "Song (Band, Live)", followed by a space and the URL when the item is a URL
	 * item.
	 */
	private String describeItem(AudioItem item) {
		String title = "";
		if (item != null) {
			title = item.title;
			// Without a title, the URL is used, or an empty string when there is no URL. Artist,
			// album and year are then skipped.
			if (title == null || title.length() <= 0) {
				title = item.url != null && item.url.length() > 0 ? item.url : "";
			} else {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean have_artist = artist != null && artist.length() > 0;
				boolean have_album = album != null && album.length() > 0;
				boolean have_year = year != null && year.length() > 0;
				// Fields are joined with ", " inside one pair of parentheses, and only the ones
				// that are present appear.
				if (have_artist || have_album || have_year) {
					title += " (";
					if (have_artist) {
						title += artist;
						if (have_album) {
							title += ", " + album;
						}
						if (have_year) {
							title += ", " + year;
						}
					} else if (have_album) {
						title += album;
						if (have_year) {
							title += ", " + year;
						}
					} else if (have_year) {
						title += year;
					}
					title += ")";
				}

				if (item.isUrl()) {
					if (title.length() > 0) {
						title += " ";
					}
					title += item.url;
				}
			}
		}

		// The result is always wrapped in the listening_to format, even when the title is empty.
		return getString(R.string.listening_to, title);
	}

	/**
	 * Routes the control buttons. Play, pause and stop go to the service as start commands.
	 * Previous and next use the service when it plays this list, and otherwise move only the local
	 * cursor. Shuffle toggles, and repeat cycles through its three modes.
	 */
	@Override
	public void onClick(View v) {
		if (v == null) {
			return;
		}

		int viewId = v.getId();
		// Play hands this list to the service first, so pressing Play also takes playback over
		// from another screen's list.
		if (viewId == R.id.play) {
			if (audioService != null) {
				audioService.setPlaylist(playlist);

				audioService.startIndex = 0;
				Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
				// Plays the list's current track, or track 0 when there is no list.
				playIntent.putExtra("com.obmedor.music.extra.TRACK_INDEX",
						playlist != null ? playlist.currentIndex() : 0); // Play current track on tab
				playIntent.putExtra("com.obmedor.music.extra.PLAYER_TYPE", 0);
				startService(playIntent);

				trackEventPrefix();
				getActivityTitleForAnalytics();
			}

		} else if (viewId == R.id.pause) {

			if (audioService != null) {
				Intent mediaIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
				startService(mediaIntent);
			}

		} else if (viewId == R.id.stop) {

			if (audioService != null) {
				Intent mediaIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
				startService(mediaIntent);
			}

		} else if (viewId == R.id.prev) {
			if (isPlayingThisPlaylist()) {
				Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
				startService(prevIntent);

			} else if (playlist != null) {
				// The local cursor moves and the rows are redrawn, so the marked track changes
				// without anything playing.
				playlist.previous();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.next) {
			if (isPlayingThisPlaylist()) {
				Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
				startService(nextIntent);

			} else if (playlist != null) {
				playlist.advance(Playlist.AdvanceMode.MANUAL);

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}

			} else {
				Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			}

		} else if (viewId == R.id.indicator_shuffle) {
			// Any order other than SEQUENTIAL switches back to SEQUENTIAL.
			Playlist.PlayOrder shuffleMode = getShuffleMode();
			if (shuffleMode == Playlist.PlayOrder.SEQUENTIAL) {
				setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
			} else { // SHUFFLE
				setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
			}

		} else if (viewId == R.id.indicator_repeat) {
			Playlist.RepeatMode repeatMode = getRepeatMode();
			// Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then OFF, with a toast for each new
			// mode.
			switch (repeatMode) {
				case OFF:
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
					break;

				case ONE_TRACK:
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
					break;

				case ALL_TRACKS:
					setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
					break;
			}
		}
	}

	/**
	 * Expands the refresh item's action view if the menu exists; otherwise it records the request
	 * for onCreateOptionsMenu to replay.
	 */
	private void showRefresh() {
		if (refreshMenuItem != null) {
			MenuItemCompat.expandActionView(refreshMenuItem);
			startProgressWhenReady = false;
		} else {
			startProgressWhenReady = true;
		}
	}

	/**
	 * Also cancels any deferred request, so a menu built later does not start the indicator.
	 */
	private void hideRefresh() {
		if (refreshMenuItem != null) {
			MenuItemCompat.collapseActionView(refreshMenuItem);
		}
		startProgressWhenReady = false;
	}

	// Keep controls (buttons and seek bar) in sync with the service.
	private void updateControls() {
		// The seek bar is looked up on every call because onStop sets the field to null.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Controls are live only while the service plays this list; otherwise everything is
			// reset to its idle state and the title shows no_track.
			if (audioService != null && isPlayingThisPlaylist()) {
				seekBar.setEnabled(true);

				// Without a track the bar stays enabled at 0.
				if (audioService.hasTrack()) {
					// Track is active
					seekBar.setMax(audioService.getDuration());

					// Update caption
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
						// The title is taken from the service only when no title view is cached,
						// no text was set, or the placeholder is showing, so error or now-playing
						// text set by broadcasts is kept.
						setTrackTitle(audioService.getTrackTitle());
					}

					// -1 means no position yet, and the bar and label show 0.
					int position = audioService.getPosition();
					if (position != -1) {
						seekBar.setProgress(position);

						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}

					// A duration of -1 shows 0:00 as the total.
					int duration = audioService.getDuration();
					if (duration != -1) {
						setTotalTime(TimeFormatter.format(duration));
					} else {
						setTotalTime("0:00");
					}

					// Starts the once-a-second updater while playing.
					if (audioService.isPlaying()) {
						seekBar.postDelayed(progressUpdater, 1000);
					}

				} else {
					seekBar.setProgress(0);
				}

				// A new listener is set on each refresh. Only user drags seek, and only when the
				// service still plays this list; the label follows the drag either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
						if (fromUser) {
							if (audioService != null) {
								if (isPlayingThisPlaylist()) {
									// Update player
									audioService.seek(progress);
								}

								setCurrentTime(TimeFormatter.format(progress));
							}
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar seekBar) {}

					@Override
					public void onStopTrackingTouch(SeekBar seekBar) {}
				});

				// The buttons follow the service's playing flag.
				updatePlayButtons(audioService.isPlaying());

			} else {
				seekBar.setEnabled(false);
				seekBar.setProgress(0);

				updatePlayButtons(false);

				setCurrentTime("0:00");

				setTotalTime("0:00");

				// Setting the placeholder here lets a later refresh replace it with the real
				// title.
				setTrackTitle(getString(R.string.no_track));

				stopProgressBlink();

				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}
	}

	/**
	 * Asks the manager to load Audio545596_playlist.json, passing maxAge in milliseconds; the
	 * result arrives as PLAYLIST_LOADED, PLAYLIST_NOT_LOADED or ERROR.
	 */
	private void loadPlaylistFile(long maxAge) {
		Intent intent = new Intent("com.obmedor.music.Audio545596.PlaylistManager.action.LOAD", null, this, Audio545596_PlaylistManager.class);
		intent.putExtra("com.obmedor.music.PlaylistManager.extra.FILENAME", "Audio545596_playlist.json");
		intent.putExtra("com.obmedor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
		startService(intent);
	}

	private void savePlaylist() {
		Intent intent = new Intent("com.obmedor.music.Audio545596.PlaylistManager.action.SAVE", null, this, Audio545596_PlaylistManager.class);
		intent.putExtra("com.obmedor.music.PlaylistManager.extra.FILENAME", "Audio545596_playlist.json");

		// The list is passed through the manager's static slot, so it must be set before the SAVE
		// intent is sent.
		Audio545596_PlaylistManager.setCurrentPlaylist(playlist);

		startService(intent);
	}

	/**
	 * Records the text in statusText even when no title view exists, so it can be saved and
	 * restored.
	 */
	private void setTrackTitle(String newTitle) {
		statusText = newTitle;

		if (trackTitleView == null) {
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null) {
			trackTitleView.setText(newTitle);
		}
	}

	private void updatePlayButtons(boolean playing) {
		// Pause is shown only when the service is playing and plays this list; another screen's
		// playback leaves Play visible.
		boolean showPause = playing && isPlayingThisPlaylist();

		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (showPause) {
				playButton.setVisibility(View.GONE);
			} else {
				playButton.setVisibility(View.VISIBLE);
			}
		}

		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (showPause) {
				pauseButton.setVisibility(View.VISIBLE);
			} else {
				pauseButton.setVisibility(View.GONE);
			}
		}
	}

	private void updateModeIcons() {
		updateShuffleIcon(getShuffleMode());
		updateRepeatIcon(getRepeatMode());
	}

	/**
	 * Off uses the shuffle drawable tinted with tintColor; SHUFFLE keeps the current drawable and
	 * switches to accentColor.
	 */
	private void updateShuffleIcon(Playlist.PlayOrder shuffleMode) {
		ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null) {
			switch (shuffleMode) {
				case SEQUENTIAL:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case SHUFFLE:
					shuffleButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	/**
	 * OFF and any unknown mode use the repeat drawable with tintColor; ONE_TRACK uses the
	 * repeat-one drawable with accentColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode) {
		ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatButton != null) {
			switch (repeatMode) {
				case OFF:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;

				case ONE_TRACK:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				case ALL_TRACKS:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// The second setColorFilter call replaces this one, so the icon ends up tinted
					// with accentColor.
					repeatButton.setColorFilter(ThemeAttrs.colorAttr(this, R.attr.colorPrimary));
					repeatButton.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
					break;

				default:
					repeatButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatButton.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
					break;
			}
		}
	}

	private void showToast(String message) {
		if (message != null && message.length() > 0) {
			// The single toast is made once with empty text and updated on each call.
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	private void setTotalTime(String time) {
		if (timeTotalView == null) {
			timeTotalView = (TextView) findViewById(R.id.time_total);
		}
		if (timeTotalView != null) {
			timeTotalView.setText(time);
		}
	}

	private void setCurrentTime(String time) {
		if (timeCurrentView == null) {
			timeCurrentView = (TextView) findViewById(R.id.time_current);
		}
		if (timeCurrentView != null) {
			timeCurrentView.setText(time);
		}
	}

	private void stopProgressBlink() {
		// Does nothing until the elapsed label has been looked up; otherwise it removes the
		// pending blink, marks the timer stopped and leaves the label visible.
		if (blinkTimer != null &&
				timeCurrentView != null) {
			BlinkTimer timer = blinkTimer;
			timer.handler.removeCallbacks(timer.runnable);
			timer.running = false;
			timeCurrentView.setVisibility(View.VISIBLE);
		}
	}

	private void startProgressBlink() {
		if (blinkTimer != null) {
			BlinkTimer timer = blinkTimer;
			// The running flag keeps repeated Paused broadcasts from posting the blink more than
			// once.
			if (!timer.running) {
				timer.handler.postDelayed(timer.runnable, timer.interval);
				timer.running = true;
			}
		}
	}

	private boolean cachedFileExists(String path) {
		// Only a non-empty path that the cache service resolves to an existing file counts;
		// without the cache service, the result is false.
		return cacheService != null && path != null && path.length() > 0 && new File(cacheService.getPath(path)).exists();
	}

	// Hands the playlist to the service, carrying over the service's current track where possible
	private void syncServicePlaylist(Playlist playlist) {
		// Callers pass the playlist field itself after assigning it, so playlist and this.playlist
		// name the same list here.
		if (audioService != null && playlist != null) {
			Playlist servicePlaylist = audioService.getPlaylist();
			if (servicePlaylist != null) {
				// Checked before the fields below are read.
				Playlist.checkInitialized();
				Playlist current = this.playlist;
				boolean unchanged = true;
				// Counted as unchanged when the service holds the same object, or when all ten
				// compared fields match; then the track lookup is skipped.
				if (current != servicePlaylist) {
					if (current != null) {
						if (!EqualsHelper.equal(servicePlaylist.className, current.className)
								|| !EqualsHelper.equal(servicePlaylist.playlistId, current.playlistId)
								|| !EqualsHelper.equal(servicePlaylist.loadMode, current.loadMode)
								|| !EqualsHelper.equal(servicePlaylist.folder, current.folder)
								|| !EqualsHelper.equal(servicePlaylist.playOrder, current.playOrder)
								|| !EqualsHelper.equal(servicePlaylist.nextIndex, current.nextIndex)
								|| !EqualsHelper.equal(servicePlaylist.repeatMode, current.repeatMode)
								|| !EqualsHelper.equal(servicePlaylist.repeatSource, current.repeatSource)
								|| !EqualsHelper.equal(servicePlaylist.items, current.items)
								|| !EqualsHelper.equal(servicePlaylist.shuffleOrder, current.shuffleOrder)) {
							unchanged = false;
						}
					} else {
						unchanged = false;
					}
				}

				if (!unchanged) {
					// A changed list that is not the same playlist as the service's is not handed
					// over, and the service keeps its own list.
					if (!servicePlaylist.isSameAs(playlist)) {
						return;
					}

					int index = servicePlaylist.currentIndex();
					// The service list's index is kept when it points at the item the service is
					// playing. Otherwise the service's current item is searched for in the new
					// list, first with equals and then by URL ignoring case. Example: a service
					// item with URL "A.MP3" matches "a.mp3" at position 4, giving index 4.
					if (index == -1 || !AudioItem.isSame(servicePlaylist.itemAt(index), audioService.getCurrentItem())) {
						// Look up the service's current track in the new playlist
						AudioItem currentItem = audioService.getCurrentItem();
						index = -1;
						if (currentItem != null) {
							if (playlist.items != null) {
								int size = playlist.items.size();
								for (int n = 0; n < size; n++) {
									if (currentItem.equals(playlist.items.get(n))) {
										index = n;
										break;
									}
								}
							}

							if (index == -1) {
								String url = currentItem.url;
								if (playlist.items != null && url != null) {
									int size = playlist.items.size();
									for (int n = 0; n < size; n++) {
										if (url.equalsIgnoreCase(playlist.items.get(n).url)) {
											index = n;
											break;
										}
									}
								}
							}
						}
					}

					// An index of -1, or one past the end of the new list, leaves the new list's
					// cursor where it was.
					if (playlist.isValidIndex(index)) {
						playlist.setCurrentIndex(index);
					}
				}

				// The list takes the service's player state, so savePosition stores the real
				// state.
				playlist.playerState = audioService.getState();
			}

			// Reached when the service has no list, when the lists are unchanged, or after the
			// index was carried over.
			audioService.setPlaylist(playlist);
			audioService.startIndex = 0;
		}
	}

	/**
	 * Reconciles cache entries with the files on disk and the player's state, off the UI thread;
	 * it returns true when any entry changed, and onPostExecute then redraws the rows.
	 */
	final class CacheSyncTask extends AsyncTask
	{
		/**
		 * Set by cacheConnection before execute; the background thread reads the activity's
		 * playlist, services and methods through it.
		 */
		Audio545596 activity;

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			Boolean stateChanged = (Boolean) result;

			// Nothing is redrawn after cancel, such as the cancel(true) in onStop.
			if (!isCancelled() && stateChanged && activity.recyclerView != null) {
				RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
				if (adapter != null) {
					adapter.notifyDataSetChanged();
				}
			}
		}

		@Override
		protected final Object doInBackground(Object[] params) {
			Playlist interestedList = activity.playlist;
			boolean changed = false;

			if (interestedList != null && activity.cacheService != null) {
				String externalStorageState = Environment.getExternalStorageState();
				// A read-only mount still counts, because files only need to be found.
				boolean storageMounted = Environment.MEDIA_MOUNTED.equals(externalStorageState) ||
							Environment.MEDIA_MOUNTED_READ_ONLY.equals(externalStorageState);

				// Read once per run; queued downloads resume only when it is true.
				boolean cacheOnline = ConnectivityChecker.isAvailable();

				if (activity.audioService != null) {
					// audioService playlist and activity playlist are the same
					boolean samePlaylist = activity.playlist.isSameAs(activity.audioService.getPlaylist());

					// When the service plays another list, the empty item is used, so no row
					// counts as the current track.
					AudioItem currentItem = samePlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();

					int count = activity.playlist.size();
					changed = false;
					// isCancelled is checked before each item, so cancel stops the loop between
					// items.
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.itemAt(index);
						if (audioItem == null) {
							continue;
						}

						String url = audioItem.url;

						boolean sameTrack;
						if (currentItem != null && audioItem.url != null && currentItem.url != null) {
							sameTrack = AudioItem.normalize(audioItem.url).equalsIgnoreCase(AudioItem.normalize(currentItem.url));
						} else {
							sameTrack = false;
						}

						// Only items the cache tracks are checked against disk and state.
						if (activity.cacheService.isTracked(url)) {
							CacheItem item = activity.cacheService.getItem(url);

							// A pinned entry whose file is gone, or whose storage is unmounted, is
							// unpinned. A DOWNLOADED entry is pinned when its file exists and
							// reset to NONE otherwise.
							if (item.pinned) {
								// Pinned file exists?
								if (!(storageMounted && activity.cachedFileExists(item.path))) {
									activity.cacheService.setPinned(url, false);
									changed = true;
								}

							} else if (item.status == CacheItem.Status.DOWNLOADED) {
								// Downloaded file exists?
								if (storageMounted && activity.cachedFileExists(item.path)) {
									activity.cacheService.setPinned(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.Status.NONE);
								}
								changed = true;
							}

							CacheItem.Status status = item.status;
							// With a connection, queued entries for non-live items are downloaded
							// again. PLAYING or STREAMING marks on anything but the current track
							// of this list become STOPPED.
							if (cacheOnline && status == CacheItem.Status.QUEUED) {
								// Connection available: resume queued downloads
								if (audioItem.hasSource() && !audioItem.source.isLive()) {
									activity.cacheService.download(audioItem.url);
								}

							} else if ((status == CacheItem.Status.PLAYING || status == CacheItem.Status.STREAMING)
									&& (!samePlaylist || !sameTrack)) {
								activity.cacheService.setStatus(url, CacheItem.Status.STOPPED);
								changed = true;
							}
						}

						// The current track is marked STREAMING or PLAYING while the service plays
						// and PAUSED while it is paused. A stopped current track keeps its entry,
						// and changed is not set for it.
						if (samePlaylist && sameTrack) {
							if (activity.audioService.isPlaying()) {
								if (activity.audioService.isStreaming()) {
									activity.cacheService.setStatus(url, CacheItem.Status.STREAMING);
								} else {
									activity.cacheService.setStatus(url, CacheItem.Status.PLAYING);
								}
							} else {
								if (!activity.audioService.isPaused()) {
									continue;
								}
								activity.cacheService.setStatus(url, CacheItem.Status.PAUSED);
							}

							changed = true;
						}
					}

				} else {
					// Without a service only the disk checks run, since no item can be the current
					// track.
					int count = activity.playlist.size();
					changed = false;
					for (int index = 0; index < count && !isCancelled(); index++) {
						AudioItem audioItem = activity.playlist.itemAt(index);
						if (audioItem == null) {
							continue;
						}

						String url = audioItem.url;

						if (activity.cacheService.isTracked(url)) {
							CacheItem item = activity.cacheService.getItem(url);

							// Pinned entries with an existing file are skipped. Otherwise they are
							// unpinned, and changed is set below.
							if (item.pinned) {
								// Pinned file exists?
								if (storageMounted && activity.cachedFileExists(item.path)) {
									continue;
								}
								activity.cacheService.setPinned(url, false);

							} else {
								// Unpinned entries other than DOWNLOADED are skipped. DOWNLOADED
								// ones are pinned or reset to NONE by file presence.
								if (item.status != CacheItem.Status.DOWNLOADED) {
									continue;
								}
								// Downloaded file exists?
								if (storageMounted && activity.cachedFileExists(item.path)) {
									activity.cacheService.setPinned(url, true);
								} else {
									activity.cacheService.setStatus(url, CacheItem.Status.NONE);
								}
							}

							changed = true;
						}
					}
				}
			}

			// The Boolean is unboxed in onPostExecute; it is false when no playlist or cache
			// service was available.
			return changed;
		}
	}

} // end class Audio545596
