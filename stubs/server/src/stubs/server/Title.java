package stubs.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Stands in for one title in the catalogue server's store, read from stubs/server/data/titles.json:
 * its descriptive fields, its number of copies and its chapters (part by part, from the
 * chapter durations in milliseconds the data file lists).
 */
public class Title {

	/** The descriptive fields, sent as they are in the data file. */
	public static final String[] FIELDS = {"title", "subTitle", "author", "narrator", "publisher",
			"publisherReleaseDate", "genre", "fiction", "gradeLevel", "abridgment", "copyright",
			"launchDate", "language", "isbn", "description"};

	public final String contentId;
	public final int copies;
	public final JsonObject data;
	public final List<Chapter> chapters = new ArrayList<Chapter>();
	/** When the title last changed: added, lent or returned (ms since the epoch). */
	public long changed;

	public Title(JsonObject data, long now) {
		this.data = data;
		this.contentId = data.get("contentId").getAsString();
		this.copies = data.get("copies").getAsInt();
		this.changed = now;
		JsonArray parts = data.getAsJsonArray("parts");
		int toneIndex = 0;
		for (int p = 0; p < parts.size(); p++) {
			// A title in one part has no part number, as the app's chapter names expect.
			String partNumber = parts.size() == 1 ? "" : String.format("%02d", p + 1);
			JsonArray durations = parts.get(p).getAsJsonArray();
			for (int c = 0; c < durations.size(); c++) {
				chapters.add(new Chapter(this, partNumber, String.format("%02d", c + 1),
						durations.get(c).getAsLong(), toneIndex++, ChapterAudio.randomKey()));
			}
		}
	}

	public String title() {
		return data.get("title").getAsString();
	}

	/** Bytes of plain audio in all chapters. */
	public long audioSize() {
		long size = 0;
		for (Chapter chapter : chapters) {
			size += chapter.audio.length;
		}
		return size;
	}

	/** The audio size in megabytes, as "0.38". */
	public String downloadSize() {
		return String.format(Locale.US, "%.2f", audioSize() / 1048576.0);
	}

	/** The total running time as H:MM:SS. */
	public String runtime() {
		long millis = 0;
		for (Chapter chapter : chapters) {
			millis += chapter.durationMillis;
		}
		long seconds = Math.round(millis / 1000.0);
		return String.format(Locale.US, "%d:%02d:%02d", seconds / 3600, seconds / 60 % 60, seconds % 60);
	}

	/** The descriptive fields present in the data file. */
	public void addFields(JsonObject into) {
		for (String field : FIELDS) {
			JsonElement value = data.get(field);
			if (value != null) {
				into.add(field, value.deepCopy());
			}
		}
	}

	public Chapter chapter(String partNumber, String chapterNumber) {
		for (Chapter chapter : chapters) {
			if (chapter.partNumber.equals(partNumber) && chapter.chapterNumber.equals(chapterNumber)) {
				return chapter;
			}
		}
		return null;
	}
}
