package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Stands in for the catalogue server's rules and store: users (from stubs/server/data/users.json),
 * sessions, titles (stubs/server/data/titles.json), loans, signing keys and quotes, kept in memory
 * for as long as the server runs. Every request and reply is shaped by the app's classes that
 * build and read it (MobileProfile, MyListRequest/MyListResponse, CatalistContent,
 * CheckoutCheckinRequest/CheckoutCheckinResponse, ContentAuthenticationManager, Quote).
 */
public class Catalogue {

	/** sys_time, and the lastUpdate the app sends back ("1980-01-01 00:00:00.0" at first). */
	public static final String SYS_TIME_FORMAT = "yyyy-MM-dd HH:mm:ss.SSS";
	/** The app's CatalistMobileConstants.EXPIRATION_DATE_FORMAT, in UTC as CheckoutTask writes it. */
	public static final String EXPIRATION_DATE_FORMAT = "yyyy-MM-dd'T'kk:mm:ss";
	/** A loan lasts 14 days, as the app's own default expiry in CheckoutTask. */
	public static final long LOAN_MILLIS = 14L * 24 * 60 * 60 * 1000;

	private final String serverUrl;
	private final Map<String, JsonObject> users = new HashMap<String, JsonObject>();
	private final Map<String, Title> titles = new LinkedHashMap<String, Title>();
	/** Chapters by their path below /media. */
	private final Map<String, Chapter> media = new HashMap<String, Chapter>();
	/** Session id to user name, and to the session's signing key. */
	private final Map<String, String> sessions = new HashMap<String, String>();
	private final Map<String, String> signingKeys = new HashMap<String, String>();
	/** User name to (content id to loan expiry, ms). */
	private final Map<String, Map<String, Long>> loans = new HashMap<String, Map<String, Long>>();
	private final Map<String, JsonObject> quotes = new HashMap<String, JsonObject>();
	private final SecureRandom random = new SecureRandom();

	/**
	 * @param serverUrl the server's own address, e.g. http://127.0.0.1:18080; media URLs and quote
	 *            URLs start with it
	 */
	public Catalogue(File dataDir, String serverUrl) throws IOException {
		this.serverUrl = serverUrl;
		for (JsonElement user : readArray(new File(dataDir, "users.json"), "users")) {
			users.put(user.getAsJsonObject().get("username").getAsString(), user.getAsJsonObject());
		}
		long now = System.currentTimeMillis();
		for (JsonElement data : readArray(new File(dataDir, "titles.json"), "titles")) {
			Title title = new Title(data.getAsJsonObject(), now);
			titles.put(title.contentId, title);
			for (Chapter chapter : title.chapters) {
				media.put(chapter.path, chapter);
			}
		}
	}

