package com.norleno.catalistdigital.mobile.social;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norleno.catalistdigital.mobile.Device;
import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.SettingsActivity;
import com.norleno.catalistdigital.mobile.audio.PlaybackService;
import com.norleno.catalistdigital.mobile.audio.PlayerActivity;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import stubs.server.RunningServer;

/**
 * Quotes (issue 10), run from the player of a downloaded title with the settings' quotes toggle
 * on. The Lighthouse Keeper's first chapter is 6 s long, so the screen's bounds are the whole
 * chapter and the buttons' 10-s steps always meet them.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareHearQuoteTest {

	@Rule
	public final RunningServer server = new RunningServer();
	private Device d;

	@Test
	public void chooseAClipAroundThePlayersPosition() throws Exception {
		toPlayer();
		// The button stays hidden until quotes are turned on in the settings.
		assertEquals(View.GONE, d.current().findViewById(R.id.play_hear_quotes_button).getVisibility());
		quotesOn();
		assertTrue(d.current().findViewById(R.id.play_hear_quotes_button).isShown());
		// on a phone's width the player's row and the quote's end buttons show whole
		assertTrue(d.current().findViewById(R.id.play_hear_quotes_button).getWidth() > 0);
		// After 4 s of playback the position is about 4000 ms, inside the 6-s chapter.
		int position = openQuotes();
		ShareHearQuoteActivity quotes = d.current(ShareHearQuoteActivity.class);
		// The end button's right edge must lie within the window, so the whole row fits.
		assertTrue(quotes.findViewById(R.id.end_forward_button).getRight() <= quotes.getWindow().getDecorView().getWidth());

		// the 30 s up to the player's position, cut at the chapter's start
		assertClip(quotes, 0, position, "0:00", ContentUtils.getTimeString(position));
		// a step past the chapter's end stops there
		d.tap(R.id.end_forward_button);
		assertClip(quotes, 0, 6000, "0:00", "0:06");
		// no 10 s left before the end: the start goes to 10 s before it, but not before the chapter
		d.tap(R.id.start_forward_button);
		assertClip(quotes, 0, 6000, "0:00", "0:06");
		// Stepping back from 0 stays at 0.
		d.tap(R.id.start_back_button);
		assertClip(quotes, 0, 6000, "0:00", "0:06");
		// a step past the start puts the end 10 s after it, but not past the chapter's end
		d.tap(R.id.end_back_button);
		assertClip(quotes, 0, 6000, "0:00", "0:06");

		// dragging: the end thumb to the middle of the bar, then the start thumb past it
		View bar = ShareHearQuoteActivity.getRangeSeekBar(quotes);
		// Starting at the bar's right edge grabs the end thumb. The middle of the bar is 3000 of
		// 6000 ms.
		drag(bar, bar.getWidth(), bar.getWidth() / 2);
		assertClip(quotes, 0, 3000, "0:00", "0:03");
		// The start thumb dragged past the end stops on it, so both are 3000.
		drag(bar, 0, bar.getWidth());
		assertClip(quotes, 3000, 3000, "0:03", "0:03");
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	public void previewPlaysTheClipAndShowsItsWaveform() throws Exception {
		toPlayer();
		quotesOn();
		int position = openQuotes();
		ShareHearQuoteActivity quotes = d.current(ShareHearQuoteActivity.class);
		View bar = ShareHearQuoteActivity.getRangeSeekBar(quotes);
		// The start thumb moved to the middle is 3000 ms. The end stays at the player's position.
		drag(bar, 0, bar.getWidth() / 2);
		assertClip(quotes, 3000, position, "0:03", ContentUtils.getTimeString(position));

		d.tap(R.id.play_button);
		// the service's player plays the clip: from its start, pausing at its end
		MediaPlayer player = PlaybackService.getMediaPlayer(d.service(PlaybackService.class));
		// The preview drives the service's own MediaPlayer rather than one of its own.
		assertSame(player, ReflectionHelpers.getField(quotes, "mediaPlayer"));
		assertTrue(player.isPlaying());
		assertEquals(3000, player.getCurrentPosition());
		// The clip runs 3000 ms to about 4000 ms. Advancing 3000 ms goes past its end, so the
		// player must have paused exactly at the position.
		d.advance(3000);
		assertFalse(player.isPlaying());
		assertEquals(position, player.getCurrentPosition());

		// the capture of the player's output: a flat wave at half the way from silence to the top
		View waveform = ShareHearQuoteActivity.getVisualizerView(quotes);
		assertTrue(waveform.isShown());
		// Nothing is painted before any capture has arrived.
		assertEquals(Arrays.asList(), paintedRows(waveform));
		ShadowVisualizer visualizer = Shadow.extract(ReflectionHelpers.getField(quotes, "visualizer"));
		visualizer.setSource(new ShadowVisualizer.VisualizerSource() {
			@Override
			public int getWaveForm(byte[] wave) {
				// Waveform bytes are unsigned 8-bit with silence at 128. 192 = 128 + 64 is half
				// the range up to the top.
				Arrays.fill(wave, (byte) 192);
				return Visualizer.SUCCESS;
			}
		});
		visualizer.triggerDataCapture();
		// One pixel of slack either way: for a height of 200 the line is 150 and rows 149–151
		// pass.
		int line = waveform.getHeight() * 3 / 4;
		for (int row : paintedRows(waveform)) {
			assertTrue("row " + row + " near " + line, Math.abs(row - line) <= 1);
		}
		// The loop above also passes when nothing is drawn, so painting is checked separately.
		assertFalse(paintedRows(waveform).isEmpty());

		// a second preview's capture takes the first's place, which is released; leaving releases it
		Visualizer first = ReflectionHelpers.getField(quotes, "visualizer");
		d.tap(R.id.play_button);
		Visualizer second = ReflectionHelpers.getField(quotes, "visualizer");
		assertReleased(first);
		quotes.finish();
		d.settle();
		assertReleased(second);
	}

	/** A released capture is in no state to be asked anything. */
	private static void assertReleased(Visualizer visualizer) {
		try {
			visualizer.getEnabled();
			throw new AssertionError("not released");
		} catch (IllegalStateException released) {
		}
	}

	@Test
	public void shareStoresTheQuoteAndSharesItsClipUrl() throws Exception {
		toPlayer();
		quotesOn();
		int position = openQuotes();

		// a clip of no length, its start dragged onto its end: the server refuses it
		View bar = ShareHearQuoteActivity.getRangeSeekBar(d.current(ShareHearQuoteActivity.class));
		// Dragging the start onto the end gives a clip of zero length.
		drag(bar, 0, bar.getWidth());
		d.tap(R.id.share_button);
		assertEquals(d.app.getString(R.string.quote_share_failed), ShadowToast.getTextOfLatestToast());
		// After a refusal no chooser is started.
		assertTrue(d.chooserIntents.isEmpty());

		// Ten seconds back from the position clamps at 0, so the clip runs from 0 to the position.
		d.tap(R.id.start_back_button);
		d.tap(R.id.share_button);
		assertEquals(1, d.chooserIntents.size());
		Intent chooser = d.chooserIntents.get(0);
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("text/plain", send.getType());
		String url = send.getStringExtra(Intent.EXTRA_TEXT);

		// The stored quote's id is the URL's last path segment with ".wav" removed.
		JsonObject stored = server.getCatalogue().quote(url.substring(url.lastIndexOf('/') + 1, url.length() - ".wav".length()));
		assertEquals("1001", stored.get("contentId").getAsString());
		assertEquals(0, stored.get("startTime").getAsLong());
		assertEquals(position, stored.get("length").getAsLong());
		assertEquals("The Lighthouse Keeper", stored.get("bookTitle").getAsString());
		assertEquals("Mara Quill", stored.get("bookAuthor").getAsString());
		assertEquals("Tom Ashby", stored.get("bookNarrator").getAsString());

		// the URL serves the clip: a WAV of the chapter's audio (8 kHz, 16 bit) up to the position
		byte[] chapter = server.getCatalogue().chapterAudio("1001", stored.get("part").getAsString(), stored.get("chapter").getAsString());
		byte[] clip;
		try (InputStream in = new URL(url).openStream()) {
			clip = in.readAllBytes();
		}
		assertEquals("RIFF", new String(clip, 0, 4, "US-ASCII"));
		// Past the 44-byte WAV header, 8 kHz at 16 bits is 8000 × 2 / 1000 = 16 bytes per ms. A
		// position of 4000 ms gives 64000 bytes.
		assertArrayEquals(Arrays.copyOfRange(chapter, 44, 44 + position * 16), Arrays.copyOfRange(clip, 44, clip.length));
	}

	/** Signs in, opens The Lighthouse Keeper, checks it out and listens: it downloads and plays. */
	private void toPlayer() throws Exception {
		d = new Device();
		d.launch();
		d.signIn("alice", "alice123");
		ListView list = shownList(d.current().getWindow().getDecorView());
		for (int i = 0; i < list.getCount(); i++) {
			if ("The Lighthouse Keeper".equals(((CatalistContent) list.getItemAtPosition(i)).title)) {
				// Clicks every row with that title, passing no view.
				list.performItemClick(null, i, i);
			}
		}
		d.settle();
		d.tap(R.id.playButton); // Check out
		d.tap(R.id.playButton); // Listen
		d.current(PlayerActivity.class);
	}

	private static ListView shownList(View view) {
		// Depth-first search for the first list that is shown. Hidden lists are skipped.
		if (view instanceof ListView && view.isShown()) {
			return (ListView) view;
		}
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			ListView list = shownList(((ViewGroup) view).getChildAt(i));
			if (list != null) {
				return list;
			}
		}
		return null;
	}

	/** Turns quotes on in the settings screen, from the player's menu, and comes back. */
	private void quotesOn() {
		d.menu("Settings");
		d.current(SettingsActivity.class).findViewById(R.id.toggleButtonQuotes).performClick();
		d.current().onBackPressed();
		d.settle();
		d.current(PlayerActivity.class);
	}

	/** Plays 4 s, pauses and opens the quotes screen; gives the player's position. */
	private int openQuotes() {
		d.advance(4000);
		d.tap(R.id.pausebutton);
		// The position is read after pausing, so it no longer moves.
		int position = PlaybackService.getMediaPlayer(d.service(PlaybackService.class)).getCurrentPosition();
		d.tap(R.id.play_hear_quotes_button);
		return position;
	}

	private void assertClip(ShareHearQuoteActivity quotes, long start, long end, String startText, String endText) {
		assertEquals(start, ShareHearQuoteActivity.getQuoteStart(quotes));
		assertEquals(end, ShareHearQuoteActivity.getQuoteEnd(quotes));
		assertEquals(startText, ((TextView) quotes.findViewById(R.id.start_text_view)).getText().toString());
		assertEquals(endText, ((TextView) quotes.findViewById(R.id.end_text_view)).getText().toString());
	}

	/** A finger put down at one x on the bar and lifted at another. */
	private void drag(View bar, float fromX, float toX) {
		float y = bar.getHeight() / 2f;
		// Event times are 0, 10 and 20 ms, with a move at the midpoint between the down and the
		// up.
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, y, 0));
		bar.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, toX, y, 0));
		d.settle();
	}

	/** The rows the view paints in its middle column. */
	private static List<Integer> paintedRows(View view) {
		Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
		view.draw(new Canvas(bitmap));
		List<Integer> rows = new ArrayList<Integer>();
		for (int y = 0; y < bitmap.getHeight(); y++) {
			// A new ARGB_8888 bitmap is fully transparent, so any non-zero pixel was painted by
			// the view.
			if (bitmap.getPixel(bitmap.getWidth() / 2, y) != 0) {
				rows.add(y);
			}
		}
		return rows;
	}
}
