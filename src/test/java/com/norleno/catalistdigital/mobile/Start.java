package com.norleno.catalistdigital.mobile;

import static org.junit.Assert.assertNotNull;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import stubs.server.RunningServer;

/**
 * The start command (README): starts the catalogue server's replacement, launches the app's
 * launcher activity on the Robolectric device, lets it settle, then prints the screen reached
 * and saves it as target/screen.png. Not part of the test suite (its name ends in no "Test").
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Start {

	/**
	 * Launching needs the stub server, as the tests do.
	 */
	@Rule
	public final RunningServer server = new RunningServer();

	@Test
	public void start() throws Exception {
		Device device = new Device();
		assertNotNull(device.launch());
		// The class name of the activity that settled as current.
		System.out.println("Screen: " + device.current().getClass().getName());
		for (String text : device.visibleTexts()) {
			System.out.println("  " + text);
		}
		// The path is relative to the working directory. Native graphics mode is what lets the
		// screenshot hold real pixels.
		File png = new File("target/screen.png");
		device.screenshot(png);
		System.out.println("Saved " + png.getAbsolutePath());
	}
}
