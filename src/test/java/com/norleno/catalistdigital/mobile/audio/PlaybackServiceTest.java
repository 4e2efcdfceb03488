package com.norleno.catalistdigital.mobile.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.core.util.MrCrypto;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import device.ProxyMediaInfoProvider;

/** PlaybackService playing a downloaded chapter through the app's local proxy. */
@RunWith(RobolectricTestRunner.class)
public class PlaybackServiceTest {

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	private Context context;
	private final List<Intent> updates = new ArrayList<Intent>();

	/** A mono 8-bit WAV at 8000 bytes a second. */
	private static byte[] wav(int seconds) {
		int dataSize = 8000 * seconds;
		ByteBuffer wav = ByteBuffer.allocate(44 + dataSize).order(ByteOrder.LITTLE_ENDIAN);
		wav.put("RIFF".getBytes()).putInt(36 + dataSize).put("WAVE".getBytes());
		wav.put("fmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8);
		wav.put("data".getBytes()).putInt(dataSize);
		return wav.array();
	}

	/** A downloaded title: its chapter stored encrypted where the download puts it. */
	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
		byte[] audio = wav(10);
		CatalistContent content = new CatalistContent();
		content.contentId = "c1";
		content.title = "A Title";
		CatalistContentChapter chapter = new CatalistContentChapter();
		chapter.contentId = "c1";
		chapter.chapterNumber = "01";
		chapter.duration = "10000";
		chapter.mediaUrl = context.getString(R.string.CONTENT_URL) + "/c1/01.wav";
		chapter.key = MrCrypto.randomKey();
		chapter.fileSize = Integer.toString(audio.length);
		content.chapters.add(chapter);
		new ContentUtils(context).createContent(content);

		File plain = folder.newFile("01.wav");
		Files.write(plain.toPath(), audio);
		ContentUtils.createContentDirectory(context, "c1");
		MrCrypto.encryptFile(plain.getPath(), ContentUtils.getChapterFile(context, chapter).getPath(), 20480, chapter.key);

		ProxyMediaInfoProvider.install();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context c, Intent intent) {
				updates.add(intent);
			}
		}, new IntentFilter(PlaybackService.UPDATE));
	}

	@Test
	public void listenPlaysTheDownloadedChapterThroughTheProxy() throws Exception {
		ServiceController<PlaybackService> controller = Robolectric.buildService(PlaybackService.class).create();
		PlaybackService service = controller.get();
		controller.withIntent(new Intent(context, PlaybackService.class).setAction(PlaybackService.LISTEN_NOW)
				.putExtra("content.id", "c1").putExtra("content.chapter.part", "").putExtra("content.chapter.number", "01")
				.putExtra(PlaybackService.LAST_LOCATION, 2000)).startCommand(0, 1);
		// the worker thread reads the chapter's header through the proxy
		for (int i = 0; i < 500 && !service.isPlaying(); i++) {
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
		assertTrue(service.isPlaying());

		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));

		Intent last = updates.get(updates.size() - 1);
		assertEquals("Chapter 1", last.getStringExtra(PlaybackService.CUR_CHAP_NAME));
		assertEquals(10000, last.getIntExtra(PlaybackService.DURATION, 0));
		assertEquals(5000, last.getIntExtra(PlaybackService.POSITION, 0));
		assertEquals(100, last.getIntExtra(PlaybackService.BUFFERED, 0));
		controller.destroy();
	}
}
