/*
 * Plots download and upload rates as two line series, sampling the newest values from
 * MainActivity's shared netDWNact and netUPLact lists. onCreate picks a window size and sampling
 * step, starts a one-second timer, builds the graph, then fills netDWN and netUPL from the stored
 * history through importPreviousGraphData. Every TIME_EDGE + 1 timer ticks, on the UI thread, the
 * newest pair is appended through addGraphValue and the graph is redrawn by buildGraphSeries. Menu
 * items change the window and re-import the history, and onDestroy cancels the timer.
 */
package com.garsalor.torrent2;

import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.RelativeLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.jjoe64.graphview.CustomLabelFormatter;
import com.jjoe64.graphview.GraphView;
import com.jjoe64.graphview.GraphViewSeries;
import com.jjoe64.graphview.GraphViewStyle;
import com.jjoe64.graphview.LineGraphView;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class Network_graph extends AppCompatActivity{

	/**
	 * GRAPH_PERIOD selects a preset, GRAPH_MAX is how many points are kept, and TIME_EDGE is how
	 * many ticks or samples are skipped before one is taken; the starting value 2 makes onCreate
	 * use 300 points.
	 */
	private int GRAPH_PERIOD = 2, GRAPH_MAX, TIME_EDGE = -1;
	private long tDWN, tUPL;
	int tSize;
	private List<Long> netDWN = null, netUPL = null;
	GraphViewSeries dwnSeries, uplSeries;
	GraphView graphView;
	/**
	 * Counts ticks since the last plotted sample and is reset to 0 each time a sample is taken.
	 */
	private long fCounter = 0; //frequency counter
	private static final int DELAY_TIME = 1000;
	Timer globalClock;
	SharedPreferences preferences;

	@Override
	protected void onCreate(Bundle savedInstanceState){
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_network_graph);
		preferences = PreferenceManager.getDefaultSharedPreferences(this);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		// pick the number of points and the sampling step for the selected period
		GRAPH_MAX = MainActivity.netDWNact.size();
		// Each preset yields one point every TIME_EDGE + 1 seconds, so 300 points with TIME_EDGE 1
		// span 600 seconds and 420 points with TIME_EDGE 5 span 2520 seconds.
		switch (GRAPH_PERIOD) {
			case 0:
				GRAPH_MAX = 30;
				TIME_EDGE = 1;
				break;
			case 1:
				GRAPH_MAX = 60;
				TIME_EDGE = 1;
				break;
			case 2:
				GRAPH_MAX = 300;
				TIME_EDGE = 1;
				break;
			case 3:
				GRAPH_MAX = 420;
				TIME_EDGE = 2;
				break;
			case 4:
				GRAPH_MAX = 420;
				TIME_EDGE = 5;
				break;
			case -1:
				GRAPH_MAX = 420;
				TIME_EDGE = 5;
				break;
		}

		globalClock = new Timer();
		// Fires every DELAY_TIME ms from the start; the work is posted to the UI thread because it
		// changes the lists and the graph view.
		globalClock.scheduleAtFixedRate(new TimerTask(){
			@Override
			public void run(){
				runOnUiThread(new Runnable(){

						@Override
						public void run(){
							// With TIME_EDGE 1 the ticks go skip, sample, skip, sample, so a point
							// is added every 2 seconds; the sample is the last element of both
							// MainActivity lists, read at the same index tSize - 1.
							if (fCounter < TIME_EDGE) {
								fCounter++;
							}else {
									tSize = MainActivity.netDWNact.size();
									tDWN = MainActivity.netDWNact.get(tSize - 1);
									tUPL = MainActivity.netUPLact.get(tSize - 1);
									addGraphValue(tDWN, tUPL);
									fCounter = 0;
									buildGraphSeries();
								}				
						}
					});
			}
		}, 0, DELAY_TIME);

		// Each series starts with the single point (1, 0), and the color given to its style
		// constructor is then replaced: blue for download, red for upload, both using the
		// graph_depth thickness.
		dwnSeries = new GraphViewSeries(getString(R.string.notify_download_legend), new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(200, 50, 0), 3), new GraphView.GraphViewData[]{new GraphView.GraphViewData(1, 0)});
		dwnSeries.getStyle().color = Color.BLUE;
		dwnSeries.getStyle().thickness = getResources().getInteger(R.integer.graph_depth);
		uplSeries = new GraphViewSeries(getString(R.string.notify_upload_legend), new GraphViewSeries.GraphViewSeriesStyle(Color.rgb(200, 50, 0), 3), new GraphView.GraphViewData[]{new GraphView.GraphViewData(1, 0)});
		uplSeries.getStyle().color = Color.RED;
		uplSeries.getStyle().thickness = getResources().getInteger(R.integer.graph_depth);
		graphView = new LineGraphView(this, "");
		GraphViewStyle style = new GraphViewStyle();
		style.setVerticalLabelsColor(ContextCompat.getColor(this, R.color.black));
		style.setTextSize(getResources().getDimension(R.dimen.network_text_size));
		graphView.setGraphViewStyle(style);
		graphView.addSeries(dwnSeries); // data
		graphView.addSeries(uplSeries); // data
		graphView.setScalable(false);
		graphView.setViewPort(1, 8);
		graphView.setShowHorizontalLabels(false);
		graphView.setShowLegend(true);
		graphView.setLegendAlign(GraphView.LegendAlign.BOTTOM);

		// X labels get null, while Y values are rounded to whole numbers and formatted through
		// Utils with a "/s" suffix to read as rates.
		graphView.setCustomLabelFormatter(new CustomLabelFormatter(){
				@Override
				public String formatLabel(double value, boolean isValueX){
					if (isValueX) {
						return null;
					}
					return Utils.getDimensionedUnitDouble(Utils.roundDouble(value, 0), 0) + "/s";
				}
			});

		// Must run after the series exist, because it ends in buildGraphSeries, which resets their
		// data.
		importPreviousGraphData();

		((RelativeLayout) findViewById(R.id.layout_network)).addView(graphView);
	}

	/**
	 * Caps both lists at GRAPH_MAX by dropping the oldest entry before appending, so once full
	 * each call slides the window by one point; both lists change together and keep the same
	 * length.
	 */
	private void addGraphValue(long yDwn, long yUpl){
		if (this.netDWN.size() >= GRAPH_MAX) {
			this.netDWN.remove(0);
			this.netUPL.remove(0);
			this.netDWN.add(yDwn);
			this.netUPL.add(yUpl);
		} else {
			this.netDWN.add(yDwn);
			this.netUPL.add(yUpl);
		}
	}

	/**
	 * Maps each list entry to a point whose x is its index, so the oldest value sits at x 0 and
	 * the newest at size - 1, then replaces both series' data and sets a viewport starting at x 1
	 * with width GRAPH_MAX - 3 (297 for 300 points).
	 */
	private void buildGraphSeries(){

		//creation of graphview data
		GraphView.GraphViewData[] downData = new GraphView.GraphViewData[GRAPH_MAX];
		GraphView.GraphViewData[] upData = new GraphView.GraphViewData[GRAPH_MAX];

		for (int i = 0; i < netDWN.size(); i++) {
			GraphView.GraphViewData dwnPt = new GraphView.GraphViewData(i, netDWN.get(i));
			GraphView.GraphViewData uplPt = new GraphView.GraphViewData(i, netUPL.get(i));
			downData[i] = dwnPt;
			upData[i] = uplPt;
		}
		dwnSeries.resetData(downData);
		uplSeries.resetData(upData);
		graphView.setViewPort(1, GRAPH_MAX - 3);
	}

	/**
	 * Rebuilds both lists from scratch: they are padded with GRAPH_MAX zeros so the arrays in
	 * buildGraphSeries are fully filled, then the stored history is replayed with the timer's
	 * skip-then-take rule, each taken sample pushing out the oldest entry.
	 */
	private void importPreviousGraphData(){
		netDWN = new ArrayList<Long>();
		netUPL = new ArrayList<Long>();
		int mCounter = 0;
		for (int i = 0; i < GRAPH_MAX; i++) {
			netDWN.add((long) 0);
			netUPL.add((long) 0);
		}
		// Example with TIME_EDGE 1 and 10 stored samples: indices 1, 3, 5, 7 and 9 are taken, so
		// five leading zeros drop out and the newest value ends in the last position.
		for (int g = 0; g < MainActivity.netDWNact.size(); g++) {
			if (mCounter < TIME_EDGE) {
				mCounter++;
			} else {
				tSize = MainActivity.netDWNact.size();
				tDWN = MainActivity.netDWNact.get(g);
				tUPL = MainActivity.netUPLact.get(g);
				addGraphValue(tDWN, tUPL);
				mCounter = 0;
			}
		}
		buildGraphSeries();
	}

	@Override
	protected void onDestroy(){
		super.onDestroy();
		// Stops the ticks so no further UI updates are posted once the activity is gone.
		globalClock.cancel();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu){
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.graph_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item){
		int id = item.getItemId();

		switch (id) {
			case android.R.id.home:
				// The up button closes the screen and reports RESULT_CANCELED to the caller.
				setResult(RESULT_CANCELED);
				finish();
				return true;
			// Each time option sets the same values as the matching preset in onCreate and
			// re-imports the history, so the graph redraws at the new window size at once.
			case R.id.action_time_30s:
				GRAPH_PERIOD = 0;
				GRAPH_MAX = 30;
				TIME_EDGE = 1;
				importPreviousGraphData();
				return true;
			case R.id.action_time_1m:
				GRAPH_PERIOD = 1;
				GRAPH_MAX = 60;
				TIME_EDGE = 1;
				importPreviousGraphData();
				return true;
			case R.id.action_time_5m:
				GRAPH_PERIOD = 2;
				GRAPH_MAX = 300;
				TIME_EDGE = 1;
				importPreviousGraphData();
				return true;
			case R.id.action_time_15m:
				GRAPH_PERIOD = 3;
				GRAPH_MAX = 420;
				TIME_EDGE = 2;
				importPreviousGraphData();
				return true;
			case R.id.action_time_30m:
				GRAPH_PERIOD = 4;
				GRAPH_MAX = 420;
				TIME_EDGE = 5;
				importPreviousGraphData();
				return true;
		}
		return super.onOptionsItemSelected(item);
	}

}
