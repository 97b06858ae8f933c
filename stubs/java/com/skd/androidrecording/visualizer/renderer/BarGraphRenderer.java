// Stands in for android-recording's BarGraphRenderer: one bar per level, from the top or the bottom edge.
package com.skd.androidrecording.visualizer.renderer;

import android.graphics.Canvas;
import android.graphics.Paint;

public class BarGraphRenderer {
    private final int mDivisions;
    private final Paint mPaint;
    private final boolean mTop;

    public BarGraphRenderer(int divisions, Paint paint, boolean top) {
        mDivisions = Math.max(divisions, 1);
        mPaint = paint;
        mTop = top;
    }

    /** Draws every mDivisions-th level (0..127) as a bar across the width. */
    public void render(Canvas canvas, byte[] levels, int width, int height) {
        for (int i = 0; i < levels.length; i += mDivisions) {
            float x = (i + 0.5f) * width / levels.length;
            float bar = Math.abs(levels[i]) * height / 127f;
            canvas.drawLine(x, mTop ? 0 : height, x, mTop ? bar : height - bar, mPaint);
        }
    }
}