	/** The named list in a data file (each file also says in "about" what it stands in for). */
	private static JsonArray readArray(File file, String name) throws IOException {
		return JsonParser.parseString(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8))
				.getAsJsonObject().getAsJsonArray(name);
	}

	public String mediaUrl(Chapter chapter) {
		return serverUrl + "/media" + chapter.path;
	}

	public String middlewareUrl() {
		return serverUrl + "/middleware";
	}

	/** The plain audio of a chapter, or null. */
	public synchronized byte[] chapterAudio(String contentId, String partNumber, String chapterNumber) {
		Title title = titles.get(contentId);
		Chapter chapter = title == null ? null : title.chapter(partNumber, chapterNumber);
		return chapter == null ? null : chapter.audio;
	}

	// ---- sign in (LoginTask posts the MobileProfile; the reply is read as a MobileProfile)

	public synchronized JsonObject login(JsonObject profile) {
		String username = string(profile, "username");
		JsonObject user = username == null ? null : users.get(username);
		JsonObject reply = new JsonObject();
		if (user == null || !user.get("password").getAsString().equals(string(profile, "password"))) {
			reply.addProperty("status", false);
			reply.addProperty("message", "Invalid username or password.");
			return reply;
		}
		String sessionId = randomHex(16);
		sessions.put(sessionId, username);
		signingKeys.put(sessionId, randomHex(16));
		reply.addProperty("status", true);
		reply.addProperty("message", "Login successful.");
		reply.addProperty("sessionId", sessionId);
		reply.addProperty("username", username);
		// the app reads the reply as the signed-in profile
		reply.addProperty("password", string(profile, "password"));
		reply.addProperty("firstname", user.get("firstname").getAsString());
		reply.addProperty("lastname", user.get("lastname").getAsString());
		reply.addProperty("upstreamId", string(profile, "upstreamId"));
		reply.addProperty("systemId", string(profile, "systemId"));
		return reply;
	}

	// ---- catalogue (CatalistApi.checkContent, read by CheckContentResponse as MyListResponse)

	public synchronized JsonObject checkContent(JsonObject request, int page, int pageSize) {
		JsonObject reply = new JsonObject();
		String sessionId = string(request, "session_id");
		String username = sessionId == null ? null : sessions.get(sessionId);
		if (username == null) {
			reply.addProperty("status", false);
			reply.addProperty("message", "Invalid TokenKey");
			return reply;
		}
		long lastUpdate = parseSysTime(string(request, "lastUpdate"));
		List<Title> all = new ArrayList<Title>(titles.values());
		int from = Math.min((page - 1) * pageSize, all.size());
		int to = Math.min(from + pageSize, all.size());
		JsonArray list = new JsonArray();
		for (Title title : all.subList(from, to)) {
			list.add(content(title, username, lastUpdate));
		}
		reply.addProperty("status", true);
		reply.addProperty("message", "Success");
		reply.addProperty("session_id", sessionId);
		reply.addProperty("available", "true");
		reply.add("content_list", list);
		reply.addProperty("sys_time", format(SYS_TIME_FORMAT, System.currentTimeMillis()));
		reply.addProperty("data_signature", dataSignature());
		if (to < all.size()) {
			reply.addProperty("link", "</check_content?page=" + (page + 1) + "&page_size=" + pageSize + ">; rel=\"next\"");
		}
		return reply;
	}

	/** One title as the app's CatalistContent reads it, seen by the given user. */
	private JsonObject content(Title title, String username, long lastUpdate) {
		JsonObject content = new JsonObject();
		content.addProperty("contentId", title.contentId);
		title.addFields(content);
		content.addProperty("runtime", title.runtime());
		content.addProperty("downloadSize", title.downloadSize());
		content.addProperty("actualSize", title.audioSize());
		JsonArray chapters = new JsonArray();
		for (Chapter chapter : title.chapters) {
			JsonObject item = new JsonObject();
			item.addProperty("contentId", title.contentId);
			item.addProperty("partNumber", chapter.partNumber);
			item.addProperty("chapterNumber", chapter.chapterNumber);
			item.addProperty("mediaUrl", mediaUrl(chapter));
			// Milliseconds, as the player and the quote screen parse it (Long.parseLong).
			item.addProperty("duration", Long.toString(chapter.durationMillis));
			// Bytes of plain audio, what the download stores as the chapter's size.
			item.addProperty("fileSize", Integer.toString(chapter.audio.length));
			chapters.add(item);
		}
		content.add("chapters", chapters);
		content.addProperty("totalLicenses", title.copies);
		content.addProperty("inUseLicenses", loansOf(title.contentId));
		Long expiry = userLoans(username).get(title.contentId);
		content.addProperty("licenseStatus", expiry == null ? "NOT_IN_USE" : "IN_USE");
		if (expiry != null) {
			content.addProperty("expiration_date", format(EXPIRATION_DATE_FORMAT, expiry));
		}
		content.addProperty("updateflag", title.changed >= lastUpdate ? "true" : "false");
		return content;
	}

	private int loansOf(String contentId) {
		int count = 0;
		for (Map<String, Long> userLoans : loans.values()) {
			if (userLoans.containsKey(contentId)) {
				count++;
			}
		}
		return count;
	}

	private Map<String, Long> userLoans(String username) {
		Map<String, Long> userLoans = loans.get(username);
		if (userLoans == null) {
			userLoans = new LinkedHashMap<String, Long>();
			loans.put(username, userLoans);
		}
		return userLoans;
	}

	/** A digest of every title's last change. */
	private String dataSignature() {
		StringBuilder state = new StringBuilder();
		for (Title title : titles.values()) {
			state.append(title.contentId).append(':').append(title.changed).append(';');
		}
		try {
			return ChapterAudio.bytesToHex(MessageDigest.getInstance("SHA-1").digest(state.toString().getBytes(StandardCharsets.UTF_8)));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- check out / check in (CheckoutTask, CheckinTask: CheckoutCheckinRequest and Response)

	public synchronized JsonObject checkout(JsonObject request) {
		String username = sessions.get(String.valueOf(string(request, "sessionId")));
		if (username == null) {
			return outcome(false, "Invalid TokenKey");
		}
		Title title = titles.get(String.valueOf(string(request, "contentId")));
		if (title == null) {
			return outcome(false, "Content not found.");
		}
		Map<String, Long> userLoans = userLoans(username);
		if (userLoans.containsKey(title.contentId)) {
			return outcome(false, "Checkout already exists.");
		}
		if (loansOf(title.contentId) >= title.copies) {
			return outcome(false, "No license available");
		}
		long now = System.currentTimeMillis();
		userLoans.put(title.contentId, now + LOAN_MILLIS);
		title.changed = now;
		JsonObject reply = outcome(true, "Checkout successful.");
		reply.addProperty("expiration_date", format(EXPIRATION_DATE_FORMAT, now + LOAN_MILLIS));
		return reply;
	}

	public synchronized JsonObject checkin(JsonObject request) {
		String username = sessions.get(String.valueOf(string(request, "sessionId")));
		if (username == null) {
			return outcome(false, "Invalid TokenKey");
		}
		Title title = titles.get(String.valueOf(string(request, "contentId")));
		if (title == null || userLoans(username).remove(title.contentId) == null) {
			return outcome(false, "Checkout does not exist.");
		}
		title.changed = System.currentTimeMillis();
		return outcome(true, "Checkin successful.");
	}

	public synchronized JsonObject checkinAll(JsonObject request) {
		String username = sessions.get(String.valueOf(string(request, "sessionId")));
		if (username == null) {
			return outcome(false, "Invalid TokenKey");
		}
		Map<String, Long> userLoans = userLoans(username);
		long now = System.currentTimeMillis();
		for (String contentId : userLoans.keySet()) {
			titles.get(contentId).changed = now;
		}
		int count = userLoans.size();
		userLoans.clear();
		return outcome(true, count + " titles checked in.");
	}

	private static JsonObject outcome(boolean status, String message) {
		JsonObject reply = new JsonObject();
		reply.addProperty("status", Boolean.toString(status));
		reply.addProperty("message", message);
		return reply;
	}

	// ---- download (ContentAuthenticationManager, AudioDownloadTask)

	/** The session's signing key and the date to sign with, on one line. */
	public synchronized JsonObject skey(String sessionId) throws Refusal {
		String key = sessionId == null ? null : signingKeys.get(sessionId);
		if (key == null) {
			throw new Refusal(401, "Invalid session");
		}
		JsonObject reply = new JsonObject();
		reply.addProperty("current_date", format("yyyy-MM-dd HH:mm:ss", System.currentTimeMillis()));
		reply.addProperty("skey", key);
		return reply;
	}

	/** The chapters of a title the session has on loan, keyed "0", "1", ... */
	public synchronized JsonObject playlist(String contentId, String sessionId) throws Refusal {
		Title title = onLoan(contentId, sessionId);
		JsonObject playlist = new JsonObject();
		for (int i = 0; i < title.chapters.size(); i++) {
			Chapter chapter = title.chapters.get(i);
			JsonObject item = new JsonObject();
			item.addProperty("path", mediaUrl(chapter));
			item.addProperty("partNumber", chapter.partNumber);
			item.addProperty("chapterNumber", chapter.chapterNumber);
			item.addProperty("key", chapter.key);
			playlist.add(Integer.toString(i), item);
		}
		return playlist;
	}

	private Title onLoan(String contentId, String sessionId) throws Refusal {
		String username = sessionId == null ? null : sessions.get(sessionId);
		if (username == null) {
			throw new Refusal(401, "Invalid session");
		}
		Title title = titles.get(contentId);
		if (title == null) {
			throw new Refusal(404, "Title not found");
		}
		if (!userLoans(username).containsKey(contentId)) {
			throw new Refusal(403, "Title is not checked out");
		}
		return title;
	}

	/**
	 * A chapter's audio, encrypted with its key, for a URL signed as the app signs it: the
	 * signature is HmacSHA1, keyed with the session's signing key, over the media URL (with the
	 * middleware address taken out, as getSKey does) followed by the date, in hex, then Base64.
	 */
	public synchronized byte[] media(String path, Map<String, String> query) throws Refusal {
		Chapter chapter = media.get(path);
		if (chapter == null) {
			throw new Refusal(404, "Not Found");
		}
		String sessionId = query.get("sid");
		String key = sessionId == null ? null : signingKeys.get(sessionId);
		if (key == null) {
			throw new Refusal(401, "Invalid session");
		}
		String date = query.get("date");
		String signature = query.get("signature");
		if (date == null || signature == null || !MessageDigest.isEqual(
				sign(key, mediaUrl(chapter).replace(middlewareUrl(), "") + date).getBytes(StandardCharsets.US_ASCII),
				signature.getBytes(StandardCharsets.US_ASCII))) {
			throw new Refusal(403, "Invalid signature");
		}
		onLoan(chapter.title.contentId, sessionId);
		try {
			return ChapterAudio.encrypt(chapter.audio, chapter.key);
		} catch (GeneralSecurityException e) {
			throw new Refusal(500, "Encryption failed");
		}
	}

	private static String sign(String key, String message) {
		try {
			Mac mac = Mac.getInstance("HmacSHA1");
			mac.init(new SecretKeySpec(key.getBytes(StandardCharsets.US_ASCII), "HmacSHA1"));
			String hex = ChapterAudio.bytesToHex(mac.doFinal(message.getBytes(StandardCharsets.US_ASCII)));
			return Base64.getEncoder().encodeToString(hex.getBytes(StandardCharsets.US_ASCII));
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	// ---- quotes (the app posts a Quote and reads it back with _id and audioURL)

	public synchronized JsonObject createQuote(JsonObject quote) throws Refusal {
		Title title = titles.get(String.valueOf(string(quote, "contentId")));
		Chapter chapter = title == null ? null
				: title.chapter(String.valueOf(string(quote, "part")), String.valueOf(string(quote, "chapter")));
		if (chapter == null) {
			throw new Refusal(404, "Chapter not found");
		}
		long start = quote.has("startTime") ? quote.get("startTime").getAsLong() : 0;
		long length = quote.has("length") ? quote.get("length").getAsLong() : 0;
		if (start < 0 || length <= 0 || start >= chapter.durationMillis) {
			throw new Refusal(400, "Quote outside the chapter");
		}
		String id = randomHex(12);
		JsonObject stored = quote.deepCopy();
		stored.addProperty("_id", id);
		stored.addProperty("audioURL", serverUrl + "/api/quotes/" + id + ".wav");
		quotes.put(id, stored);
		return stored;
	}

	/** A stored quote, or null. */
	public synchronized JsonObject quote(String id) {
		return quotes.get(id);
	}

	/** The quote's clip, cut from its chapter's audio. */
	public synchronized byte[] quoteAudio(String id) throws Refusal {
		JsonObject quote = quotes.get(id);
		if (quote == null) {
			throw new Refusal(404, "Not Found");
		}
		Chapter chapter = titles.get(string(quote, "contentId")).chapter(string(quote, "part"), string(quote, "chapter"));
		return ChapterAudio.clip(chapter.audio, quote.get("startTime").getAsLong(), quote.get("length").getAsLong());
	}

	// ---- helpers

	private static String string(JsonObject object, String name) {
		JsonElement value = object.get(name);
		return value == null || value.isJsonNull() ? null : value.getAsString();
	}

	private String randomHex(int bytes) {
		byte[] data = new byte[bytes];
		random.nextBytes(data);
		return ChapterAudio.bytesToHex(data);
	}

	private static String format(String pattern, long millis) {
		SimpleDateFormat format = new SimpleDateFormat(pattern);
		format.setTimeZone(TimeZone.getTimeZone("UTC"));
		return format.format(new Date(millis));
	}

	/** A time as sys_time gives it; anything else counts as "never", so every title is sent as changed. */
	private static long parseSysTime(String time) {
		if (time != null) {
			SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.S");
			format.setTimeZone(TimeZone.getTimeZone("UTC"));
			try {
				return format.parse(time).getTime();
			} catch (ParseException e) {
				// falls through
			}
		}
		return Long.MIN_VALUE;
	}
}
