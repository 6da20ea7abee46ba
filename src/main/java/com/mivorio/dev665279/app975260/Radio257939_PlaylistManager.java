/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome as a local broadcast whose action starts with ACTION_PREFIX. A load
 * reads a file through Playlist.PlaylistLoader and accepts it only if its timestamp falls within
 * the requested age. An expand rebuilds the current playlist with tracks from four string-array
 * resources and can then save it. Each step writes a PlaylistStatus to shared preferences, so
 * static helpers can read progress without a service instance. A loaded or expanded playlist is
 * kept in a static field and also handed to AudioService, and a cancel intent is acted on in
 * onStartCommand before the worker thread reaches it.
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
 * An {@link IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Radio257939_PlaylistManager extends IntentService {
    /**
     * Ends with a dot so the suffixes below read as dotted names; PREFERENCES relies on that
     * trailing character.
     */
    private static final String ACTION_PREFIX = "com.mivorio.dev665279.app975260.Radio257939.PlaylistManager.";

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Actions that receivers register for; ERROR always carries EXTRA_STATUS, plus the filename or
     * playlist id when broadcastError is given them.
     */
    private static class BROADCAST_TYPE {
        static final String ERROR = ACTION_PREFIX + "broadcast.ERROR";

        static final String PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
        static final String PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

        static final String PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
        static final String PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
    }

    /**
     * Request actions dispatched in onHandleIntent; CANCEL is also intercepted earlier in
     * onStartCommand.
     */
    private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Drops the last character of the prefix, its trailing dot, to name the preferences file.
     */
    private static final String PREFERENCES = ACTION_PREFIX.substring(0,ACTION_PREFIX.length() - 1);
    private static final String PREFERENCE_KEY_STATUS = "STATUS";

    /**
     * Mirrored to shared preferences by setStatus, so the static
     * isLoadingOrExpanding/isSavingOrExpanding/isExpanding checks can read it without a service
     * instance.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    // Extras use a shorter prefix than the actions and broadcasts
    private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.";

    /**
     * The four resource-id extras read in the expand branch default to 0 when absent.
     */
    private static final String EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";

    /**
     * Static, so the playlist outlives the service instance that loaded or expanded it; the other
     * handlers read it through getCurrentPlaylist.
     */
    private static Playlist currentPlaylist;
    /**
     * Volatile because onStartCommand and onDestroy run on the main thread and read or cancel
     * these tasks while the worker thread is using them.
     */
    private volatile Playlist.PlaylistLoader loadTask;
	private volatile Playlist.PlaylistBuilder expandTask;
	/**
	 * Set only by a cancel intent in onStartCommand; the load and expand branches check it after
	 * or before their work.
	 */
	private volatile boolean cancelled;
	
	private LocalBroadcastManager broadcastManager;

    public Radio257939_PlaylistManager() {
        super("Radio257939_PlaylistManager");
    }

    /**
     * Callers start the service with this intent; a null or empty filename makes onHandleIntent
     * set ERROR_LOADING and broadcast ERROR.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent intent = new Intent(ACTION_LOAD, null, context, Radio257939_PlaylistManager.class);
    	intent.putExtra(EXTRA_FILENAME, filename);
    	intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);  // 0 => never expires
		return intent;
    }
    
    /**
     * Returns null when the file is stale, missing, unreadable, failed or the load was cancelled;
     * the reason is left in status.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
    	// Stored in the field rather than a local so a cancel in onStartCommand or onDestroy can
    	// reach the running loader.
    	Playlist playlist = null;
    	loadTask = new Playlist.PlaylistLoader();
    	if (loadTask != null) {
    		try {
    			// Taken before the load, so age is measured from when the request started rather
    			// than when reading finished.
    			long now = System.currentTimeMillis();
    			loadTask.load(this, filename);
    			// A cancelled loader that has not failed leaves status as LOADING and returns
    			// null; the caller detects the cancel through loadTask.isCancelled.
    			if (!loadTask.isCancelled() && !loadTask.hasFailed()) {
    				long age = now - loadTask.timestamp;
    				// Example: maxAge 86400000 and a timestamp 3600000 ms before now give age
    				// 3600000, which is within range, so FRESH; a timestamp later than now gives a
    				// negative age and STALE unless maxAge is 0 or less.
    				if (maxAge <= 0L || (age >= 0L && age <= maxAge)) {
    					playlist = loadTask.getPlaylist(this);
    					setStatus(PlaylistStatus.FRESH);
    				} else {
    					setStatus(PlaylistStatus.STALE);
    				}
    			} else if (loadTask.hasFailed()) {
    				setStatus(PlaylistStatus.ERROR_LOADING);
    			}
    		} 
    		catch (FileNotFoundException e) { setStatus(PlaylistStatus.NOT_FOUND); }
    		catch (IOException e) {
    			e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
    		}
    	}
    	return playlist;
    }

    /**
     * Returns UNKNOWN when no status was ever written; Enum.valueOf throws
     * IllegalArgumentException if the stored string is not a PlaylistStatus constant name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        if ((preferences != null) && preferences.contains(PREFERENCE_KEY_STATUS)) {
        	status = PlaylistStatus.valueOf(preferences.getString(PREFERENCE_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the persisted value, so it reports the last status written by any instance, even after
     * the service has stopped.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
        return (status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
    	PlaylistStatus status = readStatus(context);
    	return (status == PlaylistStatus.EXPANDING);
    }

    /**
     * Null playlist, null filename or empty filename skips straight to ERROR_SAVING and an ERROR
     * broadcast carrying the filename; an IOException from save ends the same way.
     */
    private void savePlaylist(Playlist playlist, String filename) {
    	boolean badParam = ((playlist == null) || (filename == null) || filename.equals(""));
    	if (!badParam) {
    		try {
    			setStatus(PlaylistStatus.SAVING);
    			// Reuses the loadTask field, which is why onDestroy checks for SAVING before
    			// cancelling that task.
    			loadTask = new Playlist.PlaylistLoader(playlist);
        		if (loadTask == null) {
        			return;
        		}
        		loadTask.save(this, filename);
        		// SAVED is written before PLAYLIST_SAVED is sent, so a receiver calling readStatus
        		// sees the final state.
        		setStatus(PlaylistStatus.SAVED);
    			Intent intent = new Intent();
    			intent.setAction(BROADCAST_TYPE.PLAYLIST_SAVED);
    			intent.addCategory(Intent.CATEGORY_DEFAULT);
    			intent.putExtra(EXTRA_FILENAME, filename);
    			broadcastManager.sendBroadcast(intent);
        		return;
			} 
        	catch (IOException e) { e.printStackTrace(); }
    	}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
    }

    private void setStatus(PlaylistStatus statusValue) {
    	// The field is set first because broadcastError and the not-loaded broadcast read it right
    	// after.
    	this.status = statusValue;
        SharedPreferences preferences = getSharedPreferences(PREFERENCES,Context.MODE_PRIVATE);
        if (preferences != null) {
        	SharedPreferences.Editor prefsEditor = preferences.edit();
        	if (prefsEditor != null) {
        		prefsEditor.putString(PREFERENCE_KEY_STATUS, statusValue.name());
    		    // commit writes synchronously, so a readStatus call right after this returns sees
    		    // the new value.
    		    prefsEditor.commit();
        	}
        }
    }
    
    private void broadcastError(String filename, String playlistId) {
    	Intent intent = new Intent();
		intent.setAction(BROADCAST_TYPE.ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
    	// Reads the field, so callers must call setStatus with the failure reason before this.
    	intent.putExtra(EXTRA_STATUS, status.name());
    	if (filename != null)
    		intent.putExtra(EXTRA_FILENAME, filename);
    	if (playlistId != null)
    		intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(intent);		            		
    }
    
    @Override
    public void onCreate() {
   		super.onCreate();
   		// Created before any intent is handled, so every broadcast in onHandleIntent has a manager
   		// to send through.
   		broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
	public void onDestroy() {
		// An in-progress load is marked cancelled, but not while saving, since a save uses the
		// same loadTask field and must not be interrupted.
		if ((status != PlaylistStatus.SAVING) && (loadTask != null) && (loadTask.isRunning() || loadTask.isPending())) {
        	loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if ((expandTask != null) && (expandTask.isRunning() || expandTask.isPending())) {
    		expandTask.cancel();
    	}
		super.onDestroy();
	}

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The 24-hour default applies only when the extra is missing; createLoadIntent
                // always supplies 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L); // 24 hours
                boolean badParam = ((filename == null) || filename.equals(""));
                if (badParam) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
                }
        		else { 
        			Playlist playlist = loadPlaylist(filename, maxAge); // May cancel 
					// Any cancel signal wins over a playlist that loadPlaylist may still have
					// returned.
					if (cancelled || 
							((loadTask != null) && loadTask.isCancelled()) ||
							((expandTask != null) && expandTask.isCancelled())) { // Cancel requested
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					} 
					else if (playlist != null) {
                		// Successful
						if (playlist != null) {                  		
							// AudioService is notified before the static field changes and before
							// PLAYLIST_LOADED goes out; status stays FRESH as set in loadPlaylist.
							AudioService.onPlaylistLoaded(playlist);
							Intent loadedIntent = new Intent();
							loadedIntent.setAction(BROADCAST_TYPE.PLAYLIST_LOADED);    		
							loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio257939_PlaylistManager.currentPlaylist = playlist;
							loadedIntent.putExtra(EXTRA_FILENAME, filename);
							loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
							broadcastManager.sendBroadcast(loadedIntent);
                		}
                	} else {
                		// Unsuccessful
						Intent unloadedIntent = new Intent();
						unloadedIntent.setAction(BROADCAST_TYPE.PLAYLIST_NOT_LOADED);    		
						unloadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
    					// Carries the reason left by loadPlaylist: STALE, NOT_FOUND or
    					// ERROR_LOADING.
    					unloadedIntent.putExtra(EXTRA_STATUS, status.name());
    					unloadedIntent.putExtra(EXTRA_FILENAME, filename);
						broadcastManager.sendBroadcast(unloadedIntent);
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	Playlist expanded = null;
            	Playlist playlist = getCurrentPlaylist();
            	if (playlist != null) {
            		String playlistId = playlist.id;
    				// Each defaults to 0 when the extra is absent, and 0 is not a valid resource
    				// id, so getStringArray would throw Resources.NotFoundException.
    				final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
    				final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
    				final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
    				final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
    				final String filename = intent.getStringExtra(EXTRA_FILENAME);
    				// Saving needs the flag and a filename other than empty; a null filename
    				// passes this check and savePlaylist then reports ERROR_SAVING.
    				final boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
    				// A cancel that arrived before building starts ends the request here without
    				// creating a builder.
    				if (cancelled) {
    					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
    					broadcastError(null, playlist.id);
    					return;
    				} 
    				else if (playlist != null) {
    					Resources resources = getResources();
    					if (resources != null) {
    						// Kept in the field so onStartCommand or onDestroy can cancel it while
    						// addTracks is running; the metadata below is copied from the current
    						// playlist.
    						expandTask = new Playlist.PlaylistBuilder(playlist.id, playlist.title);
    						if (expandTask != null) {
    							String[] filesArray = resources.getStringArray(filesResId);
    							String[] titlesArray = resources.getStringArray(titlesResId);
    							String[] descriptionsArray = resources.getStringArray(descriptionsResId);
    							String[] trackTypesArray = resources.getStringArray(trackTypesResId);
    							Playlist.PlaylistBuilder builder = expandTask;
    							builder.author = playlist.author;
    							builder.description = playlist.description;
    							builder.imageUrl = playlist.imageUrl;
    							builder.link = playlist.link;
    							expanded = builder.addTracks(filesArray, titlesArray,
    									descriptionsArray, trackTypesArray).build();
    						}
    					}
    				}
    				// A cancel during building takes precedence even if build returned a playlist.
    				if ((expandTask != null) && expandTask.isCancelled()) {
    					// Cancel requested
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);    					
					} 
					else if (expanded != null) {
                		// Successful
						setStatus(PlaylistStatus.EXPANDED);
                        // When saveAfterExpanding is set, savePlaylist moves status on to SAVING
                        // and then SAVED or ERROR_SAVING, so EXPANDED is only the last state if no
                        // save follows.
                        AudioService.onPlaylistExpanded(expanded);
						if (expanded != null) {
							Intent expandedIntent = new Intent();
							expandedIntent.setAction(BROADCAST_TYPE.PLAYLIST_EXPANDED);    		
							expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							Radio257939_PlaylistManager.currentPlaylist = expanded;
							expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expanded.id);
							broadcastManager.sendBroadcast(expandedIntent);
						}
						if (saveAfterExpanding) {
							savePlaylist(expanded,filename);
						}
                	} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
                	}
            	} else {
					// No current playlist to expand, so the ERROR broadcast carries neither
					// filename nor playlist id.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// Saves whatever playlist is current; a null one makes savePlaylist report
            	// ERROR_SAVING.
            	setStatus(PlaylistStatus.SAVING);
            	final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(getCurrentPlaylist(), filename);    		
            } else if (ACTION_CANCEL.equals(action)) {
            	// No specific tasks to run for cancel -- operation is dealt with in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread for every start request, so a cancel takes effect while the
        // worker thread is still busy with an earlier intent.
        if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
        	// Handle cancel right away, before the worker thread gets to this intent
        	cancelled = true;
        	if (loadTask != null) {
        		// The loader is cancelled by setting its state directly, while the builder has its
        		// own cancel method.
        		loadTask.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        	}
        	if (expandTask != null) {
        		expandTask.cancel();
        	}
            // Stopping the service also runs onDestroy, which repeats the cancel checks on any
            // task still running or pending.
            stopSelf();
        }        
        // The cancel intent is still passed on and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId); 
    }
}
