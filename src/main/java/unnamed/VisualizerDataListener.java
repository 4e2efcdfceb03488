package unnamed;

import android.media.audiofx.Visualizer;

import com.norleno.catalistdigital.mobile.social.ShareHearQuoteActivity;

/**
 * Hands each captured waveform to the quotes screen's VisualizerView. FFT data is not asked for.
 */
public final class VisualizerDataListener implements Visualizer.OnDataCaptureListener {

	final ShareHearQuoteActivity activity;

	public VisualizerDataListener(ShareHearQuoteActivity activity) {
		this.activity = activity;
	}

	@Override
	public final void onWaveFormDataCapture(Visualizer visualizer, byte[] waveform, int samplingRate) {
		// Each waveform goes straight to the view, with no state kept here.
		ShareHearQuoteActivity.getVisualizerView(activity).updateVisualizer(waveform);
	}

	@Override
	public final void onFftDataCapture(Visualizer visualizer, byte[] fft, int samplingRate) {
	}

}
