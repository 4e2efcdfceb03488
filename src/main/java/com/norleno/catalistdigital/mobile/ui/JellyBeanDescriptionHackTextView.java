package com.norleno.catalistdigital.mobile.ui;

import android.content.Context;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import unnamed.SpanFixResult;

/**
 * TextView used for rendering content descriptions. When measuring spanned text throws an
 * IndexOutOfBoundsException, spaces are inserted around the spans (or the text is measured as
 * plain text) until measuring succeeds.
 */
public class JellyBeanDescriptionHackTextView extends TextView {

//region Constructors

    public JellyBeanDescriptionHackTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public JellyBeanDescriptionHackTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public JellyBeanDescriptionHackTextView(Context context) {
        super(context);
    }

//endregion

//region Overrides

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // Only IndexOutOfBoundsException is handled; any other measuring error propagates.
        try {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        } catch (IndexOutOfBoundsException ex) {
            // HACK: add a space before and after each span that is
            // causing overlap on end/start boundaries
            final CharSequence text = getText();

            if (text instanceof Spanned) {
                // Edits a copy, so the view's current text is replaced only by a version that
                // measured successfully or as a last resort.
                final SpannableStringBuilder fixedText = new SpannableStringBuilder(text);

                SpanFixResult fixResult = insertSpacesAroundSpans(fixedText, widthMeasureSpec, heightMeasureSpec);

                if (fixResult.fixed) {
                    // we found fixable spans and applied spaces where necessary;
                    applySpanFixes(widthMeasureSpec, heightMeasureSpec, fixedText, fixResult);
                } else {
                    // we didn't find fixable spans; set the text as vanilla text
                    measurePlainText(widthMeasureSpec, heightMeasureSpec);
                }
            } else {
                measurePlainText(widthMeasureSpec, heightMeasureSpec);
            }
        }
    }

//endregion

// region Helper functions

    private SpanFixResult insertSpacesAroundSpans(
            SpannableStringBuilder fixedText,
            int widthMeasureSpec,
            int heightMeasureSpec) {
        // Get all of the spans (boundaries) and any spans that start/end on those boundaries
        final Object[] allSpans = fixedText.getSpans(0, fixedText.length(), Object.class);
        final List<Object> startOnBoundary = new ArrayList<Object>(allSpans.length);
        final List<Object> endOnBoundary = new ArrayList<Object>(allSpans.length);
        SpanFixResult result = null;

        // Attempt to add spaces to separate any overlapping or adjacent spans, one-at-a-time
        for (Object span : allSpans) {
            int start = fixedText.getSpanStart(span);

            // Out-of-range indexes count as non-space, so a span at the very start of the text
            // still gets a leading space.
            if (isNonSpaceAt(fixedText, start - 1)) {
                fixedText.insert(start, " ");
                startOnBoundary.add(span);
            }

            // Read after the start insertion, so the end position already includes that shift.
            int end = fixedText.getSpanEnd(span);

            if (isNonSpaceAt(fixedText, end)) {
                fixedText.insert(end, " ");
                endOnBoundary.add(span);
            }

            // Spaces build up span by span, and measuring is retried after each one. The first
            // success stops the loop, and only the spans changed so far are recorded.
            try {
                // Set the text into the textview and attempt to measure it again
                setTextAndMeasure(fixedText, widthMeasureSpec, heightMeasureSpec);
                result = new SpanFixResult(true, startOnBoundary, endOnBoundary);
                break;
            } catch (IndexOutOfBoundsException ioobe) {
                // the fixedText with added spaces did not fix the problem, continue and add the next span
                continue;
            }
        }

        if (result == null) {
            // No number of added spaces made measuring succeed; the caller falls back to plain
            // text.
            result = new SpanFixResult(false, null, null);
        }

        return result;
    }

    /**
     * True at text edges and at any character other than ' '.
     */
    private static boolean isNonSpaceAt(final CharSequence string, final int index) {
        // Verify this starts/ends on a boundary and is not space
        return index < 0 || index >= string.length() || string.charAt(index) != ' ';
    }

    private void setTextAndMeasure(
            final CharSequence fixedText,
            final int widthMeasureSpec,
            final int heightMeasureSpec) {
        setText(fixedText);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    private void applySpanFixes(
            final int widthMeasureSpec,
            final int heightMeasureSpec,
            final SpannableStringBuilder fixedText,
            final SpanFixResult fixResult) {
        // Each added space is removed again one at a time and stays removed only if the text still
        // measures without it.
        boolean fixesSucceeded = false;
        // Run through this twice; first check all the end indexes, then check all the start indexes,
        // removing each added space again if the text still measures without it

        // First iterate over all the end indexes
        for (Object end : fixResult.endSpans) {
            int index = fixedText.getSpanEnd(end);
            // The added space sits right at the span end, so exactly one character is deleted. For
            // example, end 12 deletes 12..13.
            fixedText.delete(index, index + 1);

            try {
                setTextAndMeasure(fixedText, widthMeasureSpec, heightMeasureSpec);
            } catch (IndexOutOfBoundsException e) {
                // The end span cannot be fixed by removing the next space; put the space back
                fixedText.insert(index, " ");
            }
        }

        // Then iterate over all the start indexes
        for (Object start : fixResult.startSpans) {
            // The added space sits just before the span start, hence the -1.
            int index = fixedText.getSpanStart(start) - 1;
            fixedText.delete(index, index + 1);

            try {
                setTextAndMeasure(fixedText, widthMeasureSpec, heightMeasureSpec);
                fixesSucceeded = true;
            } catch (IndexOutOfBoundsException e) {
                // The start span cannot be fixed by removing the previous space; put the space back
                fixedText.insert(index, " ");
                fixesSucceeded = false;
            }
        }

        // the last measurement was not a successful one; measure the text as it is now
        if (!fixesSucceeded) {
            // fixesSucceeded reflects only the last start-space attempt. When that attempt failed,
            // or there were no start spans, the view may still hold text that threw, so the
            // current text is set and measured again.
            setText(fixedText);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    /**
     * Drops all spans as the last resort; if this also throws, the exception leaves onMeasure.
     */
    private void measurePlainText(int widthMeasureSpec, int heightMeasureSpec) {
        // try to set the text as a string if it wasn't
        setTextAndMeasure(getText().toString(), widthMeasureSpec, heightMeasureSpec);
    }

//endregion
}
