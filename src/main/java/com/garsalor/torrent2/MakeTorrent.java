/*
 * Screen that builds a .torrent file from one chosen file or folder, with optional trackers, web
 * seed URLs, creator, comment, private flag and piece size. The add buttons and dialogs fill the
 * lists and fields. makeCreate copies the form into fields, picks the piece size and output path,
 * shows a progress dialog and starts MakeTorrentTask. The task reads those fields on a background
 * thread, runs TorrentBuilder, and on the UI thread writes the bencoded bytes to outputFilename.
 * When initial seeding is checked, it then returns the paths to the calling activity and closes; a
 * file or folder must be picked before building can start.
 */
package com.garsalor.torrent2;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;
import com.google.android.material.snackbar.Snackbar;
import com.ipaulpro.afilechooser.utils.FileUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.libtorrent4j.Entry;
import org.libtorrent4j.Pair;
import org.libtorrent4j.TorrentBuilder;

public class MakeTorrent extends AppCompatActivity {
	
	/* Integer coded variables*/
	private static final int REQUEST_CHOOSER = 0;
	/**
	 * MIN_PIECES and MAX_PIECES bound the piece count autoSelectPieceSize aims for, and PIECES_DIM
	 * is the number of entries in pieces_dimensions and in the spinner (9).
	 */
	private static final int MIN_PIECES = 1500;
	private static final int MAX_PIECES = 2500;
	private static final int PIECES_DIM = 9;
	
	
	/**
	 * Base name for default output files; makeCreate appends 1, 2, … when the plain name already
	 * exists.
	 */
	private static final String fileNameSeed="newTorrent";
	/* Boolean variables*/
	boolean initialSeed= false;
	boolean ignoreLimits= false;
	boolean privateTorrent= false;
	/* String variables*/
	String inputPath;
	String creatorMaker;
	String comment;
	/* Int variables*/
	int selpieces;
	int numbPieces;
	/* Double variables*/
	double selFilesSize=0;
	/* Other variables*/
	List<Double> pieces_dimensions= new ArrayList<Double>();
	/**
	 * Only entry 0 is ever built, and each pick disables both add buttons until the remove button
	 * frees the slot again.
	 */
	List<String> rTorrentFiles= new ArrayList<String>();
	/**
	 * Trackers and web seed URLs are kept exactly as typed; these lists back the ListView
	 * adapters, so every change must be followed by notifyDataSetChanged.
	 */
	List<String> rTorrentTrackers= new ArrayList<String>();
	List<String> rTorrentWEBURLS= new ArrayList<String>();
	SharedPreferences preferences;
	ArrayAdapter<String> piecesList, aTorrentTrackers, aTorrentFiles, aTorrentWEBURLS;
	ProgressDialog barProgressDialog;
	Handler updateBarHandler;
	
