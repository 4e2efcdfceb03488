/*
 * Lets the user choose a clip of a chapter around a given playback position, preview it through
 * the playback service with a waveform visualizer, and share it. onCreate loads the content and
 * chapter from the intent extras and fixes a window of up to two minutes either side of the
 * position, with the clip starting as the 30 seconds before it. The range bar and the four step
 * buttons change quoteStart and quoteEnd, and each change posts updateRunnable. The static
 * accessors at the end read and set private fields for callers outside the class; the connection,
 * update runnable and visualizer listener are built with a reference to this activity.
 */
package com.norleno.catalistdigital.mobile.social;

import android.content.Intent;
import android.content.ServiceConnection;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.actionbarsherlock.app.ActionBar;
import com.actionbarsherlock.app.SherlockActivity;
import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.tasks.CreateHearQuoteTask;
import com.norleno.catalistdigital.mobile.ui.RangeSeekBar;
import com.norleno.catalistdigital.mobile.ui.RangeSeekBar.OnRangeSeekBarChangeListener;
import com.norleno.catalistdigital.mobile.ui.VisualizerView;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;
import com.norleno.hearquotes.model.Quote;

import java.util.List;

import unnamed.PlaybackConnection;
import unnamed.UpdateRunnable;
import unnamed.VisualizerDataListener;

public class ShareHearQuoteActivity extends SherlockActivity implements View.OnClickListener, OnRangeSeekBarChangeListener<Long> {

	private RangeSeekBar<Long> rangeSeekBar;

	private ImageButton startBackButton;
	private ImageButton startForwardButton;
	private ImageButton endBackButton;
	private ImageButton endForwardButton;
	private ImageButton playButton;
	private Button shareButton;
	private TextView startTextView;
	private TextView endTextView;

	private Intent intent;
	private Bundle extras;

	private Handler handler;

	private CreateHearQuoteTask createTask;
	private Quote quote;

	/**
	 * minValue and maxValue bound the selectable window and quoteStart and quoteEnd are the
	 * selected clip, all in milliseconds into the chapter.
	 */
	private long maxValue;
	private long minValue;
	private long quoteStart;
	private long quoteEnd;
	private long duration;

	/**
	 * Read from the "seek.position" extra; getInt gives 0 when that extra is missing.
	 */
	private int seekPosition;

	private CatalistContent content;
	private CatalistContentChapter chapter;

	private String contentId;
	private String chapterNumber;
	private String chapterPart;

	/**
	 * Created at construction, so it exists before onStart binds with it.
	 */
	private ServiceConnection serviceConnection = new PlaybackConnection(this);

	private PlaybackService playbackService;
	/**
	 * Assigned only through setMediaPlayer; it stays null until that is called.
	 */
	private MediaPlayer mediaPlayer;

	private boolean bound;

	/**
	 * Capture on the player's audio session; kept so it can be released on the next preview or in
	 * onDestroy.
	 */
	private Visualizer visualizer;

	private VisualizerView visualizerView;

	private LinearLayout visualizerLayout;

	public ShareHearQuoteActivity() {

	}

