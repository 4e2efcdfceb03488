package stubs.server;

/**
 * Stands in for one chapter of a title in the catalogue server's store: its numbers, its length,
 * the path its audio is served at and the AES key the audio is sent encrypted under.
 */
public class Chapter {

	public final Title title;
	/** "" for a title in one part, else "01", "02"... */
	public final String partNumber;
	public final String chapterNumber;
	public final long durationMillis;
	/** The audio's path below the media prefix, e.g. "/1002/0101.wav". */
	public final String path;
	/** The chapter's AES-128 key in hex, as the playlist gives it. */
	public final String key;
	/** The plain audio, a WAV the server makes from the duration. */
	public final byte[] audio;

	public Chapter(Title title, String partNumber, String chapterNumber, long durationMillis, int toneIndex, String key) {
		this.title = title;
		this.partNumber = partNumber;
		this.chapterNumber = chapterNumber;
		this.durationMillis = durationMillis;
		this.path = "/" + title.contentId + "/" + partNumber + chapterNumber + ".wav";
		this.key = key;
		this.audio = ChapterAudio.tone(durationMillis, toneIndex);
	}
}
