package device;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * The device's audio visualizer: Robolectric's ShadowVisualizer (a test feeds its capture data
 * with setSource and triggerDataCapture) plus the two limits a device's audio effect reports and
 * Robolectric leaves unset: the capture sizes (128 to 1024 samples) and the highest capture rate
 * (20000 mHz), as on a device.
 */
@Implements(Visualizer.class)
public class DeviceVisualizer extends ShadowVisualizer {

	@Implementation
	protected static int[] getCaptureSizeRange() {
		return new int[] { 128, 1024 };
	}

	@Implementation
	protected static int getMaxCaptureRate() {
		return 20000;
	}
}
