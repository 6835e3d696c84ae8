package com.obmedor.music;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Plays a playlist's tracks with MediaPlayer: assets from the playlist's folder, file paths, and
 * URLs, streamed. The screen binds it and drives it with started intents; it reports through
 * local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	enum PlayerState { Stopped, Preparing, Playing, Paused }

	private static final String ACTION_PREFIX = "com.obmedor.music.audio.action.";
	private static final Handler mainHandler = new Handler(Looper.getMainLooper());
	/**
	 * This is the instance created last. handOver reads it on the main thread only.
	 */
	private static AudioService running;

	/** Subtracted from a PLAY intent's TRACK_INDEX. */
	int startIndex;
	private Playlist playlist;
	private MediaPlayer player;
	private PlayerState state = PlayerState.Stopped;
	private AudioItem currentItem;
	private int playerType;
	/** A PLAY for a playlist that is being loaded: its id and track. */
	private String pendingPlaylistId;
	private int pendingIndex = -1;
	private LocalBroadcastManager broadcaster;

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		running = this;
	}

	@Override
	public void onDestroy() {
		release();
		if (running == this) {
			running = null;
		}
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent != null ? intent.getAction() : null;
		if (action == null) {
			return START_NOT_STICKY;
		}
		playerType = intent.getIntExtra("com.obmedor.music.extra.PLAYER_TYPE", playerType);
		if (action.equals(getPlayAction())) {
			// A missing TRACK_INDEX gives an invalid index, which play treats as "current track".
			int index = intent.getIntExtra("com.obmedor.music.extra.TRACK_INDEX", -1) - startIndex;
			String playlistId = intent.getStringExtra("com.obmedor.music.extra.PLAYLIST_ID");
			// A PLAY without an id plays in the list already held.
			if (playlistId != null && (playlist == null || !playlistId.equals(playlist.playlistId))) {
				// The list is not here: the manager loads it and hands it over through notifyLoaded.
				pendingPlaylistId = playlistId;
				pendingIndex = index;
				PendingIntent load = intent.getParcelableExtra("com.obmedor.music.extra.PLAYLIST_LOAD_INTENT");
				if (load != null) {
					try {
						load.send();
					} catch (PendingIntent.CanceledException e) {
						pendingPlaylistId = null;
					}
				}
			} else {
				play(index);
			}
		} else if (action.equals(getPauseAction())) {
			// A PAUSE while the track is still preparing is ignored.
			if (state == PlayerState.Playing) {
				player.pause();
				setState(PlayerState.Paused);
			}
		} else if (action.equals(getStopAction())) {
			stop();
		} else if (action.equals(getPrevAction())) {
			if (playlist != null && playlist.previous()) {
				startTrack();
			}
		} else if (action.equals(getNextAction())) {
			if (playlist != null && playlist.advance(Playlist.AdvanceMode.MANUAL)) {
				startTrack();
			}
		}
		return START_NOT_STICKY;
	}

	String getPlayAction() {
		return ACTION_PREFIX + "PLAY";
	}

	String getPauseAction() {
		return ACTION_PREFIX + "PAUSE";
	}

	String getStopAction() {
		return ACTION_PREFIX + "STOP";
	}

	String getPrevAction() {
		return ACTION_PREFIX + "PREVIOUS";
	}

	String getNextAction() {
		return ACTION_PREFIX + "NEXT";
	}

	Playlist getPlaylist() {
		return playlist;
	}

	void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/**
	 * Readies the service for the playlist that it was just given: the current item follows the
	 * playlist's current index, and with play set that track starts. A track that is playing or
	 * paused is left alone.
	 */
	void prepare(boolean play) {
		// An empty or missing list, or a track in any state but Stopped, leaves everything as it
		// is.
		if (playlist == null || state != PlayerState.Stopped) {
			return;
		}
		currentItem = playlist.currentItem();
		if (play && currentItem != null) {
			startTrack();
		}
	}

	/** Plays a track of the playlist; an invalid index resumes a paused track or plays the current one. */
	private void play(int index) {
		if (playlist == null) {
			return;
		}
		if (!playlist.isValidIndex(index)) {
			// The fallback is the list's current index, or 0 when that too is out of range.
			index = playlist.isValidIndex(playlist.currentIndex()) ? playlist.currentIndex() : 0;
		}
		// Resuming needs the same index and the same URL. Anything else restarts a track from the
		// beginning.
		if (state == PlayerState.Paused && index == playlist.currentIndex() && AudioItem.isSame(currentItem, playlist.itemAt(index))) {
			player.start();
			setState(PlayerState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		startTrack();
	}

	/** Starts the playlist's current track from the beginning. */
	private void startTrack() {
		// The old player is released first, so at most one MediaPlayer exists.
		release();
		currentItem = playlist.currentItem();
		if (currentItem == null) {
			setState(PlayerState.Stopped);
			return;
		}
		broadcast(new Intent("com.obmedor.music.broadcast.TRACK_CHANGED"));
		broadcastNowPlaying(getTrackTitle());
		player = new MediaPlayer();
		player.setAudioAttributes(new AudioAttributes.Builder()
				.setUsage(AudioAttributes.USAGE_MEDIA)
				.setContentType(AudioAttributes.CONTENT_TYPE_MUSIC)
				.build());
		player.setOnPreparedListener(this);
		player.setOnCompletionListener(this);
		player.setOnErrorListener(this);
		try {
			if (currentItem.isAsset()) {
				// Folder "songs" and url "a.mp3" give the asset "songs/a.mp3".
				String path = playlist.folder != null && playlist.folder.length() > 0 ?
						playlist.folder + "/" + currentItem.url : currentItem.url;
				AssetFileDescriptor afd = getAssets().openFd(path);
				player.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
				// MediaPlayer does not need the descriptor once setDataSource returns.
				afd.close();
			} else {
				player.setDataSource(currentItem.url);
			}
			// Preparing is broadcast before prepareAsync, and onPrepared later starts playback.
			setState(PlayerState.Preparing);
			player.prepareAsync();
		} catch (IOException | RuntimeException e) {
			fail(getTrackTitle() + ": " + e.getMessage());
		}
	}

	private void stop() {
		release();
		setState(PlayerState.Stopped);
	}

	private void release() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void fail(String message) {
		release();
		setState(PlayerState.Stopped);
		Intent intent = new Intent("com.obmedor.music.broadcast.ERROR");
		intent.putExtra("com.obmedor.music.extra.ERROR_MESSAGE", message);
		broadcast(intent);
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		mp.start();
		setState(PlayerState.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mp) {
		// When the list gives no next track, playback stops and the player is released.
		if (playlist != null && playlist.advance(Playlist.AdvanceMode.AUTOMATIC)) {
			startTrack();
		} else {
			stop();
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		fail(getTrackTitle() + ": error " + what + " (" + extra + ")");
		// Returning true marks the error handled, so MediaPlayer does not also call onCompletion.
		return true;
	}

	PlayerState getState() {
		return state;
	}

	String getTrackTitle() {
		if (currentItem == null) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.url;
	}

	private boolean isPrepared() {
		// Position and duration are read only while playing or paused, and are -1 otherwise.
		return player != null && (state == PlayerState.Playing || state == PlayerState.Paused);
	}

	int getPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	boolean isPlaying() {
		return state == PlayerState.Playing;
	}

	boolean isPaused() {
		return state == PlayerState.Paused;
	}

	/** True when no paused track is held, so that auto-play may start. */
	boolean isActive() {
		return state != PlayerState.Paused;
	}

	boolean isStreaming() {
		return isPlaying() && currentItem != null && currentItem.isUrl();
	}

	boolean hasTrack() {
		return currentItem != null && state != PlayerState.Stopped;
	}

	AudioItem getCurrentItem() {
		return currentItem;
	}

	void seek(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			Intent intent = new Intent("com.obmedor.music.broadcast.POSITION_CHANGED");
			intent.putExtra("com.obmedor.music.extra.SEEK_POSITION", position);
			broadcast(intent);
		}
	}

	void setRepeatMode(Playlist.RepeatMode repeatMode) {
		if (playlist != null) {
			playlist.repeatMode = repeatMode;
		}
	}

	Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
	}

	Playlist.PlayOrder getShuffleMode() {
		return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
	}

	/** The manager loaded a list: a running service that holds or awaits that list takes it. */
	static void notifyLoaded(Playlist playlist) {
		handOver(playlist);
	}

	/** The manager expanded a list: a running service that holds that list takes it. */
	static void notifyExpanded(Playlist playlist) {
		handOver(playlist);
	}

	private static void handOver(final Playlist list) {
		// Posted to the main thread, where every other field access runs. Empty lists are ignored.
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				AudioService service = running;
				if (service != null && list != null && list.size() > 0) {
					service.adopt(list);
				}
			}
		});
	}

	/** Goes on with the current track in a new copy of the same list, or plays the awaited track. */
	private void adopt(Playlist list) {
		// An awaited list takes precedence. A new copy of the held list keeps the current track's
		// place when its URL is found, and otherwise keeps the copy's own index.
		if (list.playlistId != null && list.playlistId.equals(pendingPlaylistId)) {
			pendingPlaylistId = null;
			playlist = list;
			play(pendingIndex);
		} else if (list.isSameAs(playlist)) {
			for (int n = 0; currentItem != null && n < list.size(); n++) {
				if (AudioItem.isSame(currentItem, list.itemAt(n))) {
					list.setCurrentIndex(n);
					break;
				}
			}
			playlist = list;
		}
	}

	private void setState(PlayerState newState) {
		state = newState;
		if (playlist != null) {
			// The playlist mirrors the state so that holders of the list can read it.
			playlist.playerState = newState;
		}
		Intent intent = new Intent("com.obmedor.music.broadcast.STATE_CHANGED");
		intent.putExtra("com.obmedor.music.extra.STATE", newState.name());
		// PLAYER_TYPE is whatever the last started intent gave, or 0.
		intent.putExtra("com.obmedor.music.extra.PLAYER_TYPE", playerType);
		broadcast(intent);
	}

	private void broadcastNowPlaying(String text) {
		Intent intent = new Intent("com.obmedor.music.broadcast.NOW_PLAYING_TEXT_CHANGED");
		intent.putExtra("com.obmedor.music.extra.NOW_PLAYING_TEXT", text);
		broadcast(intent);
	}

	private void broadcast(Intent intent) {
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(intent);
	}
}
