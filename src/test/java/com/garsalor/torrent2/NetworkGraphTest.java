/*
 * Fills the shared static lists MainActivity.netDWNact and netUPLact with twelve samples, opens
 * Network_graph and reads the download and upload series from its GraphView. Each period menu item
 * must set the series length and place the samples at the expected points. A sample appended
 * afterwards must appear within the graph's periodic refresh.
 */
package com.garsalor.torrent2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.RelativeLayout;

import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class NetworkGraphTest {

    private static double[] ys(GraphViewSeries series) {
        // Keeps only the y values of a series, in point order.
        return Arrays.stream(series.getValues()).mapToDouble(point -> point.y).toArray();
    }

    private static double[] tail(double[] values, int n) {
        // Returns the last n values; expected tails are compared this way because the points
        // before them are not checked.
        return Arrays.copyOfRange(values, values.length - n, values.length);
    }

    @Test
    public void chartShowsSampledHistoryForEachPeriodAndRefreshesEverySecond() throws Exception {
        MainActivity.netDWNact.clear();
        MainActivity.netUPLact.clear();
        // Downloads run 1 to 12 and uploads 101 to 112, so the newest upload sample is 112.
        for (long i = 1; i <= 12; i++) {
            MainActivity.netDWNact.add(i);
            MainActivity.netUPLact.add(100 + i);
        }
        ActivityController<Network_graph> controller = Robolectric.buildActivity(Network_graph.class).setup();
        Network_graph activity = controller.get();
        GraphView graph = (GraphView) ((RelativeLayout) activity.findViewById(R.id.layout_network)).getChildAt(0);
        List<GraphViewSeries> series = graph.getSeries();
        assertEquals(2, series.size());
        // Before any menu choice the series has 300 points.
        assertEquals(300, series.get(0).getValues().length);

        // Each row gives a menu item, the point count it must produce, and the expected last y
        // values of the download series.
        Object[][] periods = {
            {R.id.action_time_1m, 60, new double[] {0, 2, 4, 6, 8, 10, 12}},
            {R.id.action_time_5m, 300, new double[] {0, 2, 4, 6, 8, 10, 12}},
            {R.id.action_time_15m, 420, new double[] {0, 3, 6, 9, 12}},
            {R.id.action_time_30m, 420, new double[] {0, 6, 12}},
            {R.id.action_time_30s, 30, new double[] {0, 2, 4, 6, 8, 10, 12}}};
        for (Object[] period : periods) {
            shadowOf(activity).clickMenuItem((int) period[0]);
            double[] expected = (double[]) period[2];
            double[] down = ys(series.get(0));
            assertEquals((int) period[1], down.length);
            assertArrayEquals(expected, tail(down, expected.length), 0);
            // Whatever the period, the upload series must end on the newest upload sample, 112.
            assertEquals(112, ys(series.get(1))[down.length - 1], 0);
        }

        MainActivity.netDWNact.add(50L);
        MainActivity.netUPLact.add(150L);
        // The 30 s period, chosen last in the loop, leaves 30 points, so index 29 is the newest.
        // The wait allows for the graph to pick up the added sample of 50 on its next refresh.
        assertTrue(Engine.waitFor(5, () -> ys(series.get(0))[29] == 50));
        assertEquals(150, ys(series.get(1))[29], 0);
        assertEquals(30, series.get(0).getValues().length);
        controller.destroy();
    }
}