	/**
	 * Expects the extras content.id, content.chapter.part, content.chapter.number and
	 * seek.position. The content and chapter are looked up through ContentUtils, and the chapter's
	 * duration must parse as a long, otherwise parseLong throws NumberFormatException.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		actionBar.setBackgroundDrawable(getResources().getDrawable(R.drawable.hearquotes_action_bar_background));
		// With only DISPLAY_SHOW_CUSTOM set, the title and home icon are hidden and just the
		// custom view is shown.
		actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);

		actionBar.setCustomView(R.layout.hearquotes_custom_ab);

		setContentView(R.layout.hearquotes_sharing);

		startTextView = ((TextView) findViewById(R.id.start_text_view));
		endTextView = ((TextView) findViewById(R.id.end_text_view));

		playButton = (ImageButton) findViewById(R.id.play_button);
		startBackButton = (ImageButton) findViewById(R.id.start_back_button);
		startForwardButton = (ImageButton) findViewById(R.id.start_forward_button);
		endBackButton = (ImageButton) findViewById(R.id.end_back_button);
		endForwardButton = (ImageButton) findViewById(R.id.end_forward_button);
		shareButton = (Button) (findViewById(R.id.share_button));

		playButton.setOnClickListener(this);
		startBackButton.setOnClickListener(this);
		startForwardButton.setOnClickListener(this);
		endBackButton.setOnClickListener(this);
		endForwardButton.setOnClickListener(this);
		shareButton.setOnClickListener(this);

		intent = getIntent();
		extras = intent.getExtras();

		handler = new Handler();

		contentId = extras.getString("content.id");

		chapterPart = extras.getString("content.chapter.part");
		chapterNumber = extras.getString("content.chapter.number");
		seekPosition = extras.getInt("seek.position");
		content = new ContentUtils(this).getContent(contentId);
		chapter = new ContentUtils(this).getChapter(contentId, chapterPart, chapterNumber);

		duration = Long.parseLong(chapter.duration);

		// Selectable range is two minutes either side of the seek position, clamped to the chapter
		minValue = ((seekPosition - 120000L) > 0) ? (seekPosition - 120000L) : 0l;
		// Example: seek 60000 in a 150000 chapter gives minValue 0, because 60000 - 120000 is
		// negative, and maxValue 150000, because 180000 is past the end.
		maxValue = ((seekPosition + 120000L) < duration) ? (seekPosition + 120000L) : duration;

		String durationMessage = "Setting chapter duration to 0 to " + duration;

		rangeSeekBar = new RangeSeekBar(minValue, maxValue, this);
		rangeSeekBar.setOnRangeSeekBarChangeListener(this);

		LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.controls_layout);
		LinearLayout.LayoutParams controlsLayoutParams = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
		// Inserted as child 1 of the controls layout; zero width with weight 1 lets it take the
		// width left over by its siblings.
		controlsLayout.addView(rangeSeekBar, 1, controlsLayoutParams);

		// The bar, the label and quoteStart use the same expression and must agree. Example: seek
		// 20000 with minValue 0 gives 20000 - 30000 = -10000, which is not above 0, so the start
		// is 0.
		rangeSeekBar.setSelectedMinValue((seekPosition - 30000l) > minValue ? (seekPosition - 30000l) : minValue);
		startTextView.setText(ContentUtils.getTimeString((seekPosition - 30000l) > minValue ? (seekPosition - 30000l) : minValue));
		quoteStart = (seekPosition - 30000l) > minValue ? (seekPosition - 30000l) : minValue;

		// The clip ends at the seek position, or at maxValue when the chapter is shorter than the
		// position.
		rangeSeekBar.setSelectedMaxValue(seekPosition < maxValue ? seekPosition : maxValue);
		endTextView.setText(ContentUtils.getTimeString((seekPosition < maxValue ? seekPosition : maxValue)));
		quoteEnd = (seekPosition < maxValue ? seekPosition : maxValue);

		visualizerLayout = (LinearLayout) findViewById(R.id.quote_visualizer);

	}

	@Override
	protected void onStart() {
		super.onStart();

		Intent intent = new Intent(this, PlaybackService.class);
		// Flag 0 binds without creating the service. The bound flag is set once the bind is asked
		// for (and again through the connection), so onStop unbinds even before the connection.
		bound = bindService(intent, serviceConnection, 0);

	}

	@Override
	protected void onStop() {
		super.onStop();

		// Unbinds only after a bind was asked for, since unbinding an unbound connection throws.
		if (bound) {
			unbindService(serviceConnection);
			bound = false;
		}

	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// The last preview's capture is released with the screen.
		if (visualizer != null) {
			visualizer.release();
		}
	}

	/**
	 * Called by the bar with the new selection; the post to the main-thread handler makes
	 * updateRunnable run after this listener returns.
	 */
	@Override
	public void onRangeSeekBarValuesChanged(RangeSeekBar<?> bar, Long minValue, Long maxValue) {

		String rangeMessage = "User selected new date range: MIN=" + minValue + ", MAX=" + maxValue;

		this.quoteStart = minValue;
		this.quoteEnd = maxValue;

		handler.post(updateRunnable);
	}

	/**
	 * Built once at construction and reused for every post.
	 */
	Runnable updateRunnable = new UpdateRunnable(this);

	/**
	 * Every branch reaches the shared post of updateRunnable at the end. The step buttons move by
	 * 10 seconds, keep the clip within minValue and maxValue, and keep the start below the end.
	 */
	@Override
	public void onClick(View view) {
		if (view.getId() == playButton.getId()) {

			// Each press inserts a new view at the top of the layout, and the field now refers to
			// that newest view.
			visualizerView = new VisualizerView(this);
			// Height is 50 density-independent pixels converted to pixels, for example 100 px at
			// density 2.0.
			visualizerView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
					(int) (50 * this.getResources().getDisplayMetrics().density)));

			visualizerLayout.addView(visualizerView, 0);

			Intent intent;

			// The former preview's capture is released before a new one takes its place.
			if (visualizer != null) {
				visualizer.release();
			}
			// Requires mediaPlayer to have been set; while it is null this throws
			// NullPointerException.
			visualizer = new Visualizer(mediaPlayer.getAudioSessionId());
			// getCaptureSizeRange returns the minimum and maximum sizes, so index 1 selects the
			// largest.
			visualizer.setCaptureSize(Visualizer.getCaptureSizeRange()[1]);
			// Waveform capture only, no FFT, at half the device's maximum capture rate.
			visualizer.setDataCaptureListener(new VisualizerDataListener(this), Visualizer.getMaxCaptureRate() / 2, true, false);
			visualizer.setEnabled(true);

