package unnamed;

import com.norleno.catalistdigital.mobile.core.util.ContentUtils;
import com.norleno.catalistdigital.mobile.social.ShareHearQuoteActivity;

/**
 * Shows the chosen start and end on the range bar and in the start and end texts, kept within
 * the bar's bounds.
 */
public final class UpdateRunnable implements Runnable {

	final ShareHearQuoteActivity activity;

	public UpdateRunnable(ShareHearQuoteActivity activity) {
		this.activity = activity;
	}

	@SuppressWarnings("unchecked")
	@Override
	public final void run() {
		// Clamped here as well as inside the bar, so the texts never show a time outside the bar's
		// bounds.
		long start = Math.max(ShareHearQuoteActivity.getQuoteStart(activity), ShareHearQuoteActivity.getMinValue(activity));
		long end = Math.min(ShareHearQuoteActivity.getQuoteEnd(activity), ShareHearQuoteActivity.getMaxValue(activity));

		// The setters do not call the bar's listener, so showing these values sends no change
		// back.
		ShareHearQuoteActivity.getRangeSeekBar(activity).setSelectedMinValue(start);
		ShareHearQuoteActivity.getStartTextView(activity).setText(ContentUtils.getTimeString(start));

		ShareHearQuoteActivity.getRangeSeekBar(activity).setSelectedMaxValue(end);
		ShareHearQuoteActivity.getEndTextView(activity).setText(ContentUtils.getTimeString(end));
	}

}
