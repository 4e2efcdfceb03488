package com.norleno.catalistdigital.mobile.audio;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Message;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.Log;

import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.core.db.CatalistContentProvider;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.SimpleWebServer;
import com.norleno.catalistdigital.mobile.model.NowPlaying;
import com.norleno.catalistdigital.mobile.util.CatalistPhoneStateListener;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.CountDownLatch;

import unnamed.HeadsetUnplugReceiver;
import unnamed.PlaybackInitializer;
import unnamed.PlaybackServiceHandler;
import unnamed.ProgressBroadcastRunnable;
import unnamed.SleepTimerRunnable;

/**
 * Plays a title's chapters through the app's local proxy. Requests arrive as intents and are
 * handled one at a time on a worker thread; the MediaPlayer, its callbacks and the progress and
 * sleep checks live on the main thread. The service tells its screens what it does with local
 * broadcasts, and keeps the title's last location as a bookmark row with last_location "true".
 */
public class PlaybackService extends Service implements MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener, MediaPlayer.OnSeekCompleteListener {

	/* Actions the player's screens send */
	public static final String LISTEN_NOW = "com.norleno.catalistdigital.mobile.LISTEN_NOW";
	public static final String PLAY_CHAPTER = "com.norleno.catalistdigital.mobile.PLAY_CHAPTER";
	public static final String PLAY_BOOKMARK = "com.norleno.catalistdigital.mobile.PLAY_BOOKMARK";
	public static final String NOW_PLAYING = "com.norleno.catalistdigital.mobile.NOW_PLAYING";
	public static final String PLAY_ENTRY = "com.norleno.catalistdigital.mobile.PLAY_ENTRY";
	public static final String PAUSE = "com.norleno.catalistdigital.mobile.PAUSE";
	public static final String PLAYBACK_RESTART = "com.norleno.catalistdigital.mobile.PLAYBACK_RESTART";
	public static final String SEEK_TO = "com.norleno.catalistdigital.mobile.SEEK_TO";
	public static final String FORWARD_30 = "com.norleno.catalistdigital.mobile.FORWARD_30";
	public static final String BACK_30 = "com.norleno.catalistdigital.mobile.BACK_30";
	public static final String CREATE_BOOKMARK = "com.norleno.catalistdigital.mobile.CREATE_BOOKMARK";
	public static final String START_UPDATES = "com.norleno.catalistdigital.mobile.START_UPDATES";
	public static final String START_SLEEP_TIMER = "com.norleno.catalistdigital.mobile.START_SLEEP_TIMER";
	public static final String STOP_SLEEP_TIMER = "com.norleno.catalistdigital.mobile.STOP_SLEEP_TIMER";
	public static final String STOP_PLAYBACK = "com.norleno.catalistdigital.mobile.STOP_PLAYBACK";
	public static final String FOCUS_PAUSE = "com.norleno.catalistdigital.mobile.FOCUS_PAUSE";
	public static final String FOCUS_RESUME_PLAYING = "com.norleno.catalistdigital.mobile.FOCUS_RESUME_PLAYING";
	public static final String PLAY_QUOTE = "com.norleno.catalistdigital.mobile.PLAY_QUOTE";

	/* Extras */
	public static final String LAST_LOCATION = "com.norleno.catalistdigital.mobile.LAST_LOCATION";
	public static final String IS_LAST_LOCATION = "com.norleno.catalistdigital.mobile.IS_LAST_LOCATION";
	public static final String QUOTE_START = "com.norleno.catalistdigital.mobile.QUOTE_START";
	public static final String QUOTE_END = "com.norleno.catalistdigital.mobile.QUOTE_END";
	public static final String CUR_CHAP_NAME = "com.norleno.catalistdigital.mobile.CUR_CHAP_NAME";
	public static final String CUR_CONTENT_ID = "com.norleno.catalistdigital.mobile.CUR_CONTENT_ID";
	public static final String DURATION = "com.norleno.catalistdigital.mobile.DURATION";
	public static final String POSITION = "com.norleno.catalistdigital.mobile.POSITION";
	public static final String BUFFERED = "com.norleno.catalistdigital.mobile.BUFFERED";