			// The service is asked to play only the selected span; start and end travel as long
			// extras in milliseconds.
			intent = new Intent(this, PlaybackService.class);
			intent.setAction("com.norleno.catalistdigital.mobile.PLAY_QUOTE");
			intent.putExtra("content.id", content.contentId);
			intent.putExtra("content.chapter.part", chapter.partNumber);
			intent.putExtra("content.chapter.number", chapter.chapterNumber);
			intent.putExtra("com.norleno.catalistdigital.mobile.QUOTE_START", quoteStart);
			intent.putExtra("com.norleno.catalistdigital.mobile.QUOTE_END", quoteEnd);
			startService(intent);

		} else if (view.getId() == startBackButton.getId()) {

			// Example: start 25000 with minValue 20000 cannot step back a full 10000, so it stops
			// at 20000.
			if ((quoteStart - 10000L) >= minValue) {
				quoteStart = quoteStart - 10000L;
			} else {
				quoteStart = minValue;
			}

		} else if (view.getId() == startForwardButton.getId()) {

			// The start stays below the end. When a step would reach the end, the start moves to
			// 10 seconds before the end, but never below minValue.
			if ((quoteStart + 10000L) < quoteEnd) {
				quoteStart = quoteStart + 10000L;
			} else {
				quoteStart = (quoteEnd - 10000L) > minValue ? (quoteEnd - 10000L) : minValue;
			}

		} else if (view.getId() == endBackButton.getId()) {

			// When a step would pass the start, the end is set to 10 seconds after the start, but
			// never past maxValue.
			if ((quoteEnd - 10000L) >= quoteStart) {
				quoteEnd = quoteEnd - 10000L;
			} else {
				// Example: start 50000 and end 55000 cannot step back, so the end becomes 60000,
				// provided maxValue is larger.
				quoteEnd = (quoteStart + 10000L) < maxValue ? (quoteStart + 10000L) : maxValue;
			}

		} else if (view.getId() == endForwardButton.getId()) {

			// Example: end 195000 with maxValue 200000 steps only to 200000.
			if ((quoteEnd + 10000L) <= maxValue) {
				quoteEnd = quoteEnd + 10000L;
			} else {
				quoteEnd = maxValue;
			}

		} else if (view.getId() == shareButton.getId()) {

			quote = new Quote();
			quote.setContentId(content.contentId);
			quote.setPart(chapter.partNumber);
			quote.setChapter(chapter.chapterNumber);
			// The start is narrowed to int, while the length stays a long of end minus start in
			// milliseconds.
			quote.setStartTime((int) quoteStart);
			quote.setLength(quoteEnd - quoteStart);
			quote.setBookTitle(content.title);

			quote.setBookAuthor(joinAuthors(content.author));
			quote.setBookNarrator(joinAuthors(content.narrator));

			createTask = new CreateHearQuoteTask(this);

			// executeOnExecutor exists only from Honeycomb, where plain execute runs AsyncTasks
			// one at a time; the thread pool lets this task run alongside others.
			if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.HONEYCOMB) {
				createTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, quote);
			} else {
				createTask.execute(quote);
			}

		}
		handler.post(updateRunnable);
	}

	/**
	 * Offers only the quote's audio URL, as plain text, through the system chooser so the user
	 * picks the target app.
	 */
	public void shareQuote(Quote quote) {

		String shareMessage = "Gonna share quote " + quote.getAudioUrl();

		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("text/plain");

		intent.putExtra(android.content.Intent.EXTRA_TEXT, quote.getAudioUrl());
		startActivity(Intent.createChooser(intent, "Share Quote..."));

	}

	/**
	 * Joins names with ", " and no trailing separator, e.g. [A, B, C] gives "A, B, C". An empty
	 * list gives an empty string, and a null list throws when iterated.
	 */
	private static String joinAuthors(List<String> authors) {

		StringBuffer buffer = new StringBuffer();

		boolean first = true;

		for (String s : authors) {

			if (first) {
				buffer.append(s);
				first = false;
			} else {
				buffer.append(", " + s);
			}

		}

		return buffer.toString();

	}

	/**
	 * Each static accessor reads or writes one private field of the given activity; the setters
	 * return the value they assigned.
	 */
	public static MediaPlayer setMediaPlayer(ShareHearQuoteActivity target, MediaPlayer source) {
		return target.mediaPlayer = source;
	}

	public static PlaybackService getPlaybackService(ShareHearQuoteActivity target) {
		return target.playbackService;
	}

	public static PlaybackService setPlaybackService(ShareHearQuoteActivity target, PlaybackService source) {
		return target.playbackService = source;
	}

	public static boolean setBound(ShareHearQuoteActivity target, boolean source) {
		return target.bound = source;
	}

	public static long getQuoteStart(ShareHearQuoteActivity target) {
		return target.quoteStart;
	}

	public static long getMinValue(ShareHearQuoteActivity target) {
		return target.minValue;
	}

	public static RangeSeekBar getRangeSeekBar(ShareHearQuoteActivity target) {
		return target.rangeSeekBar;
	}

	public static TextView getStartTextView(ShareHearQuoteActivity target) {
		return target.startTextView;
	}

	public static long getQuoteEnd(ShareHearQuoteActivity target) {
		return target.quoteEnd;
	}

	public static long getMaxValue(ShareHearQuoteActivity target) {
		return target.maxValue;
	}

	public static TextView getEndTextView(ShareHearQuoteActivity target) {
		return target.endTextView;
	}

	public static VisualizerView getVisualizerView(ShareHearQuoteActivity target) {
		return target.visualizerView;
	}

}
