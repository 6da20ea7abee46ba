/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread
 * and reports each outcome as a local broadcast. A LOAD reads a file through
 * Playlist.PlaylistLoader and rejects it when too old; on success it hands the playlist to
 * AudioService and keeps it in the static sharedPlaylist. An EXPAND builds a new playlist from
 * that shared one plus four resource string arrays, and a SAVE writes the shared playlist to a
 * file. setStatus records progress in a field and in SharedPreferences, so the static helpers can
 * report it without binding to the service. CANCEL is caught in onStartCommand on the main thread,
 * where it flags the loader and builder that the worker checks after loading or building.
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

/**
 * IntentService to load, expand and save playlists in the background.
 *
 */
public class Radio257893_PlaylistManager extends IntentService {
    
    /**
     * Set in onCreate and used for every result and error broadcast, so these stay inside the app
     * process.
     */
    private LocalBroadcastManager broadcastManager;
    
    /**
     * Written by CANCEL on the main thread and read on the worker thread, hence volatile. Nothing
     * resets it, so once set, later LOAD or EXPAND intents handled by this instance report
     * cancellation.
     */
    private volatile boolean cancelled;
    /**
     * Last status passed to setStatus; it becomes the STATUS extra of broadcasts, and onDestroy
     * checks it so a running save is not cancelled.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    /**
     * Replaced on each load and each save, and kept in a field so CANCEL and onDestroy can mark it
     * cancelled.
     */
    private volatile Playlist.PlaylistLoader loader; 
    private volatile Playlist.PlaylistBuilder builder; 
    
    /**
     * Static, so it outlives the service instance; set after a successful load or expand and read
     * as the input of EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist;
    /**
     * The action and broadcast names used below begin with this prefix.
     */
    public static String getPrefix() {
        return "com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.";
    }

