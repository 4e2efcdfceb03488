package unnamed;

import android.os.Bundle;

/**
     * This class is to keep the hookup between fragments, title, and their class
     */
    public final class FragmentSpec {

	/**
	 * Title of the fragment; never read here.
	 */
	private final String name;
	public final Class<?> targetClass;
	/**
	 * Arguments passed to the fragment; may be null.
	 */
	public final Bundle extras;

	public FragmentSpec(String name, Class<?> targetClass, Bundle extras) {
	    this.name = name;
	    this.targetClass = targetClass;
	    this.extras = extras;
	}
    }