	/* Local broadcasts */
	public static final String UPDATE = "com.norleno.catalistdigital.mobile.UPDATE";
	public static final String SEEK_COMPLETE = "com.norleno.catalistdigital.mobile.SEEK_COMPLETE";
	public static final String PLAYBACK_COMPLETE = "com.norleno.catalistdigital.mobile.PLAYBACK_COMPLETE";
	public static final String CLOSE = "com.norleno.catalistdigital.mobile.CLOSE";
	public static final String SLEEP = "com.norleno.catalistdigital.mobile.SLEEP";

	/**
	 * One binder for the service's lifetime, so every client gets the same one.
	 */
	private final IBinder binder = new PlaybackService$PlaybackBinder(this);
	// Opened by the PlaybackInitializer once the MediaPlayer exists.
	private final CountDownLatch readyLatch = new CountDownLatch(1);
	private HandlerThread workerThread;
	private PlaybackServiceHandler handler;
	private Handler uiHandler;
	private MediaPlayer mediaPlayer;
	private ContentUtils contentUtils;
	private SharedPreferences preferences;
	private LocalBroadcastManager broadcastManager;
	private TelephonyManager telephonyManager;
	private PhoneStateListener phoneStateListener;
	private BroadcastReceiver headsetReceiver = new HeadsetUnplugReceiver(this);
	private Runnable progressBroadcaster = new ProgressBroadcastRunnable(this);
	private Runnable sleepChecker = new SleepTimerRunnable(this);
	private NowPlaying nowPlaying;
	/**
	 * prepared: a chapter is ready in the player. buffering: set from playChapter until onPrepared
	 * or an error. isLoaded counts either one.
	 */
	private boolean prepared;
	private boolean buffering;
	private boolean pausedForFocus;
	// Where a chapter starts once prepared, in milliseconds.
	private int startPosition;
	// The end of a quote being played, or -1.
	private long quoteEnd = -1;

	public static MediaPlayer setMediaPlayer(PlaybackService service, MediaPlayer mediaPlayer) {
		service.mediaPlayer = mediaPlayer;
		return mediaPlayer;
	}

	public static MediaPlayer getMediaPlayer(PlaybackService service) {
		return service.mediaPlayer;
	}

	public static CountDownLatch getReadyLatch(PlaybackService service) {
		return service.readyLatch;
	}

	/**
	 * Pauses first, so the saved last location is where playback stopped.
	 */
	public static void pausePlayback(PlaybackService service) {
		service.pause();
		service.saveBookmark(true);
	}

