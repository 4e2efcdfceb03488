package unnamed;

import java.util.List;

/**
 * What JellyBeanDescriptionHackTextView's span fix did: whether the text now measures, and the
 * spans that had a space added before them (startSpans) or after them (endSpans).
 */
public class SpanFixResult {

	public final boolean fixed;
	/**
	 * Both lists are stored as passed, not copied, so later changes to the caller's lists show
	 * here.
	 */
	public final List<Object> startSpans;
	public final List<Object> endSpans;

	public SpanFixResult(boolean fixed, List<Object> startSpans, List<Object> endSpans) {
		this.fixed = fixed;
		this.startSpans = startSpans;
		this.endSpans = endSpans;
	}
}
