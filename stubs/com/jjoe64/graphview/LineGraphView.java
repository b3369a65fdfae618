// Stand-in for a graph library (stubs/): a GraphView that draws each series as a polyline.
package com.jjoe64.graphview;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;

public class LineGraphView extends GraphView {

    private final Paint linePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public LineGraphView(Context context, String title) {
        super(context, title);
    }

    @Override
    protected void drawSeries(Canvas canvas, GraphViewSeries series) {
        linePaint.setColor(series.getStyle().color);
        linePaint.setStrokeWidth(series.getStyle().thickness);
        GraphViewData last = null;
        for (GraphViewData point : series.getValues()) {
            if (!inViewport(point)) {
                continue;
            }
            if (last != null) {
                canvas.drawLine(toX(last.x), toY(last.y), toX(point.x), toY(point.y), linePaint);
            }
            last = point;
        }
    }
}
