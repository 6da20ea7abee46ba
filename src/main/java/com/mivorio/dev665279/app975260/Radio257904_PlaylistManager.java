/*
 * Runs as a background IntentService that loads a playlist from a file, expands the current
 * playlist with tracks taken from string-array resources, and saves it. It reports each outcome by
 * local broadcast. LOAD, EXPAND and SAVE intents are handled one at a time on the worker thread in
 * onHandleIntent. CANCEL is acted on at once in onStartCommand by setting a flag and cancelling
 * the active loader or builder. Progress is kept in a status field and copied into a
 * shared-preferences file, so the static helpers can read it from elsewhere, while the playlist
 * itself sits in a static field.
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
* Сервис для загрузки, расширения и сохранения плей-листа.
*/
public class Radio257904_PlaylistManager
extends IntentService {

	// префикс ключей extra (без имени радио, в отличие от действий)
	private static final String EXTRA_PREFIX = "com.mivorio.dev665279.app975260.PlaylistManager.extra.";

	/**
	 * Static, so the playlist outlives this service instance; a successful load or expansion
	 * replaces it, and SAVE and EXPAND both read it.
	 */
	private static Playlist currentPlaylist; // текущий плей-лист
	/**
	 * Changed only through setStatus, so the same value is also stored in preferences; error and
	 * not-loaded broadcasts send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN; // последний статус
	private LocalBroadcastManager broadcastManager; // посылает локальные броадкасты
	/**
	 * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; it
	 * is never reset, so it holds for the rest of this instance's life.
	 */
	private volatile boolean cancelled; // immediate stop flag

	/**
	 * Holds the latest loader, whether it is loading or saving, so onDestroy and a CANCEL can
	 * reach it.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistBuilder playlistExpander;

	public Radio257904_PlaylistManager() {
		super(Radio257904_PlaylistManager.class.getSimpleName());
	}

	/**
	 * Puts a max age of 0, which turns off the staleness check in loadPlaylist, so any file that
	 * loads without failure is accepted.
	 */
	static Intent createLoadIntent(final Context context, final String filename) {
		final Intent intent = new Intent(getActionPrefix()
										  + "action.LOAD", null, context,
										 Radio257904_PlaylistManager.class);
		intent.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		intent.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 0L);
		return intent;
	}

	/**
	 * Создаёт новый загрузчик для загрузки плейлиста из указанного файла.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		Playlist pl = null;
		playlistLoader = new Playlist.PlaylistLoader();
		if (playlistLoader != null) {
			try {
				// The reference time is taken before loading, so time spent reading does not add
				// to the file's age.
				final long before = System.currentTimeMillis();
				playlistLoader.load(this, filename);
				if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					// Example: with the one-day default of 86,400,000 ms and a timestamp 48 hours
					// old, age is 172,800,000, so the status is STALE and null is returned; a
					// timestamp in the future gives a negative age and is also stale.
					final long age = before - playlistLoader.timestamp;
					if ((maxAgeMillis > 0)
						 && ((age < 0) || (age > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						pl = playlistLoader.getPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
					}
				} else if (playlistLoader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (final FileNotFoundException exc) {
				// A missing file gets NOT_FOUND, while other I/O errors get ERROR_LOADING, so
				// receivers can tell them apart.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (final IOException exc) {
				exc.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		// Non-null only when the status was set to FRESH; a cancelled load sets no status here and
		// is detected later through the loader.
		return pl;
	}

	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		// The preferences file is the action prefix without its trailing dot,
		// "com.mivorio.dev665279.app975260.Radio257904.PlaylistManager", the same file setStatus
		// writes.
		final SharedPreferences prefs = context.getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		// Without a STATUS entry, as before any intent has been handled, UNKNOWN is returned.
		if ((prefs != null) && prefs.contains("STATUS"))
			status = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
		return status;
	}

	public static String getActionPrefix() {
		return "com.mivorio.dev665279.app975260." + "Radio257904" + ".PlaylistManager.";
	}

	static void setCurrentPlaylist(final Playlist pl) {
		currentPlaylist = pl;
	}

	/**
	 * Сохраняет текущий плейлист в загрузчике.
	 */
	private void savePlaylist(final Playlist playlist, final String filename) {
		boolean success = false;
		// A null playlist or a null or empty filename skips saving and falls through to
		// ERROR_SAVING with an error broadcast.
		if (playlist != null && filename != null && !"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);
			if (playlistLoader == null)
				return;
			try {
				playlistLoader.save(this, filename);
				// Set only after save returns, so an IOException leaves it false and the error
				// path below runs.
				success = true;
				setStatus(PlaylistStatus.SAVED);
				final Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcastManager.sendBroadcast(broadcast);
			} catch (final IOException exc) {
				exc.printStackTrace();
			}
		}
		if (!success) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}

	private void setStatus(final PlaylistStatus status) {
		this.status = status;
		final SharedPreferences prefs =
			getSharedPreferences(getActionPrefix().substring(0, getActionPrefix().length() - 1), MODE_PRIVATE);
		if (prefs != null) {
			final SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", status.name());
				editor.commit();
			}
		}
	}

	/**
	 * Рассылает сообщение об ошибке с текущим статусом.
	 */
	private void broadcastError(final String filename, final String playlistId) {
		final Intent broadcast = new Intent();
		broadcast.setAction(getActionPrefix() + "broadcast.ERROR");
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		// Sends whatever status is current, so callers set the error status before calling this.
		broadcast.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null)
			broadcast.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		if (playlistId != null)
			broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		broadcastManager.sendBroadcast(broadcast);
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * These helpers read the stored status rather than the instance field, so they work without a
	 * reference to the running service.
	 */
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.LOADING)
				 || (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return ((status == PlaylistStatus.SAVING)
				 || (status == PlaylistStatus.EXPANDING));
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Every broadcast goes through this manager, and IntentService calls onHandleIntent only
		// after onCreate.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	@Override
	public void onDestroy() {
		// A loader that is saving is left alone so a save is not cut off; only pending or running
		// loads are marked cancelled.
		if (status != PlaylistStatus.SAVING && playlistLoader != null
			 && (playlistLoader.isPending() || playlistLoader.isRunning() )) 
			playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

		if ((playlistExpander != null) && (playlistExpander.isPending() || playlistExpander.isRunning()))
			playlistExpander.cancel();

		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent == null)
			return;
		final String action = intent.getAction();
		if ((getActionPrefix() + "action.LOAD").equals(action)) {
			setStatus(PlaylistStatus.LOADING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX
														  + "FILENAME");
			// When the extra is absent the default is one day, 86,400,000 ms.
			final long maxAge = intent.getLongExtra(EXTRA_PREFIX
													+ "MAX_AGE_MILLISECS",
													1000L * 60L * 60L * 24L);
			Playlist pl = null;
			if (filename != null && !"".equals(filename))
				pl = loadPlaylist(filename, maxAge);
			if (filename == null || "".equals(filename)) {
				setStatus(PlaylistStatus.ERROR_LOADING);
				broadcastError(filename, null);
			} else if (cancelled || ((playlistLoader != null) && playlistLoader.isCancelled())
				 || ((playlistExpander != null) && playlistExpander.isCancelled())) {
				// Cancellation takes priority over a loaded result, so a playlist read before
				// CANCEL arrived is dropped.
				setStatus(PlaylistStatus.CANCELLED_LOADING);
				broadcastError(filename, null);
			} else if (pl == null) {
				// Reached for STALE, NOT_FOUND, ERROR_LOADING or an uncancelled load that yielded
				// nothing; the status extra tells receivers which.
				final Intent broadcast = new Intent();
				broadcast
					.setAction(getActionPrefix()
								+ "broadcast.PLAYLIST_NOT_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(EXTRA_PREFIX + "STATUS",
									status.name());
				broadcast.putExtra(EXTRA_PREFIX + "FILENAME",
									filename);
				broadcastManager.sendBroadcast(broadcast);
			} else if (pl != null) {
				// AudioService is told only after the cancellation check above.
				AudioService.onPlaylistLoaded(pl);
				final Intent broadcast = new Intent();
				broadcast.setAction(getActionPrefix()
									 + "broadcast.PLAYLIST_LOADED");
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				// The static playlist is replaced before the broadcast is sent, so receivers
				// calling getCurrentPlaylist see the new one.
				currentPlaylist = pl;
				broadcast.putExtra(EXTRA_PREFIX + "FILENAME",
									filename);
				broadcast.putExtra(EXTRA_PREFIX + "PLAYLIST_ID",
									pl.id);
				broadcastManager.sendBroadcast(broadcast);
			}
		} else if ((getActionPrefix() + "action.EXPAND").equals(action)) {
			Playlist expanded = null;
			setStatus(PlaylistStatus.EXPANDING);
			// Expansion starts from the static playlist, so it needs an earlier successful LOAD or
			// setCurrentPlaylist; otherwise ERROR_EXPANDING is sent with no id.
			final Playlist original = currentPlaylist;
			if (original != null) {
				final String id = original.id;
				// All four array resource ids default to 0 when absent and every array is loaded
				// and passed to addTracks, so the intent must supply each one.
				final int resFiles =
					intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID",
										0);
				final int resTitles =
					intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID",
										0);
				final int resDesc =
					intent.getIntExtra(EXTRA_PREFIX
										+ "DESCRIPTIONS_RES_ID", 0);
				final int resTTypes =
					intent.getIntExtra(EXTRA_PREFIX
										+ "TRACK_TYPES_RES_ID", 0);
				final String file =
					intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
				// Saving afterwards needs the flag set and a filename that is not empty.
				final boolean saveAfter =
					("".equals(file) == false)
						&& intent.getBooleanExtra(EXTRA_PREFIX
													+ "SAVE_AFTER_EXPANDING",
												   false);
				// A CANCEL seen before building ends the handling here with CANCELLED_EXPANDING.
				if (cancelled) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, original.id);
					return;
				} else if (original != null) {
					final Resources resources = getResources();
					if (resources != null) {
						playlistExpander =
								new Playlist.PlaylistBuilder(original.id,
													 original.title);
						if (playlistExpander != null) {
							final String[] mp3files =
								resources.getStringArray(resFiles);
							final String[] titles =
								resources.getStringArray(resTitles);
							final String[] descriptions =
								resources.getStringArray(resDesc);
							final String[] trackTypes =
								resources.getStringArray(resTTypes);
							// Metadata is copied from the original; id and title already went
							// through the builder constructor.
							playlistExpander.description =
								original.description;
							playlistExpander.author =
								original.author;
							playlistExpander.category =
								original.category;
							playlistExpander.copyright =
								original.copyright;
							expanded =
								playlistExpander.addTracks(mp3files, titles,
													descriptions, trackTypes)
										 .build();
						}
					}
				}
				// Builder cancellation is checked after build, so a cancel during addTracks
				// discards whatever was built.
				if ((playlistExpander != null)
					 && playlistExpander.isCancelled()) {
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, id);
				} else if (expanded != null) {
					setStatus(PlaylistStatus.EXPANDED);
					AudioService.onPlaylistExpanded(expanded);
					if (expanded != null) {
						final Intent broadcast = new Intent();
						broadcast
							.setAction(getActionPrefix()
										+ "broadcast.PLAYLIST_EXPANDED");
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						// As in LOAD, the static playlist changes before the broadcast goes out.
						currentPlaylist = expanded;
						broadcast.putExtra(EXTRA_PREFIX
											+ "PLAYLIST_ID",
											expanded.id);
						broadcastManager.sendBroadcast(broadcast);
					}
					// Saving runs after the expanded broadcast, so listeners get PLAYLIST_EXPANDED
					// first, then PLAYLIST_SAVED or an error.
					if (saveAfter)
						savePlaylist(expanded, file);
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, id);
				}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
				broadcastError(null, null);
			}
		} else if ((getActionPrefix() + "action.SAVE").equals(action)) {
			// savePlaylist sets SAVING again; a null current playlist or a missing filename ends
			// as ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			final String filename = intent.getStringExtra(EXTRA_PREFIX
														   + "FILENAME");
			savePlaylist(currentPlaylist, filename);
		} else if ((getActionPrefix() + "action.CANCEL").equals(action)) {
			// отмена обрабатывается в onStartCommand
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags,
			final int startId) {
		if (intent != null) {
			final String action = intent.getAction();
			// Handled here on the main thread because onHandleIntent runs queued intents one at a
			// time and would see CANCEL only after the current work ends.
			if ((getActionPrefix() + "action.CANCEL").equals(action)) {
				cancelled = true;
				if (playlistLoader != null)
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				if (playlistExpander != null)
					playlistExpander.cancel();
				stopSelf();
			}
		}
		// The superclass still queues the CANCEL intent, and onHandleIntent does nothing with it.
		return super.onStartCommand(intent, flags, startId);
	}
}
