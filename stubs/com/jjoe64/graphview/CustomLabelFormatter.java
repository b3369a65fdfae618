// Stand-in for a graph library (stubs/): turns an axis value into label text; null means "use the
// plain number".
package com.jjoe64.graphview;

public interface CustomLabelFormatter {
    String formatLabel(double value, boolean isValueX);
}
