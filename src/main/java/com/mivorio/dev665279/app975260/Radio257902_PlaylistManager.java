/*
 * Loads, expands and saves playlists on the IntentService worker thread. It reports each outcome
 * with local broadcasts and records a status both in memory and in shared preferences.
 * onHandleIntent dispatches on the intent action: a load goes through loadPlaylist, an expand
 * rebuilds the current playlist with extra tracks taken from string-array resources and may then
 * save it, and a save writes the current playlist. A cancel is intercepted in onStartCommand,
 * which raises flags that the worker checks after loading or before building. The static
 * currentPlaylist is shared between service instances and static callers, and the persisted status
 * lets static helpers query progress without a service instance.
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

public class Radio257902_PlaylistManager extends IntentService {
    /**
     * These actions are consumed by onHandleIntent, except CANCEL, which takes effect in
     * onStartCommand before the intent is queued.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.action.CANCEL";

    private static final String EXTRA_FILENAME = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.MAX_AGE_MILLISECS";

    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev665279.app975260.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev665279.app975260.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    // Broadcast actions sent by this service.
    public static final String ACTION_PLAYLIST_LOADED = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String ACTION_PLAYLIST_NOT_LOADED = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_SAVED = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_PLAYLIST_EXPANDED = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String ACTION_ERROR = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.broadcast.ERROR";
    
    private static final String EXTRA_STATUS = "com.mivorio.dev665279.app975260.PlaylistManager.extra.STATUS";
    
    private static final String PREFS_FILENAME = "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager";
    private static final String PREFS_KV_STATUS = "STATUS";
    
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * One loader field serves both loading and saving, and onDestroy skips cancelling it while the
     * status is SAVING.
     */
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand and read by expand and save.
     */
    private static Playlist currentPlaylist;
    
    /**
     * Set only by a CANCEL intent and never cleared by the code here, so a later load or expand in
     * the same instance reports cancellation.
     */
    private volatile boolean cancelled;
    
    private LocalBroadcastManager broadcastManager;

    /**
     * Matches the start of every ACTION_* constant in this class, but not the EXTRA_* keys, which
     * lack the Radio257902 segment.
     */
    static public String getActionPrefix() {
    	return "com.mivorio.dev665279.app975260.Radio257902.PlaylistManager.";
    }
    
    public Radio257902_PlaylistManager() {
        super("Radio257902_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept a saved playlist of any age, so the one-day default
     * applies only to intents that omit this extra.
     */
    static Intent createLoadIntent(Context context, String filename) {
    	Intent result = new Intent(ACTION_LOAD, null, context, Radio257902_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)(0));
        return result;
    }
    
    static Playlist getCurrentPlaylist() {
  	  return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * An in-flight load is cancelled on destroy, but a save is not interrupted; the expander is
     * cancelled whether it is running or still pending.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING && playlistStore != null) {
            if (playlistStore.isLoading() || playlistStore.isRunning()) {
                playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
        }
    	if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending())) {
    		playlistExpander.cancel();
    	}
    	super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filenameFromIntent = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                // A null or empty filename fails before any loader is created, and the error
                // broadcast then carries no filename.
                if (filenameFromIntent == null || "".equals(filenameFromIntent)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filenameFromIntent, null);
                } else {
                	final Playlist p = loadPlaylist(filenameFromIntent, maxAgeMillisecs);
                	// Any cancel source (the flag, the loader or the expander) overrides a loaded
                	// result, so a playlist that finished loading is discarded.
                	if (cancelled || (playlistStore != null && playlistStore.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                		setStatus(PlaylistStatus.CANCELLED_LOADING);
                		broadcastError(filenameFromIntent, null);
                	} else if (p != null) {
                		if (p != null) {
                			// AudioService gets the playlist before currentPlaylist is replaced
                			// and before receivers hear of it.
                			AudioService.onPlaylistLoaded(p);
                			Intent broadcastIntent = new Intent();
                			broadcastIntent.setAction(ACTION_PLAYLIST_LOADED);
                			broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                			currentPlaylist = p;
                			broadcastIntent.putExtra(EXTRA_FILENAME, filenameFromIntent);
                			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
       					 	broadcastManager.sendBroadcast(broadcastIntent);
                		}
                	} else {
                		// The status extra lets receivers tell apart the reason loadPlaylist left
                		// p null, for example NOT_FOUND, STALE or ERROR_LOADING.
                		Intent broadcastIntent = new Intent();
                		broadcastIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
                		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                		broadcastIntent.putExtra(EXTRA_FILENAME, filenameFromIntent);
   					 	broadcastManager.sendBroadcast(broadcastIntent);                		
                	}
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	Playlist p = null;
            	setStatus(PlaylistStatus.EXPANDING);
            	// Expanding needs a current playlist; without one the outer else reports
            	// ERROR_EXPANDING with no id.
            	Playlist ogp = getCurrentPlaylist();
            	String playlistId = null;
            	if (ogp != null) {
            		playlistId = ogp.id;
            		// All four resource ids must be supplied, because a missing extra defaults to
            		// 0 and 0 is not a valid resource id for getStringArray.
            		final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            		final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            		final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            		final int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            		final String filenameFromIntent = intent.getStringExtra(EXTRA_FILENAME);
            		// Only an empty filename disables the save here; a null filename with the flag
            		// set still reaches savePlaylist, which rejects it and broadcasts
            		// ERROR_SAVING.
            		final boolean saveAfterExpanding = !"".equals(filenameFromIntent) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

            		if (cancelled) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, ogp.id);
                		return;
            		} else if (ogp != null) {                		
            			final Resources r = getResources();
            			if (r != null) {
            				// The builder is stored in the field before use so that onStartCommand
            				// or onDestroy can cancel it while tracks are being added.
            				playlistExpander = new Playlist.PlaylistBuilder(ogp.id, ogp.title);
            				if (playlistExpander != null) {
            					String[] files = r.getStringArray(filesResId);
            					String[] titles = r.getStringArray(titlesResId);
            					String[] descriptions = r.getStringArray(descriptionsResId);
            					String[] types = r.getStringArray(typesResId);
            					Playlist.PlaylistBuilder b = playlistExpander;
            					// The new playlist keeps the id, title, description, author, image
            					// and category of the current one, so receivers see the same
            					// playlist id after expansion.
            					b.description = ogp.description;
            					b.author = ogp.author;
                				b.imageUrl = ogp.imageUrl;
                				b.category = ogp.category;
            					b = b.addTracks(files, titles, descriptions, types);
            					p = b.build();
            				}
            			}
            		}

            		// Builder cancellation is checked first, so a built playlist is dropped if a
            		// cancel arrived during building.
            		if (playlistExpander != null && playlistExpander.isCancelled()) {
                		setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, playlistId);
            		} else if (p != null) {
            			setStatus(PlaylistStatus.EXPANDED);
            			// AudioService is given the expanded playlist before currentPlaylist is
            			// replaced below.
            			AudioService.onPlaylistExpanded(p);
            			
            			if (p != null) {
        					Intent broadcastIntent = new Intent();
        					broadcastIntent.setAction(ACTION_PLAYLIST_EXPANDED);
        					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        					currentPlaylist = p;
        					broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
        					broadcastManager.sendBroadcast(broadcastIntent);	               		
            			}
        				
            			// The save runs after the EXPANDED broadcast, so the status moves from
            			// EXPANDED to SAVING and then to SAVED or ERROR_SAVING.
            			if (saveAfterExpanding) {
            				savePlaylist(p, filenameFromIntent);
            			}
            		} else {
                		setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, playlistId);            			
            		}
            	} else {
            		setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
           		final String filenameFromIntent = intent.getStringExtra(EXTRA_FILENAME);
           		// savePlaylist sets SAVING again and handles a null currentPlaylist by reporting
           		// ERROR_SAVING.
           		savePlaylist(currentPlaylist, filenameFromIntent);
            } else if (ACTION_CANCEL.equals(action)) {
            	// Ignore
            }
        }
    }

    /**
     * Runs on the main thread as each intent arrives, so a CANCEL can reach a load or expand that
     * the worker is still handling. The loader is cancelled by writing its state directly, and
     * stopSelf leads to onDestroy.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
            	cancelled = true;
            	if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            	}
            	if (playlistExpander != null) {
            		playlistExpander.cancel();
            	}
        		stopSelf();
            }
    	}
    	// The CANCEL intent is still passed to super, so it is queued and then ignored by
    	// onHandleIntent.
    	return super.onStartCommand(intent, flags, startId);
    }
    
    private Playlist loadPlaylist(final String playlistFilename, long maxAgeMillisecs) {
    	Playlist p = null;
    	playlistStore = new Playlist.PlaylistLoader();		
		if (playlistStore != null) {

			try {
				// The time is taken before loading, so the age is measured from when the load
				// started rather than from when it finished.
				final long now = System.currentTimeMillis();

				playlistStore.load(this, playlistFilename);
				
				// On cancel or error p stays null. On cancel the status is left as the caller set it.
				if (playlistStore.isCancelled()) {
					// Cancelled.
				} else if (playlistStore.hasFailed()) {
					// An error occurred.
					setStatus(PlaylistStatus.ERROR_LOADING);
				} else {
					final long age = now - playlistStore.timestamp;
					// For example, with maxAge 86400000 and a timestamp two days old, the age is
					// 172800000, which exceeds the limit, so the result is STALE and p stays null.
					// A timestamp in the future gives a negative age and also counts as stale,
					// unless maxAge is 0 or less.
					if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {
						p = playlistStore.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					} else {
						setStatus(PlaylistStatus.STALE);
					}
				}						
			} catch (FileNotFoundException e) {
            	setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
            	setStatus(PlaylistStatus.ERROR_LOADING);
			}

		}
		
		return p;
    }
    
    /**
     * A new loader wrapping p replaces playlistStore. Success broadcasts SAVED and returns early,
     * while a null playlist, a null or empty filename, or an IOException all fall through to
     * ERROR_SAVING.
     */
    private void savePlaylist(Playlist p, String fName) {
		if (p != null && fName != null && !"".equals(fName)) {
			setStatus(PlaylistStatus.SAVING);
			playlistStore = new Playlist.PlaylistLoader(p);
			if (playlistStore != null) {
				try {
					playlistStore.save(this, fName);
					setStatus(PlaylistStatus.SAVED);
					
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(ACTION_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, fName);
					broadcastManager.sendBroadcast(broadcastIntent);
					return;
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 

		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(fName, null);
    }

    /**
     * Returns UNKNOWN until setStatus has run once; a stored name that is not a PlaylistStatus
     * constant makes valueOf throw IllegalArgumentException.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
    	PlaylistStatus result = PlaylistStatus.UNKNOWN;
    	
    	final SharedPreferences prefs = context.getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null && prefs.contains(PREFS_KV_STATUS)) {
    		result = PlaylistStatus.valueOf(prefs.getString(PREFS_KV_STATUS, PlaylistStatus.UNKNOWN.name()));
    	}

    	return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper c) {
    	final PlaylistStatus s = readStatus(c);
    	return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING;
    }
    
    static boolean isExpanding(ContextWrapper c) {
    	return readStatus(c) == PlaylistStatus.EXPANDING;
    }
    
    static boolean isSavingOrExpanding(ContextWrapper c) {
    	final PlaylistStatus s = readStatus(c);
    	return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING;
    }
    
    private void setStatus(PlaylistStatus newStatus) {
    	status = newStatus;
    	// Persist the status so it can be read back through readStatus().
    	final SharedPreferences prefs = getSharedPreferences(PREFS_FILENAME, Context.MODE_PRIVATE);
    	if (prefs != null) {
    		final SharedPreferences.Editor ed = prefs.edit();
    		if (ed != null) {
    			ed.putString(PREFS_KV_STATUS, newStatus.name());
    			// commit writes synchronously, so a readStatus call right after this returns
    			// already sees the new value.
    			ed.commit();
    		}
    	}
    }
    
    /**
     * The current status is always attached, while the filename and playlist id are added only
     * when they are non-null, so receivers must allow for either to be absent.
     */
    private void broadcastError(String filename, String playlistId) {
    	Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(ACTION_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
    }
}
