// Stand-in for a graph library (stubs/): a View that scales its series' points in the viewport to
// its size, draws max/mid/min labels on the left and an optional legend; subclasses draw the lines.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public abstract class GraphView extends View {

    public static class GraphViewData {
        public final double x;
        public final double y;

        public GraphViewData(double x, double y) {
            this.x = x;
            this.y = y;
        }
    }

    public enum LegendAlign { TOP, MIDDLE, BOTTOM }

    private final List<GraphViewSeries> series = new ArrayList<>();
    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint swatchPaint = new Paint();
    private GraphViewStyle style = new GraphViewStyle();
    private CustomLabelFormatter labelFormatter;
    private boolean showLegend;
    private LegendAlign legendAlign = LegendAlign.MIDDLE;
    private double viewportStart;
    /**
     * Until setViewPort is called, only points with x from 0 to 1 are shown, whereas the library
     * shows every point when no viewport has been set.
     */
    private double viewportSize = 1;
    private double minY, maxY;
    private float left, top, right, bottom;

    // The title is not drawn.
    public GraphView(Context context, String title) {
        super(context);
    }

    protected abstract void drawSeries(Canvas canvas, GraphViewSeries series);

    public void setGraphViewStyle(GraphViewStyle style) {
        this.style = style;
    }

    public void addSeries(GraphViewSeries s) {
        s.graph = this;
        series.add(s);
    }

    public List<GraphViewSeries> getSeries() {
        return series;
    }

    // Touch scaling is not supported, so this does nothing.
    public void setScalable(boolean scalable) {
    }

    public void setViewPort(double start, double size) {
        viewportStart = start;
        viewportSize = size;
        invalidate();
    }

    // Horizontal labels are never drawn, so this does nothing.
    public void setShowHorizontalLabels(boolean show) {
    }

    public void setShowLegend(boolean show) {
        showLegend = show;
    }

    public void setLegendAlign(LegendAlign align) {
        legendAlign = align;
    }

    public void setCustomLabelFormatter(CustomLabelFormatter formatter) {
        labelFormatter = formatter;
    }

    protected boolean inViewport(GraphViewData point) {
        return point.x >= viewportStart && point.x <= viewportStart + viewportSize;
    }

    protected float toX(double x) {
        return (float) (left + (x - viewportStart) / viewportSize * (right - left));
    }

    protected float toY(double y) {
        return (float) (bottom - (y - minY) / (maxY - minY) * (bottom - top));
    }

    private String label(double value) {
        // The formatter is always asked with false, since this stub draws only vertical labels;
        // the library also asks with true for the horizontal labels it draws.
        String text = labelFormatter == null ? null : labelFormatter.formatLabel(value, false);
        return text != null ? text : String.valueOf(value);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        minY = Double.MAX_VALUE;
        maxY = -Double.MAX_VALUE;
        for (GraphViewSeries s : series) {
            for (GraphViewData point : s.getValues()) {
                if (inViewport(point)) {
                    minY = Math.min(minY, point.y);
                    maxY = Math.max(maxY, point.y);
                }
            }
        }
        if (minY > maxY) {
            minY = 0;
            maxY = 0;
        }
        if (maxY == minY) {
            maxY = minY + 1;
        }

        float size = style.textSize;
        textPaint.setTextSize(size);
        textPaint.setColor(style.verticalLabelsColor);
        double[] values = {maxY, (maxY + minY) / 2, minY};
        String[] labels = new String[values.length];
        float labelWidth = 0;
        for (int i = 0; i < values.length; i++) {
            labels[i] = label(values[i]);
            labelWidth = Math.max(labelWidth, textPaint.measureText(labels[i]));
        }
        left = labelWidth + size / 2;
        top = size;
        right = getWidth() - size / 2;
        bottom = getHeight() - size;
        for (int i = 0; i < values.length; i++) {
            canvas.drawText(labels[i], 0, toY(values[i]) + size / 3, textPaint);
        }

        for (GraphViewSeries s : series) {
            drawSeries(canvas, s);
        }

        if (showLegend) {
            float rowHeight = size * 1.2f;
            float legendWidth = 0;
            for (GraphViewSeries s : series) {
                legendWidth = Math.max(legendWidth, textPaint.measureText(s.description));
            }
            float x = right - legendWidth - size;
            float y = top;
            if (legendAlign == LegendAlign.MIDDLE) {
                y = (top + bottom - rowHeight * series.size()) / 2;
            } else if (legendAlign == LegendAlign.BOTTOM) {
                y = bottom - rowHeight * series.size();
            }
            for (GraphViewSeries s : series) {
                swatchPaint.setColor(s.getStyle().color);
                canvas.drawRect(x, y, x + size * 0.8f, y + size * 0.8f, swatchPaint);
                canvas.drawText(s.description, x + size, y + size * 0.8f, textPaint);
                y += rowHeight;
            }
        }
    }
}