	EditText tFiles, tCreator, tComment, tTorrentOutput;
	CheckBox cPrivate, cInitialSeed, cIgnoreLimits;
	Button makeTorrent, bAddFile,  bRemoveFile, addTracker, removeTracker, bAddFolder, addURL, removeURL;
	ListView lTorrentFiles, lTorrentTrackers, lTorrentWEBURLS;
	Spinner sPiecesDimension;
	/**
	 * inputFile is set by the latest file or folder pick and is the path TorrentBuilder hashes;
	 * removing the list entry does not clear it or selFilesSize.
	 */
	File inputFile, torrentFolderPath;
	/**
	 * Both are set in makeCreate and read later by MakeTorrentTask.onPostExecute for the saved
	 * file and the result intent.
	 */
	String parentFolder, outputFilename;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_make_torrent);
		
		preferences= PreferenceManager.getDefaultSharedPreferences(this); 
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		
		tFiles= (EditText) findViewById(R.id.tTorrentInput);
		lTorrentFiles= (ListView) findViewById(R.id.lTorrentFiles);
		lTorrentTrackers= (ListView) findViewById(R.id.lTrackerURLs);
		lTorrentWEBURLS= (ListView) findViewById(R.id.lURLSeedsWeb);
		// Each adapter wraps its list directly, so edits to the list show after
		// notifyDataSetChanged.
		aTorrentFiles= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rTorrentFiles);
		lTorrentFiles.setAdapter(aTorrentFiles);
		aTorrentTrackers= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rTorrentTrackers);
		lTorrentTrackers.setAdapter(aTorrentTrackers);
		aTorrentWEBURLS= new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, rTorrentWEBURLS);
		lTorrentWEBURLS.setAdapter(aTorrentWEBURLS);
		
		makeTorrent= (Button) findViewById(R.id.cMakeTorrent);
		makeTorrent.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				makeCreate();
			}
		});
		
		bAddFile= (Button) findViewById(R.id.bAddFile);
		bAddFolder= (Button) findViewById(R.id.bAddFolder);
		bRemoveFile= (Button) findViewById(R.id.bFileRemove);
		bAddFile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent target = FileUtils.createGetContentIntent();
				Intent intent = Intent.createChooser(target, "Select a file");
                startActivityForResult(intent, REQUEST_CHOOSER);
			}
		});
		bAddFolder.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				addFolder();
			}
		});
		bRemoveFile.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Drops the last entry if any, then re-enables both add buttons so a new file or
				// folder can be picked.
				if (rTorrentFiles.size()>0) {
					rTorrentFiles.remove(rTorrentFiles.size () -1);
					aTorrentFiles.notifyDataSetChanged();
				}
				bAddFile.setEnabled(true);
				bAddFolder.setEnabled(true);
			}
		});
		
		addTracker= (Button) findViewById(R.id.bAddTracker);
		removeTracker= (Button) findViewById(R.id.bRemoveTracker);
		addURL= (Button) findViewById(R.id.bAddURL);
		removeURL= (Button) findViewById(R.id.bRemoveURL);
		addTracker.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAddTrackerDialog();
			}
		});
		
		removeTracker.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (rTorrentTrackers.size()>0) {
					rTorrentTrackers.remove(rTorrentTrackers.size () -1);
					aTorrentTrackers.notifyDataSetChanged();
				}
			}
		});
		
		addURL.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				showAddURLDialog();
			}
		});
		
		removeURL.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (rTorrentWEBURLS.size()>0) {
					rTorrentWEBURLS.remove(rTorrentWEBURLS.size () -1);
					aTorrentWEBURLS.notifyDataSetChanged();
				}
			}
		});
		
		tCreator=(EditText) findViewById(R.id.tTorrentCreator);
		tComment=(EditText) findViewById(R.id.tTorrentComment);
		tTorrentOutput=(EditText) findViewById(R.id.tTorrentOutput);
		cPrivate= (CheckBox) findViewById(R.id.cPrivateTorrent);
		cInitialSeed= (CheckBox) findViewById(R.id.cInitialSeed);
		cIgnoreLimits= (CheckBox) findViewById(R.id.cIgnoreLimits);
		sPiecesDimension= (Spinner) findViewById(R.id.sPiecesDimension);
		
		// Spinner positions must stay in the same order as pieces_dimensions below, because the
		// selected position is used as the index into that list.
		piecesList= new ArrayAdapter<String>
		(this, R.layout.spinner_center, 
				new String[]{getString(R.string.pieces_auto), getString(R.string.pieces_32kb), 
					getString(R.string.pieces_64kb),
					getString(R.string.pieces_128kb),
					getString(R.string.pieces_256kb), 
					getString(R.string.pieces_512kb), 
					getString(R.string.pieces_1mb), 
					getString(R.string.pieces_2mb), 
					getString(R.string.pieces_4mb)});
		
		sPiecesDimension.setAdapter(piecesList);
		sPiecesDimension.setSelection(0);
		pieces_dimensions.add((double) 0);
		pieces_dimensions.add((double) 32*1024);
		pieces_dimensions.add((double) 64*1024);
		pieces_dimensions.add((double) 128*1024);
		pieces_dimensions.add((double) 256*1024);
		pieces_dimensions.add((double) 512*1024);
		pieces_dimensions.add((double) 1024*1024);
		pieces_dimensions.add((double) 2048*1024);
		pieces_dimensions.add((double) 4096*1024);
		
		updateBarHandler = new Handler();
		// The TORRENTS_SAVE_PATH preference must already hold a path, since new File(null) throws
		// NullPointerException; mkdir creates only the last folder level.
		torrentFolderPath= new File(preferences.getString("TORRENTS_SAVE_PATH", null));
		if(!torrentFolderPath.exists()) torrentFolderPath.mkdir();
	
	
	
	}
	
	/**
	 * Opens a folder picker whose callback stores the folder as the single input, records its
	 * total size for automatic piece sizing and disables both add buttons.
	 */
	public void addFolder() {
		// add folder
		DirectoryChooserDialog directoryChooserDialog =
                new DirectoryChooserDialog(this, 
                new DirectoryChooserDialog.ChosenDirectoryListener() 
            {
				@Override
				public void onChosenDir(String chosenDir) 
				{
						Toast.makeText(
		    			MakeTorrent.this, getString(R.string.chosen_directory)+": " +
		    			chosenDir, Toast.LENGTH_LONG).show();
						rTorrentFiles.add(chosenDir);
						aTorrentFiles.notifyDataSetChanged();
						inputFile= new File(chosenDir);
						// Folder size from Utils.dirSize, later divided by piece sizes in
						// autoSelectPieceSize.
						selFilesSize=  Utils.dirSize(inputFile);
						bAddFile.setEnabled(false);
						bAddFolder.setEnabled(false);
				}
            }); 
			// Toggle new folder button enabling
			directoryChooserDialog.setNewFolderEnabled(true);
            
            // Load directory chooser dialog.
            // The registered callback will be called upon final directory selection.
            
			directoryChooserDialog.chooseDirectory("");
		}
	
	
	/**
	 * Does nothing until a file or folder is chosen, since entry 0 is read first.
	 */
	public void makeCreate() {
		
		if (rTorrentFiles.isEmpty()) return;
		inputPath= rTorrentFiles.get(0);
		creatorMaker= tCreator.getText().toString();
		comment= tComment.getText().toString();
		if (cPrivate.isChecked()) privateTorrent= true;
			else privateTorrent= false;
		// For an ArrayAdapter the item id equals the position, so 0 is the automatic entry and any
		// other value indexes pieces_dimensions directly.
		if (sPiecesDimension.getSelectedItemId() == 0) {
			selpieces= autoSelectPieceSize();
		}
			else selpieces= (int) sPiecesDimension.getSelectedItemId();
		Log.w("STELLINA", "Pieces n." + Integer.toString( selpieces));
		// Parent folder with a trailing slash, passed back as newTorrentParentPath when initial
		// seeding is requested.
		parentFolder= inputFile.getParent() + "/";
		// A typed output path is used as is; otherwise the first free name is taken, e.g. if
		// newTorrent.torrent and newTorrent1.torrent exist, the loop settles on
		// newTorrent2.torrent.
		if (! tTorrentOutput.getText().toString().equals("")) outputFilename= tTorrentOutput.getText().toString();
		else {
			File c= new File(torrentFolderPath.toString() + "/" + fileNameSeed + ".torrent");
			int counter= 1;
			while (c.exists()) {
				c= new File(torrentFolderPath.toString() + "/" + fileNameSeed + Integer.toString(counter) + ".torrent");
				counter++;
			}
			outputFilename= c.toString();
			// Writing the chosen name back into the field means a later press reuses this path
			// rather than searching again.
			tTorrentOutput.setText(outputFilename);
		}
		initialSeed= cInitialSeed.isChecked();
		ignoreLimits= cIgnoreLimits.isChecked();
		// Use Libtorrent4j
		showProgressBar();
		// On JELLY_BEAN and newer the task starts at once on the thread pool; otherwise the same
		// start is posted to this thread's looper.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
			new MakeTorrentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		} else {
			new Handler().post(new Runnable() {
	                @Override
	            public void run() {
	                new MakeTorrentTask().executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	            }
	        });
		}
		
	}
	
	/**
	 * Folder picker for the output; the callback puts the folder plus a separator into the output
	 * field and selects the whole text.
	 */
	public void callSelectOutput(View v) {
		// choose output folder
		DirectoryChooserDialog directoryChooserDialog =
                new DirectoryChooserDialog(this, 
                new DirectoryChooserDialog.ChosenDirectoryListener() 
            {
				@Override
				public void onChosenDir(String chosenDir) 
				{
						// Gets called after clicking on a directory!
						Toast.makeText(
		    			MakeTorrent.this, getString(R.string.chosen_directory)+": " +
		    			chosenDir, Toast.LENGTH_LONG).show();
						tTorrentOutput.setText(chosenDir + "/" );
						tTorrentOutput.selectAll();
		    			Toast.makeText(MakeTorrent.this, getString(R.string.torrent_output_folder_chosen), Toast.LENGTH_LONG).show();
				}
            }); 
			// Toggle new folder button enabling
			directoryChooserDialog.setNewFolderEnabled(true);
            
            // Load directory chooser dialog.
            // The registered callback will be called upon final directory selection.
            
			directoryChooserDialog.chooseDirectory("");
		
	}
	
	/**
	 * Builds the torrent off the UI thread from fields set in makeCreate and returns the bencoded
	 * bytes, or null when TorrentBuilder throws IOException.
	 */
	private class MakeTorrentTask extends AsyncTask<String, Void, byte[]> {
		protected byte[] doInBackground(String... urls) {
				TorrentBuilder b;
				List<Pair<String, Integer>> rTrackerTiers= new ArrayList<Pair<String, Integer>>();
				Pair<String, Integer> p;
				// Every tracker goes into tier 0
			for (String rTracker: rTorrentTrackers) {
					p= new Pair<String, Integer>(rTracker, 0);
					rTrackerTiers.add(p);
				}
			
				try {
					// selpieces is a spinner index; map it to the piece size in bytes (0 = automatic)
					b = new TorrentBuilder().path(inputFile).pieceSize((int) (double) pieces_dimensions.get(selpieces));
					// Trackers and URL seeds are added only when their lists are non-empty.
					if (rTorrentTrackers.size()>0) b.addTrackers(rTrackerTiers);
					if (rTorrentWEBURLS.size()>0) b.addUrlSeeds(rTorrentWEBURLS);
					// Empty creator or comment text leaves that field out of the torrent.
					if (! creatorMaker.equals("")) b.creator(creatorMaker);
					if (! comment.equals("")) b.comment(comment);
					b.setPrivate(privateTorrent).listener(new TorrentBuilder.Listener()
					{

						@Override
						public boolean accept(String filename) {
							Log.w("STELLINA","Filename: " + filename);
							return true;
						}

						@Override
						public void progress(final int pieceIndex, final int numPieces) {
							// progress arrives on the building thread, so the dialog update is
							// moved to the UI thread; e.g. pieceIndex 50 of 200 pieces gives 25
							// percent.
							runOnUiThread(new Runnable() {
								public void run() {
									barProgressDialog.setProgress((int)(((double)pieceIndex/ (double) numPieces)*100));
								}
							});
						}
					});
					
					
					// generate hashes all pieces and may throw IOException, which the catch below
					// turns into a null result.
					Entry entry = b.generate().entry();
					byte[] bytes = entry.bencode();
					return bytes;
					
				} catch (IOException e) {
					e.printStackTrace();
					return null;
				}
		 
		  }
		 
		  /**
		   * Runs on the UI thread: closes the progress dialog, saves the bytes and shows success,
		   * or shows the error message when building or writing failed.
		   */
		  protected void onPostExecute(byte[] result) {
			  Log.w("STELLINA", "POST: " + (result != null ? result.length : 0));
			  barProgressDialog.dismiss();
			  if (result != null) {
				  try {
					// save  as file
					  Utils.writeByteArrayToFile(new File(outputFilename), result, false);
					 Snackbar.make(findViewById(android.R.id.content), getString(R.string.create_ok), Snackbar.LENGTH_LONG).show();
					 // Only with initial seeding does the screen close, returning RESULT_OK with
					 // the seeding flags, the input's parent folder and the saved .torrent path;
					 // otherwise it stays open.
					 if (initialSeed ) {
						 Intent returnIntent = new Intent();
						 returnIntent.putExtra("initialSeed",true);
						 if (ignoreLimits) returnIntent.putExtra("ignoreLimits",true);
						 else returnIntent.putExtra("ignoreLimits",false);
						 returnIntent.putExtra("newTorrentParentPath",parentFolder); 
						 returnIntent.putExtra("newTorrentPath",outputFilename); 
						 setResult(Activity.RESULT_OK,returnIntent);
						 finish();
					 }
				} catch (IOException e) {
					e.printStackTrace();
					Snackbar.make(findViewById(android.R.id.content), getString(R.string.create_error), Snackbar.LENGTH_LONG).show();
					
				}
			  }
			  else Snackbar.make(findViewById(android.R.id.content), getString(R.string.create_error), Snackbar.LENGTH_LONG).show();
		 
		  }
	}
	
	/**
	 * Shows a non-cancelable 0–100 progress dialog that the builder's listener updates; it is
	 * closed by onPostExecute or by the polling thread below once progress reaches 100.
	 */
	private void showProgressBar() {
		barProgressDialog= new ProgressDialog(this);
		barProgressDialog.setTitle(getString(R.string.create_torrent_title));
		barProgressDialog.setMessage(getString(R.string.create_torrent_message));
		barProgressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
		barProgressDialog.setProgress(0);
		barProgressDialog.setMax(100);
		barProgressDialog.setCancelable(false);
		barProgressDialog.show();
		new Thread(new Runnable() {
			public void run() {
		        try {
		        	// Polls once a second while the dialog shows and dismisses it once progress
		        	// reaches the maximum.
		        	while (barProgressDialog.isShowing()) {
		                    Thread.sleep(1000);
		                    // The posted runnable has an empty body, so it only queues a no-op on
		                    // the handler.
		                    updateBarHandler.post(new Runnable() {
		                        public void run() {
		                        }
		                    });
		                    
		                    if (barProgressDialog.getProgress() == barProgressDialog.getMax()) {
		                        barProgressDialog.dismiss();
		                    }
		        	}
		        } catch (Exception e) {
		        	e.printStackTrace();
		        }
			}
		 
		}).start();
		
	}
	
	@Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case REQUEST_CHOOSER:
            	if (resultCode == RESULT_OK) {
                    // A missing data intent or a null file makes the chain below throw
                    // NullPointerException, which is caught so the pick is ignored and nothing is
                    // added.
                    final Uri uri = data.getData();
                    String path;
    				try {
    					path = FileUtils.getFile(this, uri).toString();
    					
    					rTorrentFiles.add(path);
    					aTorrentFiles.notifyDataSetChanged();
    					bAddFile.setEnabled(false);
						bAddFolder.setEnabled(false);
    					
    					inputFile= new File(path);
    					// File size in bytes, used by autoSelectPieceSize.
    					selFilesSize=  inputFile.length();
    				} catch (NullPointerException e) {
    					e.printStackTrace();
    					
    				}
            	}
                break;
            
        }
    }
	
	@Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
        	case android.R.id.home:
        		// The action bar home button ends the screen with RESULT_CANCELED and no data.
        		setResult(Activity.RESULT_CANCELED);
        		finish();
                return true;
        		
        	default: 
        		return super.onOptionsItemSelected(item);
        }
    }

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Returns true without inflating any menu, so the home button is the only action bar item
		// handled.
		return true;
	}
	
	/**
	 * Returns a pieces_dimensions index, starting at 32 KB and doubling until the piece count is
	 * under MAX_PIECES, stepping back one size when it falls to MIN_PIECES or below; 0 (automatic)
	 * only when the size is zero. For 100 MB: 3200 pieces at 32 KB, then 1600 at 64 KB, so index
	 * 2. For 90 MB: 2880, then 1440, so it steps back to index 1.
	 */
	private int autoSelectPieceSize() {
		if (selFilesSize == 0) return 0;
		int i= 1;
		double tmp;
		do {
			tmp= selFilesSize/pieces_dimensions.get(i);
			if (tmp <= MIN_PIECES) {
				// Index 1 is never lowered, so a small input such as 40 MB (1280 pieces at 32 KB)
				// stays at 32 KB rather than going to automatic.
				if (i > 1) i--;
				break;
			}
		} while (tmp >= MAX_PIECES && ++i < PIECES_DIM);
		// Clamps that overshoot back to the last index, 8 (4 MB).
		return Math.min(i, PIECES_DIM - 1);
	}
	
	
	private void showAddTrackerDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this); 
	    alert.setTitle(getString(R.string.tracker)); //Set Alert dialog title here
	    alert.setMessage(getString(R.string.add_tracker)); //Message here
	    final EditText input = new EditText(this); 
	    input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    alert.setView(input);
	    alert.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) {
			  // Adds the typed text as is, with no check; an empty entry is added too.
			  rTorrentTrackers.add(input.getText().toString());
			  aTorrentTrackers.notifyDataSetChanged();
	        }	
	    });

	    alert.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.cancel();
	           } 
	    });

	alert.show();
	}
	
	private void showAddURLDialog() {
		AlertDialog.Builder alert = new AlertDialog.Builder(this); 
	    alert.setTitle(getString(R.string.web_url)); //Set Alert dialog title here
	    alert.setMessage(getString(R.string.add_web_seed_url)); //Message here
	    final EditText input = new EditText(this); 
	    input.setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
	    alert.setView(input);
	    alert.setPositiveButton(getString(R.string.add), new DialogInterface.OnClickListener() { 
	        public void onClick(DialogInterface dialog, int whichButton) {
			  // Same as the tracker dialog: the raw text becomes a web seed URL, even when empty.
			  rTorrentWEBURLS.add(input.getText().toString());
			  aTorrentWEBURLS.notifyDataSetChanged();
	        }	
	    });

	    alert.setNegativeButton(getString(R.string.cancel),new DialogInterface.OnClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	            dialog.cancel();
	           } 
	    });

	alert.show();
	}

}
