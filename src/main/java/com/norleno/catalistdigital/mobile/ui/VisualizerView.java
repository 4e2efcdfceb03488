/*
 * Draws a waveform as connected line segments across the view. updateVisualizer stores the latest
 * byte array and invalidates the view, and onDraw maps each sample to a point and joins each pair
 * of neighbours.
 */
package com.norleno.catalistdigital.mobile.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.view.View;

public class VisualizerView extends View {

    private byte[] waveform;
    private float[] lineVertices;
    private Rect bounds = new Rect();
    private Paint paint = new Paint();

    public VisualizerView(Context context) {
        super(context);

        waveform = null;
        paint.setStrokeWidth(1f);
        paint.setAntiAlias(true);
        paint.setColor(Color.rgb(0, 128, 255));
    }

    public void updateVisualizer(byte[] waveform) {
        this.waveform = waveform;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (waveform != null) {
            // The vertex buffer is reused and reallocated only when a longer waveform arrives;
            // each segment takes four floats (x0, y0, x1, y1).
            if (lineVertices == null || lineVertices.length < waveform.length * 4) {
                lineVertices = new float[waveform.length * 4];
            }
            bounds.set(0, 0, getWidth(), getHeight());
            for (int i = 0; i < waveform.length - 1; i++) {
                lineVertices[i * 4] = bounds.width() * i / (waveform.length - 1);
                // With integer math and height 200, a sample of 0 becomes (byte)128 = -128, giving
                // y = 100 - 100 = 0. A sample of 64 becomes -64, giving y = 50, and a sample of
                // -64 becomes 64, giving y = 150.
                lineVertices[i * 4 + 1] = bounds.height() / 2 + ((byte) (waveform[i] + 128)) * (bounds.height() / 2) / 128;
                lineVertices[i * 4 + 2] = bounds.width() * (i + 1) / (waveform.length - 1);
                lineVertices[i * 4 + 3] = bounds.height() / 2 + ((byte) (waveform[i + 1] + 128)) * (bounds.height() / 2) / 128;
            }
            // Only this waveform's segments are drawn, not those a longer one left in the array.
            canvas.drawLines(lineVertices, 0, (waveform.length - 1) * 4, paint);
        }
    }
}
