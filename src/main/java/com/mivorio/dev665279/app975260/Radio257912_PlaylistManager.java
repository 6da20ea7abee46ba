/*
 * Runs playlist work in a background IntentService: it loads, expands and saves one playlist kept
 * in a static field, one request at a time, and reports each outcome with a local broadcast. LOAD
 * reads a file through PlaylistLoader, checks its age, hands the result to AudioService and
 * publishes it as the shared playlist. EXPAND rebuilds the shared playlist with extra tracks from
 * string-array resources and can then save it, while SAVE writes the shared playlist to a file.
 * Each step records a PlaylistStatus both in a volatile field and in private shared preferences,
 * so the static helpers can report progress to other components. CANCEL is acted on in
 * onStartCommand on the main thread: it flags work still queued and cancels the active loader or
 * builder.
 */
package com.mivorio.dev665279.app975260;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev665279.app975260.Playlist.PlaylistBuilder;
import com.mivorio.dev665279.app975260.Playlist.PlaylistLoader;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Radio257912_PlaylistManager extends IntentService {
	/**
	 * Holds the last loaded or expanded playlist across service instances, because an
	 * IntentService instance ends when its queue empties; EXPAND and SAVE work on whatever this
	 * holds when they run.
	 */
	private static Playlist sharedPlaylist = null;
	private static final String PREFS_NAME = "com.mivorio.dev665279.app975260.Radio257912.PlaylistManager";
	// Extras use a different prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.";
	/**
	 * One day in milliseconds (24 × 60 × 60 × 1000), used as the LOAD age limit when the intent
	 * carries no MAX_AGE_MILLISECS extra.
	 */
	private static final long MS_PER_DAY = 86400000L;
	public static final String getActionPrefix() { return "com.mivorio.dev665279.app975260.Radio257912.PlaylistManager."; } 
	
	static Playlist getSharedPlaylist() { return sharedPlaylist; }
	static void setSharedPlaylist(Playlist value) { sharedPlaylist = value; }
	/**
	 * EXPANDING counts as loading here and also as saving in isSavingOrExpanding.
	 */
	static boolean isLoadingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING)); }
	static boolean isExpanding(ContextWrapper context) { return readStatus(context) == PlaylistStatus.EXPANDING; }
	static boolean isSavingOrExpanding(ContextWrapper context) { PlaylistStatus status = readStatus(context); return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING)); }
	/**
	 * Reads the status that setStatus last committed, so callers outside the service can see
	 * progress without binding to it. The result is UNKNOWN if nothing has been stored yet.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) { 
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences settings = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			if (settings.contains("STATUS")) {
				// valueOf requires the stored text to be an exact PlaylistStatus constant name,
				// which holds for anything written by setStatus.
				result = PlaylistStatus.valueOf(settings.getString("STATUS", PlaylistStatus.UNKNOWN.name()));	
			}
		}
		return result; 
	}
	
	static Intent createLoadIntent(Context context, String playlistFilename) { 
		Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Radio257912_PlaylistManager.class);
        intent.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
        // A max age of 0 turns off the age check in loadPlaylist, so a file loaded through this
        // intent is never reported as STALE.
        long maxAge = 0;
        intent.putExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", maxAge);
        return intent;
	} 

    // Member variables
	
	private LocalBroadcastManager broadcasts;   
	/**
	 * Kept in memory as well as in preferences because broadcastError and the not-loaded broadcast
	 * read it to fill their STATUS extra.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Replaced by each load or save, so it always refers to the most recent loader; onStartCommand
	 * and onDestroy use it to cancel that work.
	 */
	private volatile PlaylistLoader store;
	private volatile PlaylistBuilder expander;
	/**
	 * Set only by a CANCEL request and never cleared, so every later LOAD or EXPAND handled by
	 * this instance ends as cancelled.
	 */
	private volatile boolean cancelled;

    // Construction 

    public Radio257912_PlaylistManager() {
        super("Radio257912_PlaylistManager");
    	cancelled = false;
    }

    @Override
    public void onCreate() {
		super.onCreate();  
		broadcasts = LocalBroadcastManager.getInstance(this); 
    }
    
    // Request actions 
  
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (("" + getActionPrefix() + "action.LOAD").equals(action)) {
            	// LOADING is committed first so that isLoadingOrExpanding reports true while the
            	// file is being read.
            	setStatus(PlaylistStatus.LOADING);
        		String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                long maxAge = intent.getLongExtra(EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS", MS_PER_DAY);   
                
                if (playlistFilename == null || "".equals(playlistFilename)) {
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(playlistFilename, null);
                	return;
                }
        		Playlist result = loadPlaylist(playlistFilename, maxAge);
                // Cancellation is checked after loading has finished, so a playlist that loaded
                // successfully is still thrown away if CANCEL arrived meanwhile.
                if (cancelled || (store != null && store.isCancelled()) || (expander != null && expander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
            		broadcastError(playlistFilename, null);
                } else {
	        		if (result != null) {
	        			// AudioService is told before the broadcast goes out, so receivers of
	        			// PLAYLIST_LOADED find the audio side already updated.
	        			AudioService.onPlaylistLoaded(result);
	            		if (result != null) {
	            	        Intent broadcast = new Intent();
	            	        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED"); 
	            	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	            	        // The shared playlist is set before sendBroadcast, so a receiver
	            	        // calling getSharedPlaylist gets this result.
	            	        sharedPlaylist = result;
	            	        broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);  
	                        broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", result.id);
	            		    broadcasts.sendBroadcast(broadcast);
	            		}	        		
	        		} else {
	        	        Intent broadcast = new Intent();
	        	        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED"); 
	        	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	                    // The status here was set by loadPlaylist, so receivers can distinguish
	                    // NOT_FOUND, STALE and ERROR_LOADING.
	                    broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
	        	        broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);  
	        		    broadcasts.sendBroadcast(broadcast);               
	        		}
                }
            } else if (("" + getActionPrefix() + "action.EXPAND").equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// The static playlist is read once into a local, so the build below and the error
            	// broadcasts all work on the same playlist even if another one is published later.
            	Playlist preExpansion = sharedPlaylist;
            	Playlist result = null;
            	if (preExpansion != null) {
                    int filesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.FILES_RES_ID", 0);
                    int titlesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TITLES_RES_ID", 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID", 0);
                    String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");
                    // A null filename passes this test because it is not equal to an empty string;
                    // in that case savePlaylist rejects it and broadcasts ERROR_SAVING.
                    boolean saveAfterExpanding = !"".equals(playlistFilename) &&  intent.getBooleanExtra(EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING", false);
                    
                    if (cancelled) {
                    	// Cancelled by a CANCEL request
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, preExpansion.id);
                		return;
                    } else {
                    	if (preExpansion != null) {
	                    	Resources resources = this.getResources();
		                	if (resources != null) {
		                		// Keeps the id and title, then copies description, author, category
		                		// and imageUrl.
		                		expander = new PlaylistBuilder(preExpansion.id, preExpansion.title);
			                	if (expander != null) {
				                    // The four arrays are handed to addTracks together, so each
				                    // resource id should name an array that lines up with the
				                    // others entry by entry.
				                    String[] files = resources.getStringArray(filesResId);
				                    String[] titles = resources.getStringArray(titlesResId);
				                    String[] descriptions = resources.getStringArray(descriptionsResId);
				                    String[] trackTypes = resources.getStringArray(trackTypesResId);
				                    expander.description = preExpansion.description;
				                    expander.author = preExpansion.author;
				                    expander.category = preExpansion.category;
				                    expander.imageUrl = preExpansion.imageUrl;
				                    result = expander.addTracks(files, titles, descriptions, trackTypes).build();			                	
			                	}
		                	}
                    	}
                    }

                	// Catches a cancel that onStartCommand or onDestroy sent to the builder while
                	// build() was running.
                	if ((expander != null) && expander.isCancelled()) {
                		// Cancelled while building the expanded playlist
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                		broadcastError(null, preExpansion.id);
                		return;
                	}                    	                	

                	if (result != null) {                    	            			
            	        // EXPANDED is set before AudioService and receivers are notified, so a
            	        // status query made from their handlers no longer reports expanding.
            	        setStatus(PlaylistStatus.EXPANDED);
                	    AudioService.onPlaylistExpanded(result);
        	    		if (result != null) {
        		        	Intent broadcast = new Intent();
        		        	broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED"); 
        		        	broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        		        	sharedPlaylist = result;
        		        	broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", result.id);
        		        	broadcasts.sendBroadcast(broadcast);
        	    		}		                	
            		} else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                		broadcastError(null, preExpansion.id);
                		return;
            		}
                
                	// The save happens only after the broadcast, so listeners first hear
                	// PLAYLIST_EXPANDED and then PLAYLIST_SAVED or an ERROR.
                	if (saveAfterExpanding) {
                		savePlaylist(result, playlistFilename);
                	}	
                } else {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
            		broadcastError(null, null);
            		return;
            	}

            } else if (("" + getActionPrefix() + "action.SAVE").equals(action)) {
            	setStatus(PlaylistStatus.SAVING);
        		String playlistFilename = intent.getStringExtra(EXTRA_PREFIX + "extra.FILENAME");        		
        		// This saves whatever playlist is shared at the moment it runs; if none has been
        		// loaded, savePlaylist reports ERROR_SAVING.
        		savePlaylist(sharedPlaylist, playlistFilename);
            } else if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
            	// Cancelling is handled in onStartCommand()
            } 
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
    	if (intent != null) {
	        final String action = intent.getAction();
	        // CANCEL is handled here because onHandleIntent processes requests one after another,
	        // so a cancel placed in the queue would only be seen after the work it is meant to
	        // stop.
	        if (("" + getActionPrefix() + "action.CANCEL").equals(action)) {
	        	// Set flag so that work still queued for onHandleIntent() is treated as cancelled
	        	cancelled = true;
	        	if (store != null) {
	        		store.state = PlaylistLoader.LoaderState.CANCELLED;
	        	}
	        	if (expander != null) {
	        		expander.cancel();
	        	}
	        	// Stopping the service leads to onDestroy, which cancels any loader or builder
	        	// that is still pending or running.
	        	stopSelf();
	        }   		
    	}
        // The super call still queues the CANCEL intent; onHandleIntent ignores it when it
        // arrives.
        return super.onStartCommand(intent, flags, startId);
    }
       
    @Override
    public void onDestroy() {
    	// A loader is left alone while SAVING so that destroying the service does not cut off a
    	// file write.
    	if (status != PlaylistStatus.SAVING) {
    		if (store != null) {
    			if (store.isPending() || store.isRunning()) {
    				store.state = PlaylistLoader.LoaderState.CANCELLED;
    			}
    		}
    	}
    	if (expander != null) {
    		if (expander.isPending() || expander.isRunning()) {
    			expander.cancel();
    		}
    	}
    	super.onDestroy();
    }

    // Implementation 
    
    private void setStatus(PlaylistStatus status) {
		// The field is updated before the preferences, so a broadcast sent right after this call
		// carries the new status.
		this.status = status;
		SharedPreferences settings = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if (settings != null) {
			SharedPreferences.Editor editor = settings.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				// commit writes synchronously, so readStatus in another component sees the new
				// value as soon as this returns.
				editor.commit();
			}
		}
    }
	
	private Playlist loadPlaylist(String playlistFilename, long maxAge) {
		store = new PlaylistLoader(); 
		Playlist result = null;
		
		if (store != null) {
		    try {
		    	// The time is taken before loading, so how long the load itself takes does not
		    	// count toward the playlist's age.
		    	long now = System.currentTimeMillis();
		    	store.load(this, playlistFilename);
		    	if (store.isCancelled() || store.hasFailed()) {
		    		// A loader that was cancelled keeps the status it already had; only a genuine
		    		// failure is recorded as ERROR_LOADING.
		    		if (!store.isCancelled()) {
		    			setStatus(PlaylistStatus.ERROR_LOADING);
		    		}
		    		return result;
		    	}
		    	long age = now - store.timestamp;		    	
	    		// For example, with maxAge of 86,400,000 and a timestamp 90,000,000 ms before now,
	    		// age exceeds maxAge and the result is STALE. A timestamp later than now gives a
	    		// negative age, which also counts as stale.
	    		if (((maxAge > 0) && ((age < 0) || (age > maxAge)))) {
		        	setStatus(PlaylistStatus.STALE);
		            return null;
		    	}
		    	// FRESH is recorded only after getPlaylist returns, so a load that throws ends
		    	// with NOT_FOUND or ERROR_LOADING instead.
		    	result = store.getPlaylist(this);
		        setStatus(PlaylistStatus.FRESH);
		    } catch (FileNotFoundException e) {
	        	setStatus(PlaylistStatus.NOT_FOUND);
	        } catch (IOException e) {
	        	e.printStackTrace();
	        	setStatus(PlaylistStatus.ERROR_LOADING);
	        } 
		} 
		return result;
	} 
	
	private void savePlaylist(Playlist playlist, String playlistFilename) {
		boolean saved = false;
		// Remains null on every path, so the error broadcast from a failed save carries only the
		// filename.
		String playlistId = null;
		if ((playlist != null) && (playlistFilename != null) && !"".equals(playlistFilename)) {
			try {
				setStatus(PlaylistStatus.SAVING);
				// The new loader takes the place of any load loader, so onStartCommand and
				// onDestroy now act on the save; onDestroy skips it while the status is SAVING.
				store = new PlaylistLoader(playlist);
				if (store != null) {
					store.save(this, playlistFilename);
					saved = true;
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		} 
		if (saved) {
            setStatus(PlaylistStatus.SAVED);
	        Intent broadcast = new Intent();
	        broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED"); 
	        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
	        broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);  
		    broadcasts.sendBroadcast(broadcast);
            return;			
		} else {
        	// An IOException during the write ends here as well, after its stack trace has been
        	// printed.
        	setStatus(PlaylistStatus.ERROR_SAVING);
    		broadcastError(playlistFilename, playlistId);
    		return;			
		}
	} 
	
	// Broadcasts 
	
	private void broadcastError(String playlistFilename, String playlistId) {  
        // STATUS always comes from the current field, so callers must run setStatus before calling
        // this; filename and id are added only when they are non-null.
        Intent broadcast = new Intent();
        broadcast.setAction(getActionPrefix() + "broadcast.ERROR"); 
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(EXTRA_PREFIX + "extra.STATUS", status.name());
        if (playlistFilename != null) {
            broadcast.putExtra(EXTRA_PREFIX + "extra.FILENAME", playlistFilename);
        }
        if (playlistId != null) {
            broadcast.putExtra(EXTRA_PREFIX + "extra.PLAYLIST_ID", playlistId);
        }
	    broadcasts.sendBroadcast(broadcast);  		
   	}	
	
}
