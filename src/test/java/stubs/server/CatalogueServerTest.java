/*
 * Tests the stub catalogue server held by the RunningServer rule through the app's own client
 * code: a raw HTTP login post, CheckoutTask, a Retrofit CatalistApi, ContentAuthenticationManager
 * and MrCrypto. Helpers sign in and return a session id, check a title out and return the task's
 * result, and fetch one page of the user's list. The page fetch uses a same-thread executor, so
 * the reply is ready when the call returns. Tests chain these steps: sign in, check out where
 * needed, then page, fetch a playlist or download and decrypt a chapter. Each then asserts the
 * server's replies, refusals and messages.
 */
package stubs.server;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import static org.robolectric.Shadows.shadowOf;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.google.gson.Gson;
import com.norleno.catalistdigital.mobile.CatalistApi;
import com.norleno.catalistdigital.mobile.R;
import com.norleno.catalistdigital.mobile.core.exceptions.CatalistException;
import com.norleno.catalistdigital.mobile.core.util.ContentAuthenticationManager;
import com.norleno.catalistdigital.mobile.core.util.MrCrypto;
import com.norleno.catalistdigital.mobile.model.MobileProfile;
import com.norleno.catalistdigital.mobile.model.MyListRequest;
import com.norleno.catalistdigital.mobile.model.MyListResponse;
import com.norleno.catalistdigital.mobile.tasks.CheckoutTask;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.CatalistContentChapter;

import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;

import retrofit.Callback;
import retrofit.RestAdapter;
import retrofit.RetrofitError;
import retrofit.client.Response;

/** The catalogue server's rules the app rests on, through the app's own client code. */
@RunWith(RobolectricTestRunner.class)
public class CatalogueServerTest {

	/**
	 * An early timestamp sent as both lastUpdate and data signature when a list is asked for from
	 * scratch. Against it, the paging test expects the first title flagged as updated.
	 */
	private static final String NEVER = "1980-01-01 00:00:00.0";

	@Rule
	public final RunningServer server = new RunningServer();
	private Context context;

	@Before
	public void setUp() throws Exception {
		context = RuntimeEnvironment.getApplication();
	}

	/** Signs in as LoginTask does: the MobileProfile posted as JSON, the reply read as one. */
	private String login(String username, String password) throws Exception {
		MobileProfile profile = new MobileProfile();
		profile.setUsername(username);
		profile.setPassword(password);
		// Upstream id 3 goes with every login and list request here, while the content manager
		// below is built with 1.
		profile.setUpstreamId("3");
		HttpPost post = new HttpPost(context.getString(R.string.login_url_template));
		post.setEntity(new StringEntity(new Gson().toJson(profile)));
		// The reply body is read in full as text before Gson parses it. A false status fails the
		// test, so callers only get a session id after a successful sign-in.
		String reply = EntityUtils.toString(new DefaultHttpClient().execute(post).getEntity());
		MobileProfile signedIn = new Gson().fromJson(reply, MobileProfile.class);
		assertTrue(signedIn.getStatus());
		return signedIn.getSessionId();
	}

	/** Checks a title out with the app's CheckoutTask; 1 is its success. */
	private int checkout(String sessionId, String contentId, String title) throws Exception {
		CatalistContent content = new CatalistContent();
		content.contentId = contentId;
		content.title = title;
		CheckoutTask task = new CheckoutTask(context, sessionId);
		// get blocks until the task's background work ends and returns its result: 1 on success,
		// -1 when the server refuses, as the tests below expect.
		task.execute(content);
		return task.get();
	}

	/** One page through CatalistApi, as CheckContentResponse asks for it; url[0] gets the reply's URL. */
	private MyListResponse page(String sessionId, String lastUpdate, String page, String pageSize, final String[] url) {
		// Runs both the HTTP call and the callback on the calling thread, so result[0] and url[0]
		// are set by the time checkContent returns. With a background executor they could still be
		// null when this method returns.
		Executor direct = new Executor() {
			public void execute(Runnable command) {
				command.run();
			}
		};
		CatalistApi api = new RestAdapter.Builder().setServer(context.getString(R.string.base_api_url))
				.setExecutors(direct, direct).build().create(CatalistApi.class);
		MyListRequest request = new MyListRequest();
		request.setSession_id(sessionId);
		request.setUpstream_id("3");
		request.setLastUpdate(lastUpdate);
		request.setData_signature(NEVER);
		final MyListResponse[] result = new MyListResponse[1];
		api.checkContent(request, page, pageSize, new Callback<MyListResponse>() {
			public void success(MyListResponse response, Response raw) {
				result[0] = response;
				url[0] = raw.getUrl();
			}
			public void failure(RetrofitError error) {
				// fail throws an AssertionError inside the callback, which reaches the test on
				// this same thread.
				fail(error.toString());
			}
		});
		return result[0];
	}

