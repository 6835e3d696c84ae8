/*
 * An IntentService that loads, expands and saves playlists on its worker thread, one queued intent
 * at a time, and reports each outcome as a local broadcast. The static currentPlaylist is shared
 * state: a successful load or expansion replaces it, and EXPAND and SAVE read it. Each status
 * change is also written to SharedPreferences, so the static getStatus helpers can read it from
 * other components. CANCEL is handled in onStartCommand on the main thread. It marks the loader
 * and expander in use as cancelled, and the worker checks those states after each step.
 */
package com.obmedor.music;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.obmedor.music.Playlist.PlaylistExpander;
import com.obmedor.music.Playlist.PlaylistLoader;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio545596_PlaylistManager extends IntentService 
{
	/**
	 * Static, so it outlives the service instance, which IntentService stops once its queue is
	 * empty.
	 */
	private static Playlist currentPlaylist = null;
	/**
	 * Volatile because the worker thread writes it while onStartCommand and onDestroy, on the main
	 * thread, read and cancel it.
	 */
	private volatile PlaylistLoader playlistLoader = null;
	private volatile PlaylistExpander playlistExpander = null;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set only by CANCEL; checked after a load and before an expansion starts.
	 */
	private volatile boolean cancelled = false;
	private LocalBroadcastManager broadcaster = null;
	
	public Audio545596_PlaylistManager() 
	{
		super("Audio545596_PlaylistManager");
	}

	static void setCurrentPlaylist(Playlist playlist)
	{
		currentPlaylist = playlist;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// Every result path broadcasts through this, so it must be set before any intent is
		// handled.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy()
	{
		// While status is SAVING the loader is not marked cancelled; otherwise a loading or saving
		// loader is set to CANCELLED.
		if (status != PlaylistStatus.SAVING)
		{
			if ((playlistLoader != null) && 
					((playlistLoader.state == PlaylistLoader.LoaderState.LOADING) || 
							(playlistLoader.state == PlaylistLoader.LoaderState.SAVING)))
				playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
		}
		if ((playlistExpander != null) && 
				((playlistExpander.state == PlaylistExpander.ExpanderState.RUNNING) || 
						(playlistExpander.state == PlaylistExpander.ExpanderState.BUILDING)))
			playlistExpander.cancel();
		super.onDestroy();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// CANCEL must act here, because onHandleIntent runs intents in order and would reach it
		// only after the current job ends. The intent is still queued by super, where its branch
		// does nothing.
		if (intent != null)
		{
			final String action = intent.getAction();
			if ("com.obmedor.music.Audio545596.PlaylistManager.action.CANCEL".equals(action))
			{
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf(); 
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}
	
	@Override
	protected void onHandleIntent(Intent intent) 
	{
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ("com.obmedor.music.Audio545596.PlaylistManager.action.LOAD".equals(action)) 
		{
			Playlist playlist;
			setStatus(PlaylistStatus.LOADING);
			final String fileName = intent.getStringExtra("com.obmedor.music.PlaylistManager.extra.FILENAME");
			// The default limit, 86400000 ms, is 24 hours; createLoadIntent passes 0, which turns
			// the age check off.
			final long maxAgeMillis = intent.getLongExtra("com.obmedor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 
					86400000L);
			if ((fileName == null) || ("".equals(fileName)))
			{
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(fileName, null);
				return;
			}
			playlist = this.loadPlaylist(fileName, maxAgeMillis);
			// Checked whatever loadPlaylist returned, so a cancelled load sends ERROR with
			// CANCELLED_LOADING instead of a loaded or not-loaded broadcast.
			if ((cancelled) || 
					((playlistLoader != null) && (playlistLoader.isCancelled())) ||
					((playlistExpander != null) && (playlistExpander.isCancelled())))
			{
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(fileName, null);
				return;
			}
			// A null playlist means stale, not found or failed; the broadcast carries that status
			// name so receivers can tell these apart.
			if (playlist != null)
			{
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_LOADED");
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// Replaced before broadcasting, so receivers calling getCurrentPlaylist see the
				// new playlist.
				Audio545596_PlaylistManager.currentPlaylist = playlist;
				intentBroadcast.putExtra("com.obmedor.music.PlaylistManager.extra.FILENAME", fileName);
				intentBroadcast.putExtra("com.obmedor.music.PlaylistManager.extra.PLAYLIST_ID", playlist.playlistId);
				broadcaster.sendBroadcast(intentBroadcast);
			}
			else
			{
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra("com.obmedor.music.PlaylistManager.extra.STATUS", status.name());
				intentBroadcast.putExtra("com.obmedor.music.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intentBroadcast);
			}
		} 
		else if ("com.obmedor.music.Audio545596.PlaylistManager.action.EXPAND".equals(action)) 
		{
			setStatus(PlaylistStatus.EXPANDING);
			// Expands whatever currentPlaylist holds, so a load or setCurrentPlaylist must come
			// first.
			final Playlist parentPlaylist = currentPlaylist;
			if (parentPlaylist == null)
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
				return;
			}
			final String parentPlaylistId = parentPlaylist.playlistId;
			// The four extras are string-array resource ids for files, titles, descriptions and
			// types, and the caller must supply all four.
			final int pFilesId = intent.getIntExtra("com.obmedor.music.PlaylistManager.extra.FILES_RES_ID", 0);
			final int pTitlesId = intent.getIntExtra("com.obmedor.music.PlaylistManager.extra.TITLES_RES_ID", 0);
			final int pDescsId = intent.getIntExtra("com.obmedor.music.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
			final int pTypesId = intent.getIntExtra("com.obmedor.music.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
			final String fileName = intent.getStringExtra("com.obmedor.music.PlaylistManager.extra.FILENAME");
			// A null name passes the empty-string test, but savePlaylist then rejects it and
			// broadcasts ERROR_SAVING.
			final boolean save = (!"".equals(fileName)) && (intent.getBooleanExtra("com.obmedor.music.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
			Playlist newPlaylist = null;
			if (cancelled)
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentPlaylist.playlistId);
				return;
			}
			else if (parentPlaylist != null)
			{
				Resources res = getResources();
				if (res != null)
				{
					// Held in the field so that CANCEL and onDestroy can reach it while expand
					// runs; it copies the parent's title, description, file name and type.
					playlistExpander = new PlaylistExpander(parentPlaylist.playlistId, parentPlaylist.folder);
					if (playlistExpander == null)
						newPlaylist = null;
					else
					{
						final String[] files = res.getStringArray(pFilesId);
						final String[] titles = res.getStringArray(pTitlesId);
						final String[] descriptions = res.getStringArray(pDescsId);
						final String[] types = res.getStringArray(pTypesId);
						playlistExpander.title = parentPlaylist.title;
						playlistExpander.description = parentPlaylist.description;
						playlistExpander.fileName = parentPlaylist.fileName;
						playlistExpander.type = parentPlaylist.type;
						newPlaylist = playlistExpander.expand(files, titles, descriptions, types).finish();
					}
				}
			}
			// Checked before the result is used, so a cancelled expansion reports
			// CANCELLED_EXPANDING even if it built a playlist.
			if ((playlistExpander != null) && playlistExpander.isCancelled())
			{
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
				broadcastError(null, parentPlaylistId);
				return;
			}
			if (newPlaylist != null)
			{
				// The order is: set the status, notify AudioService with the parent, replace
				// currentPlaylist, broadcast, then save. The save runs on this worker afterwards,
				// sets SAVING and sends its own SAVED or ERROR broadcast.
				setStatus(PlaylistStatus.EXPANDED);
				AudioService.notifyExpanded(parentPlaylist);
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				Audio545596_PlaylistManager.currentPlaylist = newPlaylist;
				intentBroadcast.putExtra("com.obmedor.music.PlaylistManager.extra.PLAYLIST_ID", newPlaylist.playlistId);
				broadcaster.sendBroadcast(intentBroadcast);
				if (save)
					savePlaylist(newPlaylist, fileName);
				return;
			}
			else
			{
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, parentPlaylistId);
			}
		}
		else if ("com.obmedor.music.Audio545596.PlaylistManager.action.SAVE".equals(action))
		{
			this.setStatus(PlaylistStatus.SAVING);
			final String fileName = intent.getStringExtra("com.obmedor.music.PlaylistManager.extra.FILENAME");
			// A null currentPlaylist or an empty name ends in ERROR_SAVING.
			savePlaylist(currentPlaylist, fileName);
		} 
		else if ("com.obmedor.music.Audio545596.PlaylistManager.action.CANCEL".equals(action))
		{
			// Handled in onStartCommand()
		}
	}

	private Playlist loadPlaylist(String fileName, long maxAgeMillis)
	{
		Playlist playlist = null;
		playlistLoader = new PlaylistLoader();
		if (playlistLoader != null)
		{
			try
			{
				// The time is taken before loading. Example: with a limit of 86400000 and a file
				// saved 90000000 ms earlier, the age exceeds the limit, giving STALE. A negative
				// age is also STALE, and a limit of 0 accepts any age.
				long current = System.currentTimeMillis();
				playlistLoader.load(this, fileName);
				if ((playlistLoader.isCancelled()) || 
						(playlistLoader.state == PlaylistLoader.LoaderState.FAILED))
				{
					// A cancelled load gets its status from the caller; a failed one ends here.
					if (playlistLoader.state == PlaylistLoader.LoaderState.FAILED)
						setStatus(PlaylistStatus.ERROR_LOADING);
					return null;
				}
				long age = current - playlistLoader.loadTime;
				if ((maxAgeMillis > 0) && ((age < 0) || (age > maxAgeMillis)))
					setStatus(PlaylistStatus.STALE);
				else
				{
					playlist = new Playlist(playlistLoader, this);
					setStatus(PlaylistStatus.FRESH);
					// AudioService hears of the load before the caller sends its broadcast.
					AudioService.notifyLoaded(playlist);
				}
			}
			catch (FileNotFoundException e)
			{
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	private void savePlaylist(Playlist playlist, String fileName)
	{
		if ((playlist != null) && 
				(fileName != null) && 
				(!"".equals(fileName)))
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try
			{
				playlistLoader.state = PlaylistLoader.LoaderState.SAVING;
				DataOutputStream stream = null;
				try
				{
					// MODE_PRIVATE replaces any existing app-private file with this name.
					stream = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, Context.MODE_PRIVATE)));
					playlistLoader.save(stream);
					playlistLoader.state = PlaylistLoader.LoaderState.SAVED;
				}
				catch (IOException e)
				{
					playlistLoader.state = PlaylistLoader.LoaderState.FAILED;
					// Rethrown after marking FAILED, so the outer catch skips the success
					// broadcast and falls through to ERROR_SAVING.
					throw e;
				}
				finally
				{
					// The nested finally closes the stream even if flush throws; an exception from
					// either also reaches the outer catch.
					if (stream != null)
					{
						try
						{
							stream.flush();
						}
						finally
						{
							stream.close();
						}
					}
				}
				// Only this success path returns; a missing playlist or name and any IOException
				// fall through to the error below.
				setStatus(PlaylistStatus.SAVED);
				Intent intentBroadcast = new Intent();
				intentBroadcast.setAction("com.obmedor.music.Audio545596.PlaylistManager.broadcast.PLAYLIST_SAVED");
				intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
				intentBroadcast.putExtra("com.obmedor.music.PlaylistManager.extra.FILENAME", fileName);
				broadcaster.sendBroadcast(intentBroadcast);
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fileName, null);
	}
	
	private void setStatus(PlaylistStatus value)
	{
		status = value;
		// commit writes synchronously, so getStatus in other components sees the new value at
		// once.
		SharedPreferences prefs = getSharedPreferences("com.obmedor.music.Audio545596.PlaylistManager", Context.MODE_PRIVATE);
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}
	
	static PlaylistStatus getStatus(ContextWrapper context)
	{
		// UNKNOWN is returned when no status was ever written.
		PlaylistStatus value = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences("com.obmedor.music.Audio545596.PlaylistManager", Context.MODE_PRIVATE);
		if ((prefs != null) && (prefs.contains("STATUS")))
			value = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return value;
	}

	static boolean isExpanding(ContextWrapper context)
	{
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		// These helpers read the stored value, not the field, so they work without a service
		// instance.
		return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
	}

	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = getStatus(context);
		return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
	}
	
	static Intent createLoadIntent(Context context, String fileName)
	{
		Intent intent = new Intent("com.obmedor.music.Audio545596.PlaylistManager.action.LOAD", null, context, Audio545596_PlaylistManager.class);
		intent.putExtra("com.obmedor.music.PlaylistManager.extra.FILENAME", fileName);
		// A maximum age of 0 skips the age check, so any saved file loads as FRESH.
		intent.putExtra("com.obmedor.music.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	private void broadcastError(String fileName, String id)
	{
		Intent intentBroadcast = new Intent();
		intentBroadcast.setAction("com.obmedor.music.Audio545596.PlaylistManager.broadcast.ERROR");
		intentBroadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Every error broadcast carries the current status; the file name and id are added only
		// when non-null.
		intentBroadcast.putExtra("com.obmedor.music.PlaylistManager.extra.STATUS", status.name());
		if (fileName != null)
			intentBroadcast.putExtra("com.obmedor.music.PlaylistManager.extra.FILENAME", fileName);
		if (id != null)
			intentBroadcast.putExtra("com.obmedor.music.PlaylistManager.extra.PLAYLIST_ID", id);
		broadcaster.sendBroadcast(intentBroadcast);
	}
	
	public static String getActionPrefix()
	{
		// Action and broadcast names start with this; extra keys use a shorter prefix without
		// Audio545596.
		return "com.obmedor.music.Audio545596.PlaylistManager.";
	}
}
