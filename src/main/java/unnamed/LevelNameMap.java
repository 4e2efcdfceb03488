package unnamed;

import java.util.HashMap;

/**
 * Log's level names, keyed by android.util.Log's method names, for its System.err fallback.
 */
public class LevelNameMap extends HashMap<String, String> {

	public LevelNameMap() {
		// Keys are the lower-case method names; values are the level names that get printed.
		put("v", "VERBOSE");
		put("d", "DEBUG");
		put("i", "INFO");
		put("w", "WARN");
		put("e", "ERROR");
	}
}