    public Radio257893_PlaylistManager() {
        // The name is given to the IntentService worker thread.
        super("Radio257893_PlaylistManager");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained before any intent is handled, so onHandleIntent can broadcast without a null
        // check.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * @see android.app.Service#onDestroy()
     */
    @Override
    public void onDestroy() {
    	// During a save the loader holds the playlist being written, so it is left alone;
    	// otherwise a loader still loading or running is marked CANCELLED.
    	if (status != PlaylistStatus.SAVING && loader != null && (loader.isLoading() || loader.isRunning())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    	}
    	if (builder != null && (builder.isRunning() || builder.isPending())) {
			builder.cancel();
    	}
    	// Called last so the cancellation flags are set before IntentService shuts down its
    	// worker.
    	super.onDestroy();
    }    
    
    /* (non-Javadoc)
     * @see android.app.IntentService#onHandleIntent(android.content.Intent)
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.action.LOAD".equals(action)) {
                // Set first so isLoadingOrExpanding reports true while the file is read.
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
                // Without the extra the limit is 86400000 ms, 24 hours; createLoadIntent passes 0,
                // which turns the age check off.
                long maxAgeMillis = intent.getLongExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
                // A null name reaches broadcastError as null, so that error broadcast has no
                // FILENAME extra.
                if (filename == null || "".equals(filename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
	                Playlist playlist = loadPlaylistFile(filename, maxAgeMillis);
	                // CANCEL may arrive while the file is read, so all three cancel sources are
	                // checked after the load returns.
	                if (!cancelled && 
	                    (loader == null || !loader.isCancelled()) && 
	                    (builder == null || !builder.isCancelled())) {
		                if (playlist != null) {
		                	// AudioService receives the playlist only once no cancel came in.
		                	AudioService.onPlaylistLoaded(playlist);
		                	if (playlist != null) {
			                    Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_LOADED");
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    // Stored before broadcasting because the broadcast carries only
			                    // the id; receivers fetch the playlist through getSharedPlaylist.
			                    // The status stays FRESH as loadPlaylistFile set it.
			                    sharedPlaylist = playlist;
	                            broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
	                            broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                    broadcastManager.sendBroadcast(broadcastIntent);
		                	}
		                } else {
		                    // loadPlaylistFile left STALE, NOT_FOUND or ERROR_LOADING in status,
		                    // and that reason goes out as the STATUS extra.
		                    Intent broadcastIntent = new Intent();
		                    broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
		                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		                    broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
		                    broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
		                	broadcastManager.sendBroadcast(broadcastIntent);
		                }
	                } else {
                		// A playlist that was read is dropped here and sharedPlaylist keeps its
                		// old value.
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
	                    broadcastError(filename, null);
	                }
                }
            } else if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.action.EXPAND".equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist playlist = null;
            	// Copied into a local so a call to setSharedPlaylist during the build does not
            	// change the input.
            	Playlist originalPlaylist = sharedPlaylist;
            	if (originalPlaylist != null) {
                	String playlistId = originalPlaylist.id;
	            	int filesResid = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID", 0);
	            	int titlesResid = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID", 0);
	            	int descriptionsResid = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
	            	int trackTypesResid = intent.getIntExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
	            	String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
	            	// Requires the extra to be true and the name not to be empty; a null name
	            	// passes here, and savePlaylist then reports ERROR_SAVING.
	            	boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);
	            	if (!cancelled) {
		                if (originalPlaylist != null) {
			                Resources resources = getResources();
			                if (resources != null) {
			                	// A fresh builder for each expand takes the original's id and
			                	// title and is stored in the field so CANCEL can reach it during
			                	// the build.
			                	builder = new Playlist.PlaylistBuilder(originalPlaylist.id, originalPlaylist.title);
			                	if (builder != null) {
					                String[] files = resources.getStringArray(filesResid);
					                String[] titles = resources.getStringArray(titlesResid);
					                String[] descriptions = resources.getStringArray(descriptionsResid);
					                String[] trackTypes = resources.getStringArray(trackTypesResid);
					                playlist = builder.addTracks(files, titles, descriptions, trackTypes).build();
			                	}
			                }
		                } else {
		                	// Not reachable: originalPlaylist was already checked above
		                }
	            	} else {
	            		// Cancelled before building: nothing is built and the service returns
	            		// without touching sharedPlaylist.
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, originalPlaylist.id);
	                    return;
	                }
	            	// A CANCEL during the build discards any result, even a complete one.
	            	if (builder != null && builder.isCancelled()) {
	            		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
	                    broadcastError(null, playlistId);
	            	} else {
		                if (playlist != null) {
		                	setStatus(PlaylistStatus.EXPANDED);
	                        // AudioService gets the expanded playlist, before sharedPlaylist is
	                        // replaced by it.
	                        AudioService.onPlaylistExpanded(playlist);
		                	if (playlist != null) {
			                    Intent broadcastIntent = new Intent();
			                    broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			                    sharedPlaylist = playlist;
	                            broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
			                    broadcastManager.sendBroadcast(broadcastIntent);
		                	}
		                	// Runs after the EXPANDED broadcast; savePlaylist moves the status on
		                	// to SAVING and then SAVED or ERROR_SAVING.
		                	if (saveAfterExpanding) {
		                		savePlaylist(playlist, filename);
		                	}
		                } else {
		                	setStatus(PlaylistStatus.ERROR_EXPANDING);
		                    broadcastError(null, playlistId);
		                }
	            	}
	            } else {
	            	// No loaded playlist to expand, so the error carries only STATUS.
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
	                broadcastError(null, null);
	            }
            } else if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.action.SAVE".equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
            	String filename = intent.getStringExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME");
            	// If nothing has been loaded or expanded, sharedPlaylist is null and savePlaylist
            	// reports ERROR_SAVING.
            	savePlaylist(sharedPlaylist, filename);
            } else if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.action.CANCEL".equals(action)) {
            	// Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	// Runs on the main thread before the intent is queued, so CANCEL takes effect while the
    	// worker is still busy with earlier work.
    	if (intent != null) {
    		String action = intent.getAction();
    		if ("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.action.CANCEL".equals(action)) {
            	cancelled = true;
    			if (loader != null) {
    				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    			}
    			if (builder != null) {
    				builder.cancel();
    			}
    			// Ending the service runs onDestroy, which repeats the cancel checks on loader and
    			// builder.
    			stopSelf();
    		}
    	}
    	// The CANCEL intent is still queued; onHandleIntent ignores it.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Returns the playlist or null; on null, status tells why. Example with a 24-hour limit: a
     * timestamp 90000000 ms before now gives age 90000000 > 86400000, so STALE; a timestamp in the
     * future gives a negative age and is also STALE; a limit of 0 skips the check.
     */
    private Playlist loadPlaylistFile(String filename, long maxAgeMillis) {
    	Playlist playlist = null;
    	loader = new Playlist.PlaylistLoader();
		if (loader != null) {
	    	PlaylistStatus failedStatus = null;
			try {
		    	// Taken before load so the time spent reading does not count toward the file's
		    	// age.
		    	long now = System.currentTimeMillis();
		    	loader.load(this, filename);
		    	if (loader.isCancelled() || loader.hasFailed()) {
		    		// A cancelled load leaves status at LOADING; the caller then sets
		    		// CANCELLED_LOADING.
		    		if (!loader.isCancelled()) {
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		}
		    		return playlist;
		    	} else {
			    	long lastModified = loader.timestamp;
			    	long age = now - lastModified;
			    	if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
				    	setStatus(PlaylistStatus.STALE);
					    return null;
				    } else {
				    	playlist = loader.getPlaylist(this);
				    	setStatus(PlaylistStatus.FRESH);
				    }
		    	}
			} catch (FileNotFoundException fnfe) {
		    	failedStatus = PlaylistStatus.NOT_FOUND;
		    } catch (IOException ioe) {
				ioe.printStackTrace();
		    	failedStatus = PlaylistStatus.ERROR_LOADING;
		    }
			if (failedStatus != null) {
				setStatus(failedStatus);
			}
		}
    	return playlist;
    }

