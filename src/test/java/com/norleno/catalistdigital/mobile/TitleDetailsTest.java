package com.norleno.catalistdigital.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.model.CatalistContent;
import com.norleno.catalistdigital.model.DownloadState;
import com.norleno.catalistdigital.model.LicenseStatus;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

import stubs.server.CatalogueServer;

/** The title details screen and its tabs, each job run from the catalogue after signing in. */
@RunWith(RobolectricTestRunner.class)
public class TitleDetailsTest {

	private CatalogueServer server;
	private Device d;

	@Before
	public void setUp() throws Exception {
		server = CatalogueServer.start();
		d = new Device();
		d.launch();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/** Another reader's loan, made on the server as their own app would. */
	private void lend(String user, String password, String contentId) {
		JsonObject login = new JsonObject();
		login.addProperty("username", user);
		login.addProperty("password", password);
		JsonObject checkout = new JsonObject();
		checkout.addProperty("sessionId", server.getCatalogue().login(login).get("sessionId").getAsString());
		checkout.addProperty("contentId", contentId);
		assertEquals("true", server.getCatalogue().checkout(checkout).get("status").getAsString());
	}

	/** Taps the catalogue's row of this title, as a user opens it. */
	private TabbedContentDetailsActivity open(String title) {
		ContentListFragment list = (ContentListFragment) ((SexyTabbedContentListActivity) d.current()).getSupportFragmentManager().getFragments().get(0);
		ListView view = list.getListView();
		ListAdapter adapter = view.getAdapter();
		for (int i = 0; i < adapter.getCount(); i++) {
			if (title.equals(((CatalistContent) adapter.getItem(i)).title)) {
				view.performItemClick(null, i, adapter.getItemId(i));
				d.settle();
				return d.current(TabbedContentDetailsActivity.class);
			}
		}
		throw new AssertionError("no row " + title);
	}

	private String text(int id) {
		return ((TextView) d.current().findViewById(id)).getText().toString();
	}

	private CatalistContent stored(String contentId) {
		return new ContentUtils(d.app).getContent(contentId);
	}

	@Test
	public void detailsShowTheTitlesFieldsAndALoansExpiry() {
		lend("alice", "alice123", "1001");
		d.signIn("alice", "alice123");
		open("Two Rivers");
		List<String> texts = d.visibleTexts();
		for (String field : new String[] { "Two Rivers", "The Long Way Down", "by Jon Ferris, Ada Ferris", "Narrated by Lena Moss",
				"Publisher: Delta Books, 2011", "Genre: History", "Grade Level: 9-12", "Our Launch Date: 12/09/2011", "0:00:20",
				"Two journeys down two rivers, told in two parts.", "0.31MB", "2 copies available", "Check out" }) {
			assertTrue(field + " in " + texts, texts.contains(field));
		}
		d.current().finish();
		d.settle();
		open("The Lighthouse Keeper");
		String expiry = new SimpleDateFormat("dd/MM/yyyy").format(new Date(System.currentTimeMillis() + 14L * 24 * 60 * 60 * 1000));
		assertEquals("Expires on " + expiry, text(R.id.licenseTextView));
		assertEquals("This title expires in 13 days.", text(R.id.infoView));
		assertEquals("Play", text(R.id.playButton));
	}

	@Test
	public void checkOutTurnsTheButtonToPlayAndStartsTheDownload() {
		d.signIn("alice", "alice123");
		open("The Lighthouse Keeper");
		d.tap(R.id.playButton);
		assertEquals("Play", text(R.id.playButton));
		assertEquals(LicenseStatus.IN_USE, stored("1001").licenseStatus);
		assertNotEquals(DownloadState.NOT_DOWNLOADED, stored("1001").downloadState);
	}

	@Test
	public void checkOutOfALentLastCopyShowsTheRefusal() throws Exception {
		d.signIn("alice", "alice123");
		lend("bob", "bob123", "1003");
		open("The Last Copy");
		assertEquals("1 copies available", text(R.id.infoView));
		d.tap(R.id.playButton);
		assertEquals("Unable to checkout The Last Copy. There are no copies available. Please try back later.", ShadowToast.getTextOfLatestToast());
		assertEquals("Check out", text(R.id.playButton));
		assertEquals(LicenseStatus.NOT_IN_USE, stored("1003").licenseStatus);
	}

	@Test
	public void checkInArchivesTheTitle() {
		d.signIn("alice", "alice123");
		open("The Lighthouse Keeper");
		d.tap(R.id.playButton);
		d.tap(R.id.deleteButton);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		d.settle();
		System.out.println(d.visibleTexts());
		assertEquals(LicenseStatus.NOT_IN_USE, stored("1001").licenseStatus);
		assertEquals(DownloadState.NOT_DOWNLOADED, stored("1001").downloadState);
	}
}
