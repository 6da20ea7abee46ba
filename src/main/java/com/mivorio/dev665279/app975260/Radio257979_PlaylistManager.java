/*
 * Runs playlist jobs one at a time on the IntentService worker thread: LOAD reads a saved playlist
 * and checks its age, EXPAND builds a new playlist from the current one plus four string-array
 * resources and may then save it, and SAVE writes the current playlist. Each step records a
 * PlaylistStatus in a field and in SharedPreferences, which readStatus and the is* helpers read
 * without a service instance. Results go out as local broadcasts. The static currentPlaylist links
 * the jobs, so a load or setCurrentPlaylist must come before EXPAND or SAVE. CANCEL arrives on the
 * main thread in onStartCommand and sets flags the worker checks.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257979_PlaylistManager extends IntentService {

	public Radio257979_PlaylistManager() {
        super("Radio257979_PlaylistManager");
    }
	
	
	private static final String	PREFIX = "com.mivorio.dev665279.app975260.Radio257979.PlaylistManager.";
	/**
	 * Extra keys use this prefix, while action and broadcast names use PREFIX, so a receiver must
	 * build each kind of name from its own prefix.
	 */
	private static final String	EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.";
	/**
	 * The status is stored in this preferences file under PREF_STATUS as its enum name.
	 */
	private static final String	PREF_NAME = "com.mivorio.dev665279.app975260.Radio257979.PlaylistManager";
	private static final String	PREF_STATUS = "STATUS";

    private static final String ACTION_LOAD 				= PREFIX + "action.LOAD";
    private static final String ACTION_EXPAND 				= PREFIX + "action.EXPAND";
    private static final String ACTION_SAVE 				= PREFIX + "action.SAVE";
    /**
     * Handled only in onStartCommand; onHandleIntent has no branch for it.
     */
    private static final String ACTION_CANCEL				= PREFIX + "action.CANCEL";
    
    private static final String BROADCAST_ERROR				= PREFIX + "broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_EXPANDED	= PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_LOADED	= PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_SAVED	= PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED	= PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

    private static final String EXTRA_DESCRIPTIONS_RES_ID	= EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILENAME				= EXTRA_PREFIX + "extra.FILENAME";
    private static final String EXTRA_FILES_RES_ID			= EXTRA_PREFIX + "extra.FILES_RES_ID";
    private static final String EXTRA_MAX_AGE_MILLISECS		= EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID			= EXTRA_PREFIX + "extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING	= EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_STATUS				= EXTRA_PREFIX + "extra.STATUS";
    private static final String EXTRA_TITLES_RES_ID			= EXTRA_PREFIX + "extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID	= EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    
    
    /**
     * Written on the worker thread but read by onStartCommand and onDestroy on the main thread,
     * hence volatile; savePlaylist also stores its saving loader here.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistBuilder expander;

    /**
     * Once a CANCEL sets this, it stays true for this service instance: later LOAD jobs end as
     * CANCELLED_LOADING and later EXPAND jobs with a template as CANCELLED_EXPANDING.
     */
    private volatile boolean cancelled;
    /**
     * In-memory copy of the last status set, sent as EXTRA_STATUS in broadcasts; readStatus reads
     * the stored copy instead.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    private LocalBroadcastManager localBroadcastManager;
    /**
     * Static, so it outlives any one service instance and is shared with callers of
     * getCurrentPlaylist and setCurrentPlaylist; successful LOAD and EXPAND jobs replace it.
     */
    private static Playlist currentPlaylist;

    public static String getPrefix() {
        return PREFIX;
    }
    
    
    /**
     * A max age of 0 makes loadPlaylist skip the age check, so any readable saved file comes back
     * as FRESH.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Radio257979_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long)0);
        return intent;
    }

    /**
     * Returns UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a stored
     * name that is no PlaylistStatus constant, and setStatus writes only name() values.
     */
    static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
        PlaylistStatus	playlistStatus = PlaylistStatus.UNKNOWN;
        SharedPreferences sharedPreferences = contextWrapper.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            if(sharedPreferences.contains(PREF_STATUS)) {
                String status = sharedPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
                playlistStatus = PlaylistStatus.valueOf(status);
            }
        }
        return playlistStatus;
    }
    
    /**
     * The field is set first, then the value is persisted with commit(), which writes
     * synchronously, so readStatus sees it once this returns.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;
        SharedPreferences sharedPreferences = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
        if(sharedPreferences != null) {
            SharedPreferences.Editor editor = sharedPreferences.edit();
            if(editor != null) {
                editor.putString(PREF_STATUS, playlistStatus.name());
                editor.commit();
            }
        }
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    /**
     * These helpers read the stored status, not the field, so any ContextWrapper in the process
     * can call them whether or not the service is running.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.EXPANDING );
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    
    @Override
    public void onCreate() {
        super.onCreate();
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
    	// During a save the loader is left to finish; otherwise a pending or running loader is
    	// cancelled by setting its state directly, while the expander is cancelled in either case.
    	if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isPending() || loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
    	}
		if(expander != null) {
			if (expander.isPending() || expander.isRunning()) {
				expander.cancel();
			}
		}

		super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if(intent != null) {
            final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
            	// LOADING is set first, so isLoadingOrExpanding reports true for the whole job.
            	setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A missing extra means a one-day limit; createLoadIntent passes 0, which means no
				// limit.
				final long	maxAgeMilliSecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
				// A null or empty filename fails at once; broadcastError leaves out a null
				// filename but still sends an empty one.
				if(filename == null || "".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
		            broadcastError(filename, null);
					return;
				}
				Playlist playlist = loadPlaylist(filename, maxAgeMilliSecs);
				// Cancellation wins over a result: a loaded playlist is dropped if CANCEL arrived,
				// the loader was cancelled, or an expander left in this instance was cancelled.
				if(cancelled || (loader != null && loader.isCancelled())  || (expander != null && expander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
		            broadcastError(filename, null);
				} else if (playlist != null){
					if (playlist != null ) {
						// AudioService and currentPlaylist are updated before the broadcast, so a
						// receiver calling getCurrentPlaylist gets the new playlist; status stays
						// FRESH as loadPlaylist set it.
						AudioService.onPlaylistLoaded(playlist);
						Intent loadedIntent = new Intent();
						loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
						loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
	                    loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
						localBroadcastManager.sendBroadcast(loadedIntent);
					}
				} else {
					// Status here is whatever loadPlaylist left: STALE, NOT_FOUND or ERROR_LOADING.
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// The status travels as its enum name, for example STALE, which a receiver can
					// turn back with PlaylistStatus.valueOf.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					localBroadcastManager.sendBroadcast(notLoadedIntent);
				}
	        } else if(ACTION_EXPAND.equals(action)) {
	            setStatus(PlaylistStatus.EXPANDING);
	            // The template is read once into a local, so a setCurrentPlaylist call during the
	            // build does not change the source.
	            Playlist template = currentPlaylist;
	            Playlist expandedPlaylist = null;
	            String sourceId = null;
	            if (template != null) {
	            	sourceId = template.id;
	            } else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, null);
					return;
	            }
				// Each id is 0 when its extra is missing, and getStringArray throws
				// Resources.NotFoundException for 0, so callers must supply all four ids.
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename passes this test, because equals with null is false, and
				// savePlaylist then ends in ERROR_SAVING.
				boolean saveAfterExpanding = (!("".equals(filename)) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
	            if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, template.id);
					return;
	            } else if (template != null) {
					Resources resources = getResources();
					if(resources != null) {
						// The builder takes id and title here; the remaining template fields are
						// copied next, before any tracks are added.
						expander = new Playlist.PlaylistBuilder(template.id, template.title);
						if(expander != null) {
							String[] files = resources.getStringArray(filesResId);
							String[] titles = resources.getStringArray(titlesResId);
							String[] descriptions = resources.getStringArray(descriptionsResId);
							String[] trackTypes = resources.getStringArray(trackTypesResId);
							
							expanderAddTemplateData(expander, template);
							expandedPlaylist = expander.addTracks(files, titles, descriptions, trackTypes).build();
						}
					}
	            }
	            // Checked after build, so a cancel that arrived during the build discards the
	            // result.
	            if (expander != null  && expander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		            broadcastError(null, sourceId);
					return;
	            }
	            if (expandedPlaylist != null) {
	                // The order is status, AudioService, currentPlaylist, broadcast, then the
	                // optional save, which moves status to SAVING and then SAVED or ERROR_SAVING
	                // and sends its own broadcast.
	                setStatus(PlaylistStatus.EXPANDED);
	                // AudioService is given the expanded playlist.
	                AudioService.onPlaylistExpanded(expandedPlaylist);
	                if(expandedPlaylist != null) {
		            	// broadcast the expanded playlist
						Intent expandedIntent = new Intent();
						expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
						expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = expandedPlaylist;
	                    expandedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
						localBroadcastManager.sendBroadcast(expandedIntent);
	                }
	                if (saveAfterExpanding) {
	                    savePlaylist(expandedPlaylist, filename);
	                }
	            } else {
	            	setStatus(PlaylistStatus.ERROR_EXPANDING);
		            broadcastError(null, sourceId);
	            }
	        } else if(ACTION_SAVE.equals(action)) {
	            setStatus(PlaylistStatus.SAVING);
	            Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				savePlaylist(playlist, filename);
	        }
        }
    }

    /**
     * Only these four fields are copied; id and title come through the builder constructor.
     */
    private void expanderAddTemplateData(Playlist.PlaylistBuilder playlistBuilderArg, Playlist playlistArg) {
        playlistBuilderArg.author = playlistArg.author;
        playlistBuilderArg.imageUrl = playlistArg.imageUrl;
        playlistBuilderArg.title = playlistArg.title;
        playlistBuilderArg.category = playlistArg.category;
    }


    /**
     * Saves through a new PlaylistLoader kept in the loader field, where onStartCommand and
     * onDestroy can reach it. Invalid input and IOException both end in ERROR_SAVING with an error
     * broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
	        setStatus(PlaylistStatus.SAVING);
	        loader = new Playlist.PlaylistLoader(playlist);
	        if(loader != null) {
	            try {
	                loader.save(this, filename);
	                setStatus(PlaylistStatus.SAVED);

	    			Intent intent = new Intent();
	    			intent.setAction(BROADCAST_PLAYLIST_SAVED);
	    			intent.addCategory(Intent.CATEGORY_DEFAULT);
	                intent.putExtra(EXTRA_FILENAME, filename);
	    			localBroadcastManager.sendBroadcast(intent);

	            } catch (IOException e) {
	                e.printStackTrace();
		            setStatus(PlaylistStatus.ERROR_SAVING);
		            broadcastError(filename, null);
	            }
	        }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    private Playlist loadPlaylist(String filename, long requiredMaxAgeMilliSeconds) {
        Playlist	playlist = null;
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
	            // The clock is read before the load, so the read time does not add to the age.
	            long timeNow = System.currentTimeMillis();
	
				loader.load(this, filename);
				// A cancelled open returns null and leaves status at LOADING; a failed one sets
				// ERROR_LOADING.
				if (loader.isCancelled() || loader.hasFailed()) {
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				} else {
					long	age = timeNow - loader.timestamp;
					// A max of 0 or less accepts any age; otherwise, with a one-day max of
					// 86,400,000 ms, a timestamp 90,000,000 ms before timeNow gives STALE, and a
					// timestamp after timeNow gives a negative age, also STALE.
					if (requiredMaxAgeMilliSeconds <= 0 || ((age >= 0) && (age <= requiredMaxAgeMilliSeconds))) {
						playlist = loader.getPlaylist(this);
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
        return playlist;
    }

	/**
	 * Each caller sets status first, because the broadcast carries the status name; filename and
	 * playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		localBroadcastManager.sendBroadcast(intent);
    }

    /**
     *
     * Cancel any asynchronous loading, expanding or saving that may be in progress. Note that this does
     * not result in the current playlist being set to null, and getting the current playlist, will still
     * return a valid playlist, though it may not be the latest.
     */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Runs on the main thread, unlike onHandleIntent, so a cancel reaches a job that is
		// already running; unlike onDestroy, it marks the loader cancelled even during a save.
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if (loader != null) {
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				if (expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

}