	public PlaybackService() {
		super();
		// Started in the constructor so the handler exists before the first onStartCommand. Early
		// requests queue and then wait on readyLatch.
		workerThread = new HandlerThread("PlaybackService:WorkerThread");
		workerThread.start();
		handler = new PlaybackServiceHandler(this, workerThread.getLooper());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		uiHandler = new Handler();
		// The player is made on the main thread, so its callbacks arrive there.
		uiHandler.post(new PlaybackInitializer(this));
		contentUtils = new ContentUtils(this);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		broadcastManager = LocalBroadcastManager.getInstance(this);
		// Unregistered in onDestroy; the two calls must stay paired.
		registerReceiver(headsetReceiver, new IntentFilter(Intent.ACTION_HEADSET_PLUG));
		telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		phoneStateListener = new CatalistPhoneStateListener(this);
		// Call-state events until onDestroy sets LISTEN_NONE.
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_CALL_STATE);
	}

	@Override
	public void onDestroy() {
		unregisterReceiver(headsetReceiver);
		telephonyManager.listen(phoneStateListener, PhoneStateListener.LISTEN_NONE);
		// Pending progress and sleep checks are dropped before the player is released, so neither
		// runs on a released player.
		uiHandler.removeCallbacks(progressBroadcaster);
		uiHandler.removeCallbacks(sleepChecker);
		if (mediaPlayer != null) {
			mediaPlayer.release();
		}
		// Quitting the looper discards requests still queued.
		workerThread.quit();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		super.onStartCommand(intent, flags, startId);
		Message msg = handler.obtainMessage();
		msg.arg1 = startId;
		msg.obj = intent;
		handler.sendMessage(msg);
		// A restart brings a null intent, which onHandleIntent ignores.
		return Service.START_STICKY;
	}

	/**
	 * Runs one request on the worker thread, after the MediaPlayer exists.
	 */
	public void onHandleIntent(Intent intent) {
		// A sticky restart delivers a null intent.
		if (intent == null || intent.getAction() == null) {
			return;
		}
		try {
			// Blocks the worker until the main thread has made the player. If interrupted, the
			// request is dropped.
			readyLatch.await();
		} catch (InterruptedException e) {
			return;
		}

		final String action = intent.getAction();
		final String contentId = intent.getStringExtra("content.id");
		final String part = intent.getStringExtra("content.chapter.part");
		final String number = intent.getStringExtra("content.chapter.number");
		// The player sends SEEK_TO, or LAST_LOCATION when it resumes a title; neither means the start.
		final int position = intent.getIntExtra(SEEK_TO, intent.getIntExtra(LAST_LOCATION, 0));

		// These always reload the chapter, even the one already loaded.
		if (action.equals(PLAY_CHAPTER) || action.equals(PLAY_BOOKMARK)) {
			playChapter(contentId, part, number, position);
		} else if (action.equals(LISTEN_NOW) || action.equals(NOW_PLAYING) || action.equals(PLAY_ENTRY)) {
			// A chapter already loaded plays on from where it is, or from the player's position
			// (PLAY_ENTRY); NOW_PLAYING leaves it playing or paused.
			if (!isLoaded(contentId, part, number)) {
				playChapter(contentId, part, number, position);
			} else if (action.equals(NOW_PLAYING)) {
				uiHandler.post(progressBroadcaster);
			} else {
				if (action.equals(PLAY_ENTRY)) {
					seekTo(position);
				}
				start();
			}
		} else if (action.equals(PLAYBACK_RESTART)) {
			// A loaded chapter is only moved; it stays playing or paused as it was.
			if (isLoaded(contentId, part, number)) {
				seekTo(position);
			} else {
				playChapter(contentId, part, number, position);
			}
		} else if (action.equals(PLAY_QUOTE)) {
			// Sent as a long, narrowed to the int that the seeks take.
			final int quoteStart = (int) intent.getLongExtra(QUOTE_START, 0);
			if (isLoaded(contentId, part, number)) {
				seekTo(quoteStart);
				start();
			} else {
				playChapter(contentId, part, number, quoteStart);
			}
			// Set after playChapter, which clears quoteEnd to -1.
			quoteEnd = intent.getLongExtra(QUOTE_END, -1);
		} else if (action.equals(PAUSE)) {
			pause();
		} else if (action.equals(SEEK_TO)) {
			seekTo(position);
		} else if (action.equals(FORWARD_30)) {
			// At 50 000 of 60 000 ms, forward goes to 60 000, not 80 000. Back from 10 000 goes to
			// 0.
			seekTo(Math.min(currentPosition() + 30000, duration()));
		} else if (action.equals(BACK_30)) {
			seekTo(Math.max(currentPosition() - 30000, 0));
		} else if (action.equals(CREATE_BOOKMARK)) {
			saveBookmark(intent.getBooleanExtra(IS_LAST_LOCATION, false));
		} else if (action.equals(START_UPDATES)) {
			uiHandler.post(progressBroadcaster);
		} else if (action.equals(START_SLEEP_TIMER)) {
			// The player stores "content.sleep" just after sending this, so the first check waits.
			uiHandler.removeCallbacks(sleepChecker);
			uiHandler.postDelayed(sleepChecker, DateUtils.SECOND_IN_MILLIS);
		} else if (action.equals(STOP_SLEEP_TIMER)) {
			uiHandler.removeCallbacks(sleepChecker);
			// Stored as off, so checkSleepTimer and onCompletion both see the timer stopped.
			preferences.edit().putLong("content.sleep", PlayerActivity.SLEEP_OFF).commit();
		} else if (action.equals(STOP_PLAYBACK)) {
			stopPlayback();
		} else if (action.equals(FOCUS_PAUSE)) {
			// Only a chapter that was playing is marked, so a resume after focus returns never
			// starts one the user had paused.
			if (isPlaying()) {
				pause();
				saveBookmark(true);
				pausedForFocus = true;
			}
		} else if (action.equals(FOCUS_RESUME_PLAYING)) {
			if (pausedForFocus) {
				pausedForFocus = false;
				start();
			}
		}
	}

	/**
	 * Loads a chapter through the local proxy and starts it at the position once it is prepared.
	 */
	private void playChapter(String contentId, String part, String number, int position) {
		final CatalistContent content = contentUtils.getContent(contentId);
		final CatalistContentChapter chapter = contentUtils.getChapter(contentId, part, number);
		// Nothing is changed, and whatever was loaded keeps playing.
		if (content == null || chapter == null) {
			Log.e("PlaybackService", "No chapter " + part + "/" + number + " for " + contentId);
			return;
		}
		// The title being left keeps where it was.
		if (isPlaying()) {
			saveBookmark(true);
		}
		nowPlaying = new NowPlaying();
		nowPlaying.setContent(content);
		nowPlaying.setChapter(chapter);
		// State is reset before preparing, because onPrepared reads startPosition and the flags.
		prepared = false;
		buffering = true;
		pausedForFocus = false;
		quoteEnd = -1;
		startPosition = position;
		// The new chapter is saved as the last location at its start position before it loads.
		saveLocation(content, chapter, position, true);

		// The proxy serves a chapter at its media_url's path after the CONTENT_URL prefix.
		final String proxyUrl = "http://127.0.0.1:" + SimpleWebServer.PORT + chapter.mediaUrl.substring(getString(R.string.CONTENT_URL).length());
		try {
			// setDataSource is allowed only in the idle state, which reset restores from any
			// state.
			mediaPlayer.reset();
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mediaPlayer.setDataSource(proxyUrl);
			// Returns at once; onPrepared on the main thread seeks to the start position and
			// starts playback.
			mediaPlayer.prepareAsync();
		} catch (Exception e) {
			Log.e("PlaybackService", "Cannot play " + proxyUrl, e);
			// Cleared, so isLoaded no longer counts this chapter.
			buffering = false;
			broadcastManager.sendBroadcast(new Intent(CLOSE));
		}
	}

	private boolean isLoaded(String contentId, String part, String number) {
		// Loaded means prepared or still preparing. A stopped or failed chapter is not loaded.
		if (nowPlaying == null || !(prepared || buffering)) {
			return false;
		}
		final CatalistContentChapter chapter = nowPlaying.getChapter();
		return TextUtils.equals(nowPlaying.getContent().contentId, contentId) && TextUtils.equals(chapter.partNumber, part) && TextUtils.equals(chapter.chapterNumber, number);
	}

	private void start() {
		// Ignored before preparation; onPrepared calls start itself.
		if (prepared) {
			mediaPlayer.start();
			uiHandler.post(progressBroadcaster);
		}
	}

	private void pause() {
		if (isPlaying()) {
			mediaPlayer.pause();
		}
		// One more update, so the screens show where it stopped.
		uiHandler.post(progressBroadcaster);
	}

	private void seekTo(int position) {
		if (prepared) {
			mediaPlayer.seekTo(position);
		} else {
			// Not loaded yet: the chapter will start there, and that is all the seek does.
			startPosition = position;
			// Called directly, so the screens still get SEEK_COMPLETE, which needs nowPlaying.
			onSeekComplete(mediaPlayer);
		}
	}

	private int currentPosition() {
		// Before preparation, the position is where the chapter will start.
		return prepared ? mediaPlayer.getCurrentPosition() : startPosition;
	}

	private int duration() {
		if (prepared) {
			return mediaPlayer.getDuration();
		}
		// Before preparation, the chapter's stored duration is used. With nothing loaded, it is 0.
		return nowPlaying == null ? 0 : Integer.parseInt(nowPlaying.getChapter().duration);
	}

	private void stopPlayback() {
		uiHandler.removeCallbacks(progressBroadcaster);
		// The player is reset, not released, so playChapter can use it again.
		mediaPlayer.reset();
		prepared = false;
		buffering = false;
		pausedForFocus = false;
		quoteEnd = -1;
		// With nowPlaying null, broadcastProgress, saveBookmark and onSeekComplete do nothing.
		nowPlaying = null;
		broadcastManager.sendBroadcast(new Intent(CLOSE));
	}

	/**
	 * Saves the current position of the chapter playing as a bookmark, or as the title's last
	 * location.
	 */
	private void saveBookmark(boolean lastLocation) {
		if (nowPlaying != null) {
			saveLocation(nowPlaying.getContent(), nowPlaying.getChapter(), currentPosition(), lastLocation);
		}
	}

	private void saveLocation(CatalistContent content, CatalistContentChapter chapter, int position, boolean lastLocation) {
		final ContentValues values = new ContentValues();
		values.put("content_id", content.contentId);
		values.put("part_number", chapter.partNumber);
		values.put("chapter_number", chapter.chapterNumber);
		// Position and flag are stored as text. The flag is "true" or "false", matching the delete
		// below.
		values.put("milliseconds", Integer.toString(position));
		values.put("last_location", Boolean.toString(lastLocation));
		// Milliseconds since the epoch.
		values.put("date", new Date().getTime());
		// A title has one last location: the new row replaces the old.
		if (lastLocation) {
			// The old last location is deleted before the insert, so the title never has two.
			getContentResolver().delete(CatalistContentProvider.BOOKMARK_URI, "content_id = ? AND last_location = ?", new String[] { content.contentId, "true" });
		}
		getContentResolver().insert(CatalistContentProvider.BOOKMARK_URI, values);
	}

	/**
	 * The chapter after the one playing in the title's playlist, or null after the last.
	 */
	private CatalistContentChapter nextChapter() {
		final ArrayList<CatalistContentChapter> playlist = (ArrayList<CatalistContentChapter>) contentUtils.getPlaylist(nowPlaying.getContent().contentId);
		// Stops before the last entry, so the last chapter has no next. With three chapters,
		// playing the third gives null, as does a chapter not found.
		for (int i = 0; playlist != null && i < playlist.size() - 1; i++) {
			if (playlist.get(i).getChapterId().equals(nowPlaying.getChapter().getChapterId())) {
				return playlist.get(i + 1);
			}
		}
		return null;
	}

	private Intent progressIntent(String action) {
		final Intent intent = new Intent(action);
		final CatalistContentChapter chapter = nowPlaying.getChapter();
		intent.putExtra(CUR_CHAP_NAME, chapter.getFriendlyName());
		intent.putExtra(CUR_CONTENT_ID, nowPlaying.getContent().contentId);
		intent.putExtra("content.chapter.part", chapter.partNumber);
		intent.putExtra("content.chapter.number", chapter.chapterNumber);
		intent.putExtra(DURATION, duration());
		intent.putExtra(POSITION, currentPosition());
		// How much of the chapter's file is on the device so far.
		int buffered;
		try {
			final File file = ContentUtils.getChapterFile(this, chapter);
			// 2 500 000 of 10 000 000 bytes gives 25, capped at 100. A missing file reads as 0
			// bytes. A size that is unparsable or zero gives 0.
			buffered = (int) Math.min(100, file.length() * 100 / Long.parseLong(chapter.fileSize));
		} catch (Exception e) {
			buffered = 0;
		}
		intent.putExtra(BUFFERED, buffered);
		return intent;
	}

	/**
	 * Sends one UPDATE and, while playing, posts the next one a second later (or at the end of a
	 * quote, where playback pauses).
	 */
	public void broadcastProgress() {
		// Any pending update is removed first, so repeated posts still leave a single chain.
		uiHandler.removeCallbacks(progressBroadcaster);
		if (nowPlaying == null) {
			return;
		}
		final int position = currentPosition();
		// The quote's end is checked here, so playback pauses at the first update at or past it.
		if (quoteEnd != -1 && position >= quoteEnd) {
			quoteEnd = -1;
			pause();
		}
		broadcastManager.sendBroadcast(progressIntent(UPDATE));
		if (isPlaying()) {
			// At position 12 400 with quoteEnd 12 900, the next update comes in 500 ms instead of
			// 1 000.
			uiHandler.postDelayed(progressBroadcaster, quoteEnd == -1 ? DateUtils.SECOND_IN_MILLIS : Math.min(DateUtils.SECOND_IN_MILLIS, quoteEnd - position));
		}
	}

	/**
	 * "content.sleep" is 0 when off, -1 for the end of the chapter (see onCompletion), or else the
	 * time to stop at. Checks again at that time, then pauses: the player's display cancels a timer
	 * whose time has passed, so the check must not come later.
	 */
	public void checkSleepTimer() {
		// At most one check is pending at a time.
		uiHandler.removeCallbacks(sleepChecker);
		final long sleepTime = preferences.getLong("content.sleep", PlayerActivity.SLEEP_OFF);
		// Off (0) and end of chapter (-1) both skip the check.
		if (sleepTime > 0) {
			final long now = System.currentTimeMillis();
			if (now >= sleepTime) {
				pause();
				saveBookmark(true);
				preferences.edit().putLong("content.sleep", PlayerActivity.SLEEP_OFF).commit();
				broadcastManager.sendBroadcast(new Intent(SLEEP));
			} else {
				uiHandler.postDelayed(sleepChecker, sleepTime - now);
			}
		}
	}

	public NowPlaying nowPlaying() {
		return nowPlaying;
	}

	public boolean isPlaying() {
		return mediaPlayer != null && mediaPlayer.isPlaying();
	}

	public boolean buffering() {
		return buffering;
	}

	@Override
	public void onPrepared(MediaPlayer mp) {
		prepared = true;
		buffering = false;
		// A start of 0 needs no seek. The seek is asynchronous, and start follows at once.
		if (startPosition > 0) {
			mp.seekTo(startPosition);
		}
		start();
	}

	/**
	 * A chapter's end moves on to the next chapter, which the player learns from
	 * PLAYBACK_COMPLETE. With the sleep timer at the end of the chapter, the next one is only made
	 * current; after the last chapter playback ends.
	 */
	@Override
	public void onCompletion(MediaPlayer mp) {
		uiHandler.removeCallbacks(progressBroadcaster);
		quoteEnd = -1;
		final CatalistContentChapter next = nextChapter();
		// After the last chapter, nowPlaying is kept and only CLOSE is sent.
		if (next == null) {
			broadcastManager.sendBroadcast(new Intent(CLOSE));
			return;
		}
		final Intent complete = new Intent(PLAYBACK_COMPLETE);
		complete.putExtra("content.id", nowPlaying.getContent().contentId);
		complete.putExtra("content.chapter.part", next.partNumber);
		complete.putExtra("content.chapter.number", next.chapterNumber);
		if (preferences.getLong("content.sleep", PlayerActivity.SLEEP_OFF) == PlayerActivity.SLEEP_END_OF_CHAPTER) {
			// The player is emptied and the next chapter becomes current at 0 without being
			// loaded. The one-shot timer is then switched off.
			prepared = false;
			mp.reset();
			nowPlaying.setChapter(next);
			saveLocation(nowPlaying.getContent(), next, 0, true);
			preferences.edit().putLong("content.sleep", PlayerActivity.SLEEP_OFF).commit();
			broadcastManager.sendBroadcast(complete);
			broadcastManager.sendBroadcast(new Intent(SLEEP));
		} else {
			broadcastManager.sendBroadcast(complete);
			// The copy keeps the content, part and number extras. It has no position extras, so
			// the next chapter starts at 0.
			handler.sendMessage(handler.obtainMessage(0, new Intent(complete).setAction(PLAY_CHAPTER)));
		}
	}

	@Override
	public boolean onError(MediaPlayer mp, int what, int extra) {
		Log.e("PlaybackService", "MediaPlayer error " + what + " " + extra);
		prepared = false;
		buffering = false;
		mp.reset();
		broadcastManager.sendBroadcast(new Intent(CLOSE));
		return true;
	}

	@Override
	public boolean onInfo(MediaPlayer mp, int what, int extra) {
		if (what == MediaPlayer.MEDIA_INFO_BUFFERING_START) {
			buffering = true;
		} else if (what == MediaPlayer.MEDIA_INFO_BUFFERING_END) {
			buffering = false;
		}
		return false;
	}

	@Override
	public void onSeekComplete(MediaPlayer mp) {
		if (nowPlaying != null) {
			// A seek with no chapter current sends nothing.
			broadcastManager.sendBroadcast(progressIntent(SEEK_COMPLETE));
		}
	}
}