	private CatalistContent find(MyListResponse response, String contentId) {
		for (CatalistContent content : response.getContentList()) {
			if (content.contentId.equals(contentId)) {
				return content;
			}
		}
		// A title missing from the page gives null, and the caller's next field access then
		// throws.
		return null;
	}

	@Test
	public void pagingFollowsNextLinksAndEndsWithTheLastPage() throws Exception {
		String sessionId = login("alice", "alice123");
		List<String> ids = new ArrayList<String>();
		String[] url = new String[1];
		String pageNumber = "1";
		int pages = 0;
		MyListResponse response;
		// Loops while the reply's link mentions next; numbering starts at page 1.
		do {
			response = page(sessionId, NEVER, pageNumber, "3", url);
			pages++;
			for (CatalistContent content : response.getContentList()) {
				ids.add(content.contentId);
			}
			// The next page number comes from the reply's URL, as CheckContentResponse takes it.
			pageNumber = String.valueOf(Integer.parseInt(url[0].replaceAll(".*[?&]page=(\\d+).*", "$1")) + 1);
		} while (response.link != null && response.link.contains("next"));

		// Page size 3 over four titles: the first page holds three titles and a next link, the
		// second holds the fourth and no link, so the loop runs exactly twice.
		assertEquals(2, pages);
		assertEquals(List.of("1001", "1002", "1003", "1004"), ids);
		assertNull(response.link);
		assertEquals("true", response.getContentList().get(0).updateFlag);
	}

	@Test
	public void anotherUsersLoanIsCountedAndFlagsOnlyThatTitle() throws Exception {
		String alice = login("alice", "alice123");
		String[] url = new String[1];
		// The first reply's sys_time becomes lastUpdate for the second query, so only titles
		// changed since then should be flagged.
		String checked = page(alice, NEVER, "1", "50", url).getSys_time();
		assertEquals(1, checkout(login("bob", "bob123"), "1003", "The Last Copy"));

		MyListResponse response = page(alice, checked, "1", "50", url);
		CatalistContent lent = find(response, "1003");
		assertEquals("true", lent.updateFlag);
		// The single licence is in use by the second user, yet for the first user the status reads
		// NOT_IN_USE, while updateFlag marks the change. Title 1001, untouched since, stays false.
		assertEquals(1, lent.licensesInUse);
		assertEquals(1, lent.totalLicenses);
		assertEquals("NOT_IN_USE", lent.licenseStatus.name());
		assertEquals("false", find(response, "1001").updateFlag);
	}

	@Test
	public void unknownSessionGetsInvalidTokenKey() {
		MyListResponse response = page("no-such-session", NEVER, "1", "50", new String[1]);
		assertFalse(response.getStatus());
		assertEquals("Invalid TokenKey", response.getMessage());
	}

	@Test
	public void lastCopyIsRefusedToASecondUser() throws Exception {
		final List<String> failures = new ArrayList<String>();
		LocalBroadcastManager.getInstance(context).registerReceiver(new BroadcastReceiver() {
			public void onReceive(Context c, Intent intent) {
				failures.add(intent.getStringExtra(CheckoutTask.CHECKOUT_MESSAGE_KEY));
			}
		}, new IntentFilter(CheckoutTask.CHECKOUT_FAILURE));

		assertEquals(1, checkout(login("alice", "alice123"), "1003", "The Last Copy"));
		// The title has one licence, already taken by the first checkout, so the second user's
		// checkout returns -1.
		assertEquals(-1, checkout(login("bob", "bob123"), "1003", "The Last Copy"));
		// LocalBroadcastManager delivers through the main looper, so the failure broadcast reaches
		// the receiver only once the queued work runs. Without idling, the list would still be
		// empty.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("Unable to checkout The Last Copy. There are no copies available. Please try back later."), failures);
	}

