/*
 * Loads, expands and saves a single playlist on the service's worker thread, and reports each
 * outcome through local broadcasts. `onHandleIntent` dispatches the LOAD, EXPAND and SAVE actions.
 * Every step records a `PlaylistStatus` in private SharedPreferences through `setStatus`, so the
 * static helpers can read progress without binding to the service. The last loaded or expanded
 * playlist sits in a static field that EXPAND and SAVE work on, so they need an earlier load or
 * `setCurrentPlaylist`. CANCEL is handled in `onStartCommand` on the main thread, which raises
 * flags that the worker checks after loading or building.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257917_PlaylistManager extends IntentService {
	private LocalBroadcastManager broadcaster;
	/**
	 * The loader, expander, status and cancel fields are volatile because the worker thread writes
	 * them while `onStartCommand` and `onDestroy` read or change them from the main thread.
	 */
	private volatile Playlist.PlaylistBuilder playlistExpander;
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile PlaylistStatus status;
	private volatile boolean cancelled;
	
	/**
	 * Static, so the playlist outlives any one service instance for as long as the process lives,
	 * and other classes reach it through `getCurrentPlaylist`.
	 */
	static private Playlist currentPlaylist;
	
	public Radio257917_PlaylistManager() {
		super("Radio257917_PlaylistManager");	
		this.status = PlaylistStatus.UNKNOWN;
	}
	
	/**
	 * Passing a max age of 0 makes `loadPlaylist` accept a file of any age. An intent without that
	 * extra falls back to 86400000 ms, which is one day.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent intent = new  Intent(getActionPrefix() + "action.LOAD", null, context, Radio257917_PlaylistManager.class);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
		return intent;
	}
	
	/**
	 * Returns null when the file is stale, missing, unreadable, cancelled or has an error. A
	 * cancel leaves the status at whatever it was before; an error sets ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAge) {
		Playlist loadedPlaylist = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			PlaylistStatus newStatus;
			try {
				// The time is taken before loading, so the time spent reading the file doesn't
				// count toward its age.
				long nowMillis = System.currentTimeMillis();
				playlistLoader.load(Radio257917_PlaylistManager.this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// For example, now = 1000000 and timestamp = 400000 give an age of 600000,
					// which passes a one-day limit. A timestamp in the future gives a negative
					// age, which counts as stale whenever maxAge is above 0.
					long fileAge = nowMillis - playlistLoader.timestamp;
					if (maxAge <= 0 || (fileAge >= 0 && fileAge <= maxAge)) {
						loadedPlaylist = playlistLoader.getPlaylist(Radio257917_PlaylistManager.this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				} else if (!playlistLoader.isCancelled()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
				// Returning inside the try means that only the two catch paths reach the
				// `setStatus` call below.
				return loadedPlaylist;
			} catch (FileNotFoundException e) {
				newStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				newStatus = PlaylistStatus.ERROR_LOADING;
			}
			setStatus(newStatus);
		}
		return loadedPlaylist;
	}
	
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus statusValue = PlaylistStatus.UNKNOWN;
		// The preferences file is named after the action prefix without its trailing dot, the same
		// name `setStatus` writes to. If the stored text isn't an enum constant name, `valueOf`
		// throws `IllegalArgumentException`.
		final SharedPreferences settings = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				statusValue = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		return statusValue;
	}
	
	static public String getActionPrefix() {
		return "com.mivorio.dev665279.app975260.Radio257917.PlaylistManager.";
	}
	
	static /* package */ void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	/**
	 * A null playlist or a null or empty filename skips the save entirely and ends as ERROR_SAVING
	 * with an error broadcast. Only a save with no exception sets SAVED and sends PLAYLIST_SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
					playlistLoader.save(Radio257917_PlaylistManager.this, filename);
					setStatus(PlaylistStatus.SAVED);
					final Intent savedIntent = new Intent();
					savedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
					savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					savedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(savedIntent);
					// This return keeps a successful save from falling through to the error path
					// below.
					return;			
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		// Error
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		// The field is updated first, so `broadcastError` and the NOT_LOADED intent, which read
		// `status`, carry the new value.
		status = newStatus;
		final SharedPreferences settings = getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				// `commit` writes synchronously, so `readStatus` called from another component
				// sees the new status as soon as this returns.
				editor.commit();
			}
		}
	}

	private void broadcastError(String filename, String playlistId) {
	    final Intent errorIntent = new Intent();
	    errorIntent.setAction(getActionPrefix() + "broadcast.ERROR");
	    errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
	    // The status sent is whatever `setStatus` stored last, so callers must set the error
	    // status before broadcasting.
	    errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
	    if (filename != null) errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
	    if (playlistId != null) errorIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
	    broadcaster.sendBroadcast(errorIntent);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These three helpers read the persisted status rather than the instance field, which is why
	 * they work as statics from any ContextWrapper.
	 */
	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = readStatus(context);
		return managerStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = readStatus(context);
		return managerStatus == PlaylistStatus.LOADING || managerStatus == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus managerStatus = readStatus(context);
		return managerStatus == PlaylistStatus.SAVING || managerStatus == PlaylistStatus.EXPANDING;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcaster must be set here before any intent is handled, since every result path
		// sends through it.
		broadcaster = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Cancel the loader unless a save is in progress
		if (status != PlaylistStatus.SAVING && playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
			// The loader's state is set directly, the same way a CANCEL does it.
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		// Cancel an expansion still in progress
		if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
			playlistExpander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.LOAD").equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// An intent built elsewhere without a max age gets the one-day limit instead of
				// the unlimited 0 that `createLoadIntent` passes.
				long maxAge = intent.getLongExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);  
				if (filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Load into memory
				Playlist loadedPlaylist = loadPlaylist(filename, maxAge);
				// This is checked after the load because CANCEL arrives on another thread. A
				// cancel raised during the load overrides whatever status `loadPlaylist` set.
				if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				if (loadedPlaylist != null) {
					// `AudioService` is told first. `currentPlaylist` is then replaced before the
					// broadcast, so receivers calling `getCurrentPlaylist` see the new playlist.
					AudioService.onPlaylistLoaded(loadedPlaylist);
					if (loadedPlaylist != null) {
						final Intent loadedIntent = new Intent();
						loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = loadedPlaylist;
						loadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
	                    loadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
						broadcaster.sendBroadcast(loadedIntent);
					}
				} else {
					// Not loaded (stale, missing or unreadable)
					final Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status extra tells receivers why nothing loaded: STALE, NOT_FOUND or
					// ERROR_LOADING, as set in `loadPlaylist`.
					notLoadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
					notLoadedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
					broadcaster.sendBroadcast(notLoadedIntent);
				}
			} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Expansion works on the static playlist. If none is loaded, it ends at the final
				// else with ERROR_EXPANDING and no playlist id.
				Playlist expandingPlaylist = currentPlaylist;
				if (expandingPlaylist != null) {
                    final String id = expandingPlaylist.id;
				    // Missing extras leave 0, which is not a valid resource id, so
				    // `getStringArray` below would throw `Resources.NotFoundException`.
				    int filesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
				    int titlesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);				    
				    int descriptionsResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
				    int typesResId = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
		            String[] files = null;	
		            String[] titles = null;
		            String[] descriptions = null;
		            String[] trackTypes = null;
				    String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				    // A null filename passes the empty check, so the boolean extra alone decides.
				    // `savePlaylist` then rejects the null and sets ERROR_SAVING.
				    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
				    Playlist expandedPlaylist = null;
	                if (cancelled) {
	                   // Cancelled before expanding started
	                   setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                   broadcastError(null, expandingPlaylist.id);
	                   return;
	                } else if (expandingPlaylist != null) {
                        final Resources r = getResources();
                        if (r != null) {
                            // The builder starts from the current playlist's id and title, and the
                            // next lines copy its other metadata. The four string arrays are then
                            // passed to `addTracks` together.
                            playlistExpander = new Playlist.PlaylistBuilder(expandingPlaylist.id, expandingPlaylist.title);
                            if (playlistExpander != null) {
                                files = r.getStringArray(filesResId);
                                titles = r.getStringArray(titlesResId);
                                descriptions = r.getStringArray(descriptionsResId);
                                trackTypes = r.getStringArray(typesResId);
                                playlistExpander.description = expandingPlaylist.description;
                                playlistExpander.author = expandingPlaylist.author;
                                playlistExpander.imageUrl = expandingPlaylist.imageUrl;
                                playlistExpander.category = expandingPlaylist.category;
                                expandedPlaylist = playlistExpander.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
	                }
	                // A cancel that lands while tracks are being built wins over a finished
	                // result, and the built playlist is discarded.
	                if (playlistExpander != null && playlistExpander.isCancelled()) {
	                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, id);
	                } else if (expandedPlaylist != null) {
	                    setStatus(PlaylistStatus.EXPANDED);
	                    AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
					    	final Intent expandedIntent = new Intent();
					    	expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
					    	expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					    	// The expanded playlist replaces the loaded one before receivers are
					    	// notified.
					    	currentPlaylist = expandedPlaylist;
					    	expandedIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
					    	broadcaster.sendBroadcast(expandedIntent);
						}
						// Saving here moves the status on from EXPANDED to SAVING and then to
						// SAVED or ERROR_SAVING, so readers see the save's outcome last.
						if (saveAfterExpanding) {
							savePlaylist(expandedPlaylist, filename);
						}
				    } else {
				        setStatus(PlaylistStatus.ERROR_EXPANDING);
		    			 broadcastError(null, id);
				    }	
	            } else {
	                setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }	
			} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
				// With no playlist loaded, `savePlaylist` records ERROR_SAVING and broadcasts an
				// error for the filename.
				savePlaylist(currentPlaylist, filename);
			} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Nothing to do; cancellation is handled in onStartCommand()
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				// Interrupt loading or expanding (see also onDestroy())
				cancelled = true;
				if (playlistLoader != null) {
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				// Stopping the service leads to `onDestroy`, which cancels the loader and expander
				// again if they are still pending or running.
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
