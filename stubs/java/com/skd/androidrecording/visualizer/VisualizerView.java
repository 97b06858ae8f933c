// Stands in for android-recording's VisualizerView: draws the latest captured levels with its renderers.
package com.skd.androidrecording.visualizer;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.skd.androidrecording.visualizer.renderer.BarGraphRenderer;

import java.util.ArrayList;
import java.util.List;

public class VisualizerView extends View {
    private final List<BarGraphRenderer> mRenderers = new ArrayList<BarGraphRenderer>();
    private byte[] mBytes;

    public VisualizerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void addRenderer(BarGraphRenderer renderer) {
        mRenderers.add(renderer);
    }

    public void updateVisualizerFFT(byte[] bytes) {
        mBytes = bytes;
        invalidate();
    }

    public void release() {
        mRenderers.clear();
        mBytes = null;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mBytes != null) {
            for (BarGraphRenderer renderer : mRenderers) {
                renderer.render(canvas, mBytes, getWidth(), getHeight());
            }
        }
    }
}
