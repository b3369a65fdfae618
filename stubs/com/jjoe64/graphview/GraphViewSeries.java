// Stand-in for a graph library (stubs/): one named line of points with its colour and thickness;
// resetData swaps the points and redraws the graph showing the series.
package com.jjoe64.graphview;

public class GraphViewSeries {

    public static class GraphViewSeriesStyle {
        public int color;
        public int thickness;

        public GraphViewSeriesStyle(int color, int thickness) {
            this.color = color;
            this.thickness = thickness;
        }
    }

    final String description;
    private final GraphViewSeriesStyle style;
    private GraphView.GraphViewData[] values;
    GraphView graph;

    public GraphViewSeries(String description, GraphViewSeriesStyle style,
            GraphView.GraphViewData[] values) {
        this.description = description;
        this.style = style;
        this.values = values;
    }

    public GraphViewSeriesStyle getStyle() {
        return style;
    }

    public GraphView.GraphViewData[] getValues() {
        return values;
    }

    public void resetData(GraphView.GraphViewData[] values) {
        this.values = values;
        if (graph != null) {
            graph.invalidate();
        }
    }
}