    /**
     * Wraps the playlist in a new loader held in the field, which lets onDestroy see it during
     * SAVING. PLAYLIST_SAVED is sent only when save returns without an exception.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	if (playlist != null && filename != null && !"".equals(filename)) {
	    	setStatus(PlaylistStatus.SAVING);
	    	loader = new Playlist.PlaylistLoader(playlist);
	    	if (loader != null) {
		    	PlaylistStatus failedStatus = null;
		    	try {
					loader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);
				    Intent broadcastIntent = new Intent();
				    broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.PLAYLIST_SAVED");
				    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
				    broadcastManager.sendBroadcast(broadcastIntent);
		    	} catch (IOException ioe) {
		    		ioe.printStackTrace();
		    		failedStatus = PlaylistStatus.ERROR_SAVING;
		    	}
				if (failedStatus != null) {
					setStatus(failedStatus);
			        broadcastError(filename, null);
				}
	    	}
    	} else {
    		// A null playlist or a null or empty name is rejected without writing anything.
    		setStatus(PlaylistStatus.ERROR_SAVING);
	        broadcastError(filename, null);
    	}
    }
    
    private void setStatus(PlaylistStatus status) {
    	this.status = status;
		// commit writes synchronously, so getStatus called from another component right afterwards
		// sees the new value.
		SharedPreferences preferences = getSharedPreferences("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
    }
    
    /**
     * STATUS comes from the field, so each caller sets the status before calling. Null filename or
     * id are left out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.broadcast.ERROR");
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS", status.name());
        if (filename != null) {
            broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID", playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
    }
    
    static PlaylistStatus getStatus(ContextWrapper context) {
    	// UNKNOWN when no status has been stored yet.
    	PlaylistStatus status = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager", Context.MODE_PRIVATE);
		if (preferences != null && preferences.contains("STATUS")) {
			status = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		}
		return status;
    }
    
    static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent("com.mivorio.dev665279.app975260.Radio257893.PlaylistManager.action.LOAD", null, context, Radio257893_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME", filename);
        // An age limit of 0 makes the load accept the file however old it is.
        intent.putExtra("com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }
    
    static Playlist getSharedPlaylist() {
    	return sharedPlaylist;
    }
    
    static void setSharedPlaylist(Playlist playlist) {
    	sharedPlaylist = playlist;
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	// Reads the stored status rather than the field, so it works from any ContextWrapper, even
    	// when no service instance exists.
    	PlaylistStatus status = Radio257893_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = Radio257893_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = Radio257893_PlaylistManager.getStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }
    
}
