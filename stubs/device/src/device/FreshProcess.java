package device;

import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin;
import org.robolectric.util.ReflectionHelpers;

/**
 * Each test runs on a newly started device, as in a new process. Robolectric resets Android's own
 * state between tests but not that of the libraries the app bundles: support-v4's
 * LocalBroadcastManager would keep, in its process-wide instance, the receivers of screens from
 * earlier tests, which then hear this test's broadcasts. The instance is dropped before each
 * test. Robolectric finds this class through
 * META-INF/services/org.robolectric.pluginapi.TestEnvironmentLifecyclePlugin.
 */
public class FreshProcess implements TestEnvironmentLifecyclePlugin {

	@Override
	public void onSetupApplicationState() {
		ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
	}
}
