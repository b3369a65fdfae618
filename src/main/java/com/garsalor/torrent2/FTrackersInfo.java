package com.garsalor.torrent2;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.libtorrent4j.AnnounceEndpoint;
import org.libtorrent4j.AnnounceEntry;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.swig.peer_info;
import org.libtorrent4j.swig.peer_info_vector;

/**
 * Shows the torrent's trackers as table rows, with DHT, LSD and PEX pseudo-tracker rows first. The
 * whole table is rebuilt every DELAY_TIME ms while the fragment is visible to the user.
 */
public class FTrackersInfo extends Fragment{
	//Constants
	private static final int DELAY_TIME = 5000;
	//UI
	TableLayout tableTrackers;
	//Objects for GUI's updates
	TimerTask commonTask;
	/**
	 * Recreated each time the fragment becomes visible, because a cancelled java.util.Timer cannot
	 * schedule new tasks.
	 */
	Timer globalClock;
	//Other
	Tracker_snapshot[] trackers, trackerInfo;
	AlertDialog addTracker,modifyTracker;
	/**
	 * Read from the hosting activity's intent extras. An empty string makes every torrent lookup
	 * return null.
	 */
	String torrentHash;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_trackersinfo, container, false);
		//Retrieve torrent's data from activity
		torrentHash =  getActivity().getIntent().getExtras().getString("torrentHash");
		//Return
		return rootView;
	}
	
	/**
	 * Fills the table once at creation, so rows appear before the first timer tick. Later
	 * refreshes come from MainTimerTask.
	 */
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		//Instantiation
		tableTrackers = (TableLayout) getActivity().findViewById(R.id.tabTrackers);
		//Define periodical task
		commonTask = new TimerTask()
		{
			@Override
			public void run()
			{
				try {
					// Timer runs its tasks on a background thread, so view changes must be posted
					// to the UI thread.
					FTrackersInfo.this.getActivity().runOnUiThread(new Runnable(){public void run() {
						//Instantiate trackers row by row
						trackers=getTorrentTrackers();
						// Rows are rebuilt from scratch on each tick, so the table is cleared
						// first or rows would accumulate.
						tableTrackers.removeAllViews();
						for (int i=0;trackers!=null&&i< trackers.length;i++){
							TableRow tr = (TableRow) FTrackersInfo.this.getActivity().getLayoutInflater().inflate(R.layout.row_tracker, null);
							//Tracker URL
							TextView trackerName = (TextView) tr.findViewById(R.id.tTrackerName);
							trackerName.setText(trackers[i].getURL());
							//Tracker status
							TextView trackerStatus = (TextView) tr.findViewById(R.id.tStatus);
							trackerStatus.setText(Utils.convertTrackerState(trackers[i].getStatus(),getContext()));
							//Tracker peers
							TextView trackerPeers = (TextView) tr.findViewById(R.id.tPeers);
							trackerPeers.setText(Integer.toString(trackers[i].getPeers())+" "+getString(R.string.tracker_peers));
							//Time to next reannounce
							TextView tReannTime = (TextView) tr.findViewById(R.id.tReannTime);
							if(trackers[i].getNextReannounce() <= 0){
								tReannTime.setText(getString(R.string.torrent_can_reannounce_tracker));
							} else {
								tReannTime.setText(Utils.secondToTime(trackers[i].getNextReannounce(),getContext()));
							}
							//Hide if special PEX/DHT/LSD tracker
							if(trackerName.getText().toString().equals(getString(R.string.tracker_dht))||(trackerName.getText().toString().equals(getString(R.string.tracker_lsd))||(trackerName.getText().toString().equals(getString(R.string.tracker_pex))))){
								tReannTime.setVisibility(View.GONE);
							}
							//Listeners
							tr.setOnClickListener(new View.OnClickListener() {
								public void onClick(View v) {
									//Extract tracker's URL from pressed row
									TextView clickedRow = (TextView) tr.findViewById(R.id.tTrackerName);
									//Check if it's a special tracker (DHT/LSD/PEX)
									if(!(clickedRow.getText().toString().equals(getString(R.string.tracker_dht))||(clickedRow.getText().toString().equals(getString(R.string.tracker_lsd))||(clickedRow.getText().toString().equals(getString(R.string.tracker_pex)))))){
										//Show menu info when user clicks on it
										showMenuInfo(clickedRow.getText().toString());	
									}							
								}  
							});
							//Use selector background on API Level>=16
							if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
								tr.setBackground(FTrackersInfo.this.getResources().getDrawable(android.R.drawable.list_selector_background));
							}
							tableTrackers.addView(tr);
						}						
						}  
				});
				} catch (Exception e) {
					e.printStackTrace();
				} 
			}
		};
		//Instantiate trackers row by row
		trackers=getTorrentTrackers();
		// Same row building as the timer refresh. A change to the row layout or its listeners has
		// to be made in every copy.
		for (int i=0;trackers!=null&&i< trackers.length;i++){
				TableRow tr = (TableRow) this.getActivity().getLayoutInflater().inflate(R.layout.row_tracker, null);
				//Tracker URL
				TextView trackerName = (TextView) tr.findViewById(R.id.tTrackerName);
				trackerName.setText(trackers[i].getURL());
				//Tracker status
				TextView trackerStatus = (TextView) tr.findViewById(R.id.tStatus);
				trackerStatus.setText(Utils.convertTrackerState(trackers[i].getStatus(),getContext()));
				//Tracker peers
				TextView trackerPeers = (TextView) tr.findViewById(R.id.tPeers);
				trackerPeers.setText(Integer.toString(trackers[i].getPeers())+" "+getString(R.string.tracker_peers));
				//Time to next reannounce
				TextView tReannTime = (TextView) tr.findViewById(R.id.tReannTime);
				if(trackers[i].getNextReannounce() <= 0){
					tReannTime.setText(getString(R.string.torrent_can_reannounce_tracker));
				} else {
					tReannTime.setText(Utils.secondToTime(trackers[i].getNextReannounce(),getContext()));
				}
				//Hide if special PEX/DHT/LSD tracker
				if(trackerName.getText().toString().equals(getString(R.string.tracker_dht))||(trackerName.getText().toString().equals(getString(R.string.tracker_lsd))||(trackerName.getText().toString().equals(getString(R.string.tracker_pex))))){
					tReannTime.setVisibility(View.GONE);
				}
				//Listeners
				tr.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						//Extract tracker's URL from pressed row
						TextView clickedRow = (TextView) tr.findViewById(R.id.tTrackerName);
						//Check if it's a special tracker (DHT/LSD/PEX)
						if(!(clickedRow.getText().toString().equals(getString(R.string.tracker_dht))||(clickedRow.getText().toString().equals(getString(R.string.tracker_lsd))||(clickedRow.getText().toString().equals(getString(R.string.tracker_pex)))))){
							//Show menu info when user clicks on it
							showMenuInfo(clickedRow.getText().toString());	
						}							
					}  
				});
				//Use selector background on API Level>=16
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
					tr.setBackground(getResources().getDrawable(android.R.drawable.list_selector_background));
		        }
				tableTrackers.addView(tr);
			
		}
	}
	
	/**
	 * Opens the options menu for one tracker URL. The order of options must match the switch cases
	 * in the item listener: 0 add, 1 reannounce, 2 delete, 3 copy, 4 modify.
	 */
	private void showMenuInfo(final String URL){
		final AlertDialog.Builder builder;
		AlertDialog infoDialog;
		//Instantiate listView, based on custom dialog
		builder = new AlertDialog.Builder(getActivity());
		//Get current layout inflater
		LayoutInflater inflater = getActivity().getLayoutInflater();
		//Specify options list
		String[] options = {getString(R.string.tracker_add_new),getString(R.string.tracker_force_reannounce),getString(R.string.tracker_delete),getString(R.string.tracker_copy),getString(R.string.tracker_modify)};
		//Get view layout and listview
		View view = inflater.inflate(R.layout.customdialog, null);
		ListView listView = (ListView) view.findViewById(R.id.listView1);
		listView.setAdapter(new CustomDialogAdapter(getActivity(), R.id.tlabel, options));
		//Setup dialog
		TextView title = (TextView) view.findViewById(R.id.tDialogTitle);
		title.setText(getString(R.string.tracker_options));
		builder.setView(view);
		infoDialog=builder.show();
		//Define click listener
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view,int position, long id) {
				// The menu is closed before any action, so follow-up dialogs do not stack over it.
				infoDialog.dismiss();
				switch(position){
				case 0: //Add new tracker
					AlertDialog.Builder builderTrackerAdd = new AlertDialog.Builder(getActivity());
					builderTrackerAdd.setTitle(getString(R.string.tracker_add_title));
					final EditText eTrackerAdd = new EditText(getActivity());
					eTrackerAdd.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
					builderTrackerAdd.setView(eTrackerAdd);
					builderTrackerAdd.setPositiveButton(getString(R.string.add_tracker), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	addNewTracker(eTrackerAdd.getText().toString());
					    }
					});   
					builderTrackerAdd.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
					    @Override
					    public void onClick(DialogInterface dialog, int which) {
					    	addTracker.dismiss();
					    }
					});
					// Kept in a field so the cancel button can dismiss it. show() assigns it
					// before any button can be pressed.
					addTracker = builderTrackerAdd.show();
					// Looks up platform dialog views by name. getIdentifier returns 0 for an
					// unknown id, and any resulting exception is caught so the dialog stays usable
					// without the colouring.
					try {
						Resources resources = addTracker.getContext().getResources();
						int color = ContextCompat.getColor(getContext(),R.color.colorPrimary);
						int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
						TextView alertTitle = (TextView) addTracker.getWindow().getDecorView().findViewById(alertTitleId);
						alertTitle.setTextColor(color); // change title text color
						int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
						View titleDivider = addTracker.getWindow().getDecorView().findViewById(titleDividerId);
						titleDivider.setBackgroundColor(color); // change divider color
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				case 1: //Force reannounce
					// Reannounces to every tracker of the torrent, not only the selected URL.
					forceReannounceAllTrackers();
					break;
				case 2: //Remove selected tracker
					removeTracker(URL);
					// Keeps only the first row (DHT) until the next timer tick rebuilds the full
					// list.
					tableTrackers.removeViews(1, tableTrackers.getChildCount()-1);
					break;
				case 3: //Copy tracker's URL to clipboard
					Utils.copyToClipboard(URL,"tracker-URL",getContext());
					Toast.makeText(getActivity(), getString(R.string.tracker_url_clipboard), Toast.LENGTH_LONG).show();
					break;
				case 4: //Modify tracker
					AlertDialog.Builder builderModTracker = new AlertDialog.Builder(getActivity());
			    	builderModTracker.setTitle(getString(R.string.modify_tracker));
			    	final EditText eTrackerModify = new EditText(getActivity());
			    	eTrackerModify.setTextColor(ContextCompat.getColor(getContext(),R.color.colorPrimary));
			    	// Prefilled only if the torrent still has this URL; otherwise the field starts
			    	// empty.
			    	eTrackerModify.setText(getTrackerURL(URL));
			    	builderModTracker.setView(eTrackerModify);
			    	builderModTracker.setPositiveButton(getString(R.string.modify), new DialogInterface.OnClickListener() {
			    	    @Override
			    	    public void onClick(DialogInterface dialog, int which) {
			    	    	modifyTracker(URL,eTrackerModify.getText().toString());
			    	    	tableTrackers.removeViews(1, tableTrackers.getChildCount()-1);
			    	    }
			    	});   
			    	builderModTracker.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
			    	    @Override
			    	    public void onClick(DialogInterface dialog, int which) {
			    	    	modifyTracker.dismiss();
			    	    }
			    	});
			    	modifyTracker = builderModTracker.show();
			    	try {
			    		Resources resources = modifyTracker.getContext().getResources();
						int color = ContextCompat.getColor(getContext(),R.color.colorPrimary);
						int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
						TextView alertTitle = (TextView) modifyTracker.getWindow().getDecorView().findViewById(alertTitleId);
						alertTitle.setTextColor(color); // change title text color
						int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
						View titleDivider = modifyTracker.getWindow().getDecorView().findViewById(titleDividerId);
						titleDivider.setBackgroundColor(color); // change divider color  
					} catch (Exception e) {
						e.printStackTrace();
					}
					break;
				default: //Unknown
					break;
				}
			}
        });
	}

	/**
	 * The page that is shown gets its timer here: when the screen comes back after onStop, and
	 * when its visible hint came before it was shown.
	 */
	@Override
	public void onStart() {
		super.onStart();
		if(getUserVisibleHint()){
			globalClock = new Timer();
			globalClock.scheduleAtFixedRate(new MainTimerTask(), 0,DELAY_TIME);
		}
	}

	@Override
	public void onStop() {
		super.onStop();
		// globalClock stays null until the fragment is first shown to the user. The catch
		// absorbs that case.
		try {
			globalClock.cancel();
			globalClock.purge();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		try {
			if(globalClock!=null){
				globalClock.cancel();
			}
			globalClock.purge();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Starts or stops the periodic refresh as the user moves to or away from this fragment.
	 * isVisible() is false before the view is attached, so no timer starts then:
	 * onActivityCreated fills the table and onStart starts the timer.
	 */
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
	    super.setUserVisibleHint(isVisibleToUser);
	    if (isVisible()) {
	        if (!isVisibleToUser) {
	            try{
	            	globalClock.cancel();
	            	globalClock.purge();
	            } catch (Exception e) {
					e.printStackTrace();
	            }
	        } else {
	        	//Instantiate timer
	            globalClock = new Timer();
	            // A fresh task each time, since a TimerTask can be scheduled only once. It runs
	            // immediately, then every 5000 ms at fixed rate, so late runs are followed by
	            // catch-up runs.
	            MainTimerTask mainTask = new MainTimerTask();
	            globalClock.scheduleAtFixedRate(mainTask, 0,DELAY_TIME);
	        }
	    } else{
	    	if(globalClock!=null){
	    		globalClock.cancel();
	    	}
	    }
	}
	/**
	 * Class representing task scheduled for issuing periodical updates
	 *
	 */
	private class MainTimerTask extends TimerTask   
	{  
	  public void run()   
	  {
		// The catch covers only posting to the UI thread, e.g. when getActivity() is null after
		// detach. Exceptions inside the Runnable are thrown on the UI thread.
		try {
			FTrackersInfo.this.getActivity().runOnUiThread(new Runnable(){public void run() {
				// A tick posted before the fragment left is skipped.
				if(!isAdded()){
					return;
				}
				//Instantiate trackers row by row
				trackers=getTorrentTrackers();
				tableTrackers.removeAllViews();
				for (int i=0;trackers!=null&&i< trackers.length;i++){
					TableRow tr = (TableRow) FTrackersInfo.this.getActivity().getLayoutInflater().inflate(R.layout.row_tracker, null);
					//Tracker URL
					TextView trackerName = (TextView) tr.findViewById(R.id.tTrackerName);
					trackerName.setText(trackers[i].getURL());
					//Tracker status
					TextView trackerStatus = (TextView) tr.findViewById(R.id.tStatus);
					trackerStatus.setText(Utils.convertTrackerState(trackers[i].getStatus(),getContext()));
					//Tracker peers
					TextView trackerPeers = (TextView) tr.findViewById(R.id.tPeers);
					trackerPeers.setText(Integer.toString(trackers[i].getPeers())+" "+getString(R.string.tracker_peers));
					//Time to next reannounce
					TextView tReannTime = (TextView) tr.findViewById(R.id.tReannTime);
					// Values of zero or less, including the -1 kept for verified trackers, show
					// the "can reannounce" text instead of a time.
					if(trackers[i].getNextReannounce() <= 0){
						tReannTime.setText(getString(R.string.torrent_can_reannounce_tracker));
					} else {
						tReannTime.setText(Utils.secondToTime(trackers[i].getNextReannounce(),getContext()));
					}
					//Hide if special PEX/DHT/LSD tracker
					if(trackerName.getText().toString().equals(getString(R.string.tracker_dht))||(trackerName.getText().toString().equals(getString(R.string.tracker_lsd))||(trackerName.getText().toString().equals(getString(R.string.tracker_pex))))){
						// Pseudo-trackers are built with a reannounce time of 0, which would
						// otherwise read as "can reannounce". They also get no menu, as they are
						// not in the torrent's tracker list.
						tReannTime.setVisibility(View.GONE);
					}
					//Listeners
					tr.setOnClickListener(new View.OnClickListener() {
						// The row is identified by its displayed URL rather than an index into
						// trackers, because that array is replaced on every refresh.
						public void onClick(View v) {
							//Extract tracker's URL from pressed row
							TextView clickedRow = (TextView) tr.findViewById(R.id.tTrackerName);
							//Check if it's a special tracker (DHT/LSD/PEX)
							if(!(clickedRow.getText().toString().equals(getString(R.string.tracker_dht))||(clickedRow.getText().toString().equals(getString(R.string.tracker_lsd))||(clickedRow.getText().toString().equals(getString(R.string.tracker_pex)))))){
								//Show menu info when user clicks on it
								showMenuInfo(clickedRow.getText().toString());	
							}							
						}  
					});
					//Use selector background on API Level>=16
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
						// View.setBackground exists only from API 16. Older devices keep the row's
						// default background.
						tr.setBackground(FTrackersInfo.this.getResources().getDrawable(android.R.drawable.list_selector_background));
			        }
					tableTrackers.addView(tr);
				}						
				}  
		});
		} catch (Exception e) {
			e.printStackTrace();
		}
	  }  
	}
	/**
	 * Find current torrent
	 * @return the valid handle of the current torrent, or null
	 */
	private TorrentHandle findTorrent(){
		// Returns null for an empty hash or when the found handle is not valid.
		TorrentHandle torrentFound = null;
		//Find torrent
		if(!torrentHash.equals("")){
			Sha1Hash hash = Sha1Hash.parseHex(torrentHash);
			torrentFound = TorrentGod.getInstance().find(hash);
			if(torrentFound!=null&&torrentFound.isValid()){
				return torrentFound;
			}
		}
		return null;
	}
	/**
	 * Get torrent's trackers with some additional info
	 * @return snapshots of DHT, LSD, PEX and the torrent's trackers, or null if torrent not found
	 */
	private Tracker_snapshot[] getTorrentTrackers(){
		//Search torrent
		TorrentHandle torrentFound = findTorrent();
		if(torrentFound!=null){
			//Get trackers and instantiate custom Vector
			List<AnnounceEntry> trackers = torrentFound.trackers();
		    // Three leading slots hold the DHT, LSD and PEX pseudo-trackers, and real trackers
		    // start at index 3. E.g. 2 trackers give an array of 5.
		    Tracker_snapshot[] trackerInfo = new Tracker_snapshot[trackers.size()+3];
		    //Count peers by source
		    peer_info_vector peers1 = new peer_info_vector();
		    torrentFound.swig().get_peer_info(peers1);
		    int pexPeers=0,lsdPeers=0,dhtPeers=0;
		    // Each connected peer is counted under the DHT, LSD or PEX source it matches. Peers
		    // from other sources are not counted here.
		    for(int j=0;j<peers1.size();j++){
		    	//Check for DHT peers
		    	if(peers1.get(j).getSource().eq(peer_info.dht)){
		    		dhtPeers++;
		    	}
		    	//Check for LSD peers
		    	if(peers1.get(j).getSource().eq(peer_info.lsd)){
		    		lsdPeers++;
		    	}
		    	//Check for PEX peers
		    	if(peers1.get(j).getSource().eq(peer_info.pex)){
		    		pexPeers++;
		    	}
		    }
		    //Get first the DHT tracker
		    int status = 0;
		    //Check if dht is disabled
	    	if(!TorrentGod.getInstance().isDhtRunning()){
	    		// Status codes match the labels in the endpoint loop below: 0 working, 1
	    		// contacting, 2 not working or disabled, 3 not contacted. PEX is always 0.
	    		status=2;
	    	}
	    	trackerInfo[0] = new Tracker_snapshot("DHT", status, dhtPeers, 0);
		    //Check whether LSD tracker is enable
	    	status=0;
	    	if(!TorrentGod.getInstance().isLSDEnabled){
	    		status=2;
	    	}
	    	trackerInfo[1] = new Tracker_snapshot("LSD", status, lsdPeers, 0);
			//Get then PEX tracker
	    	trackerInfo[2] = new Tracker_snapshot("PEX", 0, pexPeers, 0);
	    	//Get status of each tracker (-1 when no endpoint sets it)
	    	int status1=-1;
		    for(int i=0;i<trackers.size();i++){
		    	status1=-1;
		    	//Current tracker
		    	AnnounceEntry currentTracker = trackers.get(i);
		    	//Current tracker's URL
		    	String currentTrackerURL = currentTracker.url();
		    	// If several stored references share this URL, the last one wins.
		    	int numPeers = 0;
		    	//Find current tracker in storage and get number of peers
	    		for(TorrentGod.TrackerReference trackerReference : TorrentGod.trackers){
	    			//Compare tracker URLs
		    		if(currentTracker.url().equals(trackerReference.getUrl())){
		    			numPeers = trackerReference.numPeers();
		    		}
		    	}
	    		//Get time to next announce
	    		long nextReannounce=-1;
	    		// Verified trackers skip the endpoint checks: status becomes 0 and nextReannounce
	    		// stays -1.
	    		if(!currentTracker.isVerified()){
		    		for(AnnounceEndpoint s : currentTracker.endpoints()){
			    		//Check if announce has been sent
			    		nextReannounce = s.infohashV1().swig().get_min_announce();
			    		// Contacting or failing ends the scan. Working or not-contacted results
			    		// can be overwritten by a later endpoint, and nextReannounce comes from
			    		// the last endpoint examined.
			    		if(s.infohashV1().updating()&&(s.infohashV1().fails()==0)){ //Contacting
			    			status1=1;
			    			break;
			    		} 
			    		else if (s.infohashV1().fails()>0&&numPeers==0){ //Not working
			    			status1=2;
			    			break;
			    		} 
			    		else if (numPeers>0){ //Working
			    			status1=0;
			    		} 
			    		else { //Not contacted
			    			status1=3;
			    		}
		    		}
		    	} else {
		    		status1 = 0;
		    	}
	    		trackerInfo[i+3] = new Tracker_snapshot(currentTrackerURL, status1, numPeers, nextReannounce);
		    }
		    return trackerInfo;
		} else {
			return null;
		}

	}
	/**
	 * Add new tracker to current torrent
	 * @param URL
	 * @return 0 on success, -1 if torrent not found
	 */
	private int addNewTracker(String URL){
		//Search torrent
		TorrentHandle torrentFound = findTorrent();
		if(torrentFound!=null){
			// The URL is used exactly as typed.
			AnnounceEntry ae = new AnnounceEntry(URL);
			torrentFound.addTracker(ae);	
			return 0;
		}
		else return -1;
	}
	/**
	 * Force reannounce to all trackers
	 * @return 0 on success, -1 if torrent not found
	 */
    private int forceReannounceAllTrackers(){
    	TorrentHandle torrentFound = findTorrent();
		if(torrentFound!=null){
			torrentFound.forceReannounce();
			return 0;
		} 
		else return -1;
	}
	/**
	 * Remove tracker from current torrent
	 * @param URL
	 * @return 0 on success, -1 if torrent not found
	 */
	private int removeTracker(String URL){
		TorrentHandle torrentFound = findTorrent();
		if(torrentFound!=null){
			//Find trackers
			List<AnnounceEntry> curTrackers = torrentFound.trackers();
			List<AnnounceEntry> newTrackers = new ArrayList<AnnounceEntry>();
			for(AnnounceEntry s : curTrackers){
				if(!s.url().equals(URL)){
					newTrackers.add(s);
				} else {
					Log.w("STELLINA","Ignored tracker: "+s.url());
				}
			}
			// Entries keep their original order and every entry with the URL is dropped. With no
			// match, the unchanged list is applied anyway.
			torrentFound.replaceTrackers(newTrackers);
			torrentFound.forceReannounce();
			// Requests fresh resume data so the changed list can be persisted.
			torrentFound.saveResumeData();
			return 0;
		} 
		else return -1;
	}
	/**
	 * Modify tracker's URL
	 * @param URL
	 * @return 0 on success, -1 if torrent not found
	 */
	private int modifyTracker(String URL, String newURL){
		TorrentHandle torrentFound = findTorrent();
		if(torrentFound!=null){
			//Find trackers and replace the matching one
			List<AnnounceEntry> curTrackers = torrentFound.trackers();
			List<AnnounceEntry> newTrackers = new ArrayList<AnnounceEntry>();
			for(AnnounceEntry s : curTrackers){
				if(s.url().equals(URL)){
					// Replaced in place to keep the list order. Every entry with the old URL gets
					// the new one.
					newTrackers.add(new AnnounceEntry(newURL));
				} else {
					newTrackers.add(s);
				}
			}
			torrentFound.replaceTrackers(newTrackers);
			torrentFound.forceReannounce();
			torrentFound.saveResumeData();
			return 0;
		} 
		else return -1;
	}
	/**
	 * Get tracker's URL if the current torrent has it
	 * @param URL
	 * @return the tracker's URL, or an empty string if not found
	 */
	private String copyTrackerURL(String URL){
		TorrentHandle torrentFound = findTorrent();
		if(torrentFound!=null){
			//Find trackers
			List<AnnounceEntry> curTrackers = torrentFound.trackers();
			for(AnnounceEntry s : curTrackers){
				if(s.url().equals(URL)){
					return s.url();
				}
			}
		}
		//Not found
		return "";
	}
	/**
	 * Get tracker's full URL
	 * @param URL
	 * @return the tracker's URL, or an empty string if not found
	 */
	private String getTrackerURL(String URL){
		TorrentHandle torrentFound = findTorrent();
		if(torrentFound!=null){
			//Find trackers
			List<AnnounceEntry> curTrackers = torrentFound.trackers();
			for(AnnounceEntry s : curTrackers){
				if(s.url().equals(URL)){
					return s.url();
				}
			}
		}
		//Not found
		return "";
	}
}
