// Stand-in for a graph library (stubs/): colour and text size of the graph's labels and legend.
package com.jjoe64.graphview;

import android.graphics.Color;

public class GraphViewStyle {

    int verticalLabelsColor = Color.BLACK;
    float textSize = 30f;

    public void setVerticalLabelsColor(int color) {
        verticalLabelsColor = color;
    }

    public void setTextSize(float size) {
        textSize = size;
    }
}