	private ContentAuthenticationManager authManager(DefaultHttpClient client) {
		// Playlist and signing requests go to the middleware_content URL; the last argument, 1, is
		// passed as it stands.
		return new ContentAuthenticationManager(context, client, context.getString(R.string.middleware_content), "1");
	}

	@Test
	public void playlistIsRefusedWithoutALoan() throws Exception {
		String sessionId = login("alice", "alice123");
		try {
			authManager(new DefaultHttpClient()).getPlaylist("1001", sessionId, "1");
			fail("playlist without a loan");
		} catch (CatalistException e) {
			// With no checkout the server answers 403, which getPlaylist turns into this
			// CatalistException message.
			assertEquals("Status 403 - Title is not checked out", e.getMessage());
		}
	}

	@Test
	public void tamperedSignatureIsRefused() throws Exception {
		String sessionId = login("alice", "alice123");
		assertEquals(1, checkout(sessionId, "1001", "The Lighthouse Keeper"));
		DefaultHttpClient client = new DefaultHttpClient();
		ContentAuthenticationManager auth = authManager(client);
		CatalistContentChapter chapter = auth.getPlaylist("1001", sessionId, "1").get(0);
		String signature = auth.getSKey(sessionId, chapter.mediaUrl);
		// Swaps the first character between M and N, so the signature always differs from the real
		// one in exactly one character.
		String tampered = (signature.charAt(0) == 'M' ? 'N' : 'M') + signature.substring(1);

		// The URL is built as for a real download but signed with the tampered value; the server
		// must answer 403 with reason Invalid signature.
		HttpResponse response = client.execute(new HttpGet(auth.buildURL(chapter.mediaUrl, "devtest", tampered, sessionId, "1")));
		assertEquals(403, response.getStatusLine().getStatusCode());
		assertEquals("Invalid signature", response.getStatusLine().getReasonPhrase());
	}

	@Test
	public void downloadedChapterDecryptsToTheServersAudio() throws Exception {
		String sessionId = login("alice", "alice123");
		assertEquals(1, checkout(sessionId, "1002", "Two Rivers"));
		DefaultHttpClient client = new DefaultHttpClient();
		ContentAuthenticationManager auth = authManager(client);
		// As AudioDownloadTask: playlist, a signing key per chapter, the signed URL, then the body.
		List<CatalistContentChapter> playlist = auth.getPlaylist("1002", sessionId, "1");
		assertEquals(4, playlist.size());
		// Index 2 is the third chapter, whose part number the test later expects to be 02.
		CatalistContentChapter chapter = playlist.get(2);
		String url = auth.buildURL(chapter.mediaUrl, "devtest", auth.getSKey(sessionId, chapter.mediaUrl), sessionId, "1");
		HttpResponse response = client.execute(new HttpGet(url));
		assertEquals(200, response.getStatusLine().getStatusCode());
		long length = response.getEntity().getContentLength();
		byte[] encrypted = EntityUtils.toByteArray(response.getEntity());

		// Chunk size 20480, also used for the read buffer below; originalSize maps the encrypted
		// length back to the plain audio length.
		MrCrypto crypto = new MrCrypto(20480);
		byte[] expected = server.getCatalogue().chapterAudio("1002", chapter.partNumber, chapter.chapterNumber);
		// Content-Length must equal the bytes actually received, and originalSize of it must equal
		// the length of the server's plain audio.
		assertEquals(encrypted.length, length);
		assertEquals(expected.length, crypto.originalSize(length));
		crypto.decryptFrom(new ByteArrayInputStream(encrypted), chapter.key);
		ByteArrayOutputStream plain = new ByteArrayOutputStream();
		byte[] buffer = new byte[20480];
		int read;
		// Reads decrypted bytes until read returns -1; each count is the number of valid bytes at
		// the start of buffer.
		while ((read = crypto.read(buffer, 0)) != -1) {
			plain.write(buffer, 0, read);
		}
		assertEquals("02", chapter.partNumber);
		assertArrayEquals(expected, plain.toByteArray());
	}
}
