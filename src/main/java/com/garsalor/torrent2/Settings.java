/*
 * Shows the app's preference screen and tells the caller whether any tracked setting changed while
 * it was open. onCreate snapshots each tracked preference into the i-prefixed fields before the
 * user edits anything. It then hosts PrefsFragment, which binds switches and folder pickers to the
 * same default SharedPreferences and writes folder choices straight into TORRENTS_SAVE_PATH. On
 * Back, onKeyDown rereads the same keys into the f-prefixed fields and compares each pair; any
 * difference returns RESULT_OK with a settingsModified extra. The snapshot and the reread use
 * identical keys and defaults, so a key that was never stored reads the same both times and is not
 * counted as a change.
 */
package com.garsalor.torrent2;

import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.SwitchPreference;
import android.util.Log;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.view.ContextThemeWrapper;

import com.garsalor.directorychooserdialog.DirectoryChooserDialog;

import java.io.File;

public class Settings extends AppCompatActivity {

	/**
	 * Set to true by onKeyDown as soon as any compared pair differs, and never set back to false
	 * in this class.
	 */
	boolean settingsModified = false;

    /**
     * Inflates R.xml.preferences, keeps references to the rows it manages, and wires listeners
     * that enable or disable dependent rows and store folder paths. It casts getActivity() to
     * Settings to read appContext, so it must be attached to a Settings whose onCreate has already
     * set that field.
     */
    public static class PrefsFragment extends PreferenceFragment {
        SharedPreferences sp;

        SwitchPreference cEnableNetworkNotifications;
        SwitchPreference cVibrate;
		SwitchPreference cPlaySounds;
		SwitchPreference cEnableLights;
		
		/**
		 * Same key as cNotifications, held as a SwitchPreference so its checked state can be read
		 * at startup.
		 */
		SwitchPreference cNotifications2;
		
		Preference cCurrentVersion;
        Preference cNotifications;

        Preference cCurrentFolder;
        Preference cFolderButton;
        SwitchPreference externalOutputCheckBox;

        /**
         * Path returned by the directory chooser; it is passed to chooseDirectory as the starting
         * folder and emptied again after each save.
         */
        String selectedPath = "";

        /**
         * Lists each app-specific external files directory, one per available volume, for the user
         * to pick as the save path. The pick also stores the path that was active before it in
         * PREV_OUTPUT_FOLDER, which is what turning external output off restores.
         */
        private void showExternalSDDialog() {
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(getActivity(), R.style.NewDialog));
            builder.setTitle(getString(R.string.select_extsd_title));

            final ArrayAdapter<String> arrayAdapter = new ArrayAdapter<String>(getActivity(), android.R.layout.select_dialog_singlechoice);

            // getExternalFilesDirs needs API 19; on older devices the list stays empty and only
            // Cancel is offered.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                for (File f : getActivity().getExternalFilesDirs(null)) {
                    // An unmounted or unavailable volume has a null entry and is left out.
                    if (f == null) continue;
                    Log.i("STELLINA", "Found storage: " + f.toString());
                    String path = f.toString();
                    // Trims the trailing "files" but keeps the slash, e.g.
                    // "/storage/sdcard1/Android/data/app/files" becomes
                    // "/storage/sdcard1/Android/data/app/".
                    if (path.endsWith("files"))
                        path = path.substring(0, path.lastIndexOf("files"));
                    arrayAdapter.add(path);
                }
            }

            // Cancel, Back or a touch outside turns the switch back off and re-enables manual
            // folder choice, so the screen never stays in external mode with no folder picked.
            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    externalOutputCheckBox.setChecked(false);
                    cFolderButton.setEnabled(true);
                }
            });
            builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    externalOutputCheckBox.setChecked(false);
                    cFolderButton.setEnabled(true);
                    dialog.dismiss();
                }

            });

            builder.setAdapter(arrayAdapter, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Read before the new path is written, so PREV_OUTPUT_FOLDER gets the path
                    // that was active before this choice; it may be null if no path was stored.
                    String prev_folder = sp.getString("TORRENTS_SAVE_PATH", null);
                    String strName = arrayAdapter.getItem(which);
                    cCurrentFolder.setSummary(strName);

                    Toast.makeText(getActivity(), ((Settings) getActivity()).appContext.getString(R.string.chosen_directory) + ": " + strName + "/", Toast.LENGTH_LONG).show();
                    File folder = new File(strName);
                    folder.mkdir();
                    Utils.execCMD("mkdir " + strName);

                    SharedPreferences.Editor editor = sp.edit();
                    editor.putString("TORRENTS_SAVE_PATH", strName);
                    editor.putString("PREV_OUTPUT_FOLDER", prev_folder);
                    // Stores both values at once; onKeyDown later rereads TORRENTS_SAVE_PATH and
                    // compares it with the snapshot.
                    editor.commit();
                    selectedPath = "";
                }
            });
            builder.show();

        }


        @Override
		public void onCreate(Bundle savedInstanceState) {
			super.onCreate(savedInstanceState);
			
			// Same default SharedPreferences that the activity snapshots, so every edit made here
			// is what onKeyDown detects.
			sp = PreferenceManager.getDefaultSharedPreferences(((Settings)getActivity()).appContext);

            // Must run before the findPreference calls below, which look up rows inflated from
            // this resource.
            addPreferencesFromResource(R.xml.preferences);
			
			
			cEnableNetworkNotifications = (SwitchPreference) findPreference("ENABLE_NETWORK_NOTIFICATIONS");
			cVibrate = (SwitchPreference) findPreference("VIBRATE");
			cPlaySounds = (SwitchPreference) findPreference("PLAY_SOUNDS");
			cEnableLights = (SwitchPreference) findPreference("SHOW_LIGHTS");
			cFolderButton = findPreference("TORRENTS_SAVE_PATH");
            cNotifications = findPreference("ENABLE_NOTIFICATIONS");
			
			cNotifications2 = (SwitchPreference) findPreference("ENABLE_NOTIFICATIONS");
		
			cCurrentVersion = findPreference("CURRENT_VERSION");
			// Summary reads "v." + short version + " ~ " + release string.
			cCurrentVersion.setSummary("v." + getString(R.string.app_version_short) + " ~ " + getString(R.string.app_rel_string));
            cCurrentFolder = findPreference("CURRENT_FOLDER");
			// With no stored path, the summary is set to null.
			cCurrentFolder.setSummary(sp.getString("TORRENTS_SAVE_PATH", null));

            externalOutputCheckBox = (SwitchPreference) findPreference("OUTPUT_EXTERNAL_FOLDER");
            // Manual folder choice. The chosen path has "//" collapsed and a trailing "/" added
            // before it is stored, e.g. "/sdcard//Download" is saved as "/sdcard/Download/".
            // Unlike the external picker, it leaves PREV_OUTPUT_FOLDER unchanged.
            cFolderButton.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
                    DirectoryChooserDialog directoryChooserDialog = new DirectoryChooserDialog(getActivity(), new DirectoryChooserDialog.ChosenDirectoryListener() {
						@Override
						public void onChosenDir(String chosenDir) {
                            selectedPath = chosenDir;
                            selectedPath = selectedPath.replaceAll("//", "/");
							Log.d("STELLINA", "Chosen dir: " + selectedPath);
							Toast.makeText(getActivity(), getActivity().getString(R.string.chosen_directory) + ": " + selectedPath + "/", Toast.LENGTH_LONG).show();
						
                            cCurrentFolder.setSummary(selectedPath + "/");
							
							SharedPreferences.Editor editor = sp.edit();
							editor.putString("TORRENTS_SAVE_PATH", selectedPath + "/");
							editor.commit();
                            selectedPath = "";
						}
					});

					directoryChooserDialog.setNewFolderEnabled(true);
					directoryChooserDialog.chooseDirectory(selectedPath);
					return true;
				}
			});

            // Defaults to true here, so when the key has no stored value the manual folder button
            // starts disabled.
            boolean external =sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", true);

            if (external)
                cFolderButton.setEnabled(false);
            else
                cFolderButton.setEnabled(true);


            // Switching external output on disables manual choice and opens the volume dialog.
            // Switching it off restores PREV_OUTPUT_FOLDER, or "<external storage>/torrents" if
            // none is remembered. Returning true lets the switch store its new value.
            Preference.OnPreferenceChangeListener externalOutputListener = new Preference.OnPreferenceChangeListener( ) {
                @Override
                public boolean onPreferenceChange(Preference preference, Object newValue) {
                    // A SwitchPreference delivers a Boolean, so its string form is "true" or
                    // "false".
                    if (newValue.toString().equals("true")) {
                        cFolderButton.setEnabled(false);
                        showExternalSDDialog();
                    }
                    else {
                        String ps = sp.getString("PREV_OUTPUT_FOLDER", Environment.getExternalStorageDirectory() + "/torrents");
                        SharedPreferences.Editor editor = sp.edit();
                        editor.putString("TORRENTS_SAVE_PATH", ps);
                        editor.commit();

                        cFolderButton.setEnabled(true);
                        cCurrentFolder.setSummary(sp.getString("TORRENTS_SAVE_PATH", Environment.getExternalStorageDirectory() + "/torrents"));
                    }
                    return true;
                }

            };
            externalOutputCheckBox.setOnPreferenceChangeListener(externalOutputListener);

			// At startup, if notifications are off, the dependent switches are greyed out and
			// unchecked; setChecked(false) also stores false under their keys.
			if (!cNotifications2.isChecked()) {
				cEnableNetworkNotifications.setEnabled(false);
				cEnableNetworkNotifications.setChecked(false);
				cVibrate.setEnabled(false);
				cVibrate.setChecked(false);
				cPlaySounds.setEnabled(false);
				cPlaySounds.setChecked(false);
				cEnableLights.setEnabled(false);
				cEnableLights.setChecked(false);
			}
			
			// Turning notifications back on only re-enables the dependent switches; they stay
			// unchecked until the user turns them on.
			Preference.OnPreferenceChangeListener notificationListener = new Preference.OnPreferenceChangeListener( ) {
				@Override
				public boolean onPreferenceChange(Preference preference, Object newValue) {
					if (newValue.toString().equals("true")) {
						cEnableNetworkNotifications.setEnabled(true);
						cVibrate.setEnabled(true);
						cPlaySounds.setEnabled(true);
						cEnableLights.setEnabled(true);
					}
					else {
                        cEnableNetworkNotifications.setEnabled(false);
                        cEnableNetworkNotifications.setChecked(false);
                        cVibrate.setEnabled(false);
                        cVibrate.setChecked(false);
                        cPlaySounds.setEnabled(false);
                        cPlaySounds.setChecked(false);
                        cEnableLights.setEnabled(false);
                        cEnableLights.setChecked(false);
					}
					return true;
				}

			};
			cNotifications.setOnPreferenceChangeListener(notificationListener);
		}
	}

	
	/**
	 * Values read when Back is pressed, compared against the i-prefixed snapshot below.
	 */
	String fMaxActiveTorrents;
	String fMaxGlobalConnections;
	String fMaxTorrentConnections;
	boolean fRemoveTorrentFiles = false;
	
	String fDownloadBandwidth;
	String fUploadBandwidth;
	
	String fTorrentSaveDirectory;
	
	boolean fNotifications = false;
	boolean fNetworkNotifications = false;
	boolean fPlaySounds = false;
	boolean fVibrate = false;
	boolean fShowLights = false;
	boolean fShowNativeAds = false;
	
	boolean fDHT = false;
	boolean fUPNP = false;
	boolean fNATPMP = false;
	boolean fLSD = false;
	
	String fEncryption;
	boolean fKeepOn = false;
	boolean fWIFIonly = false;
	String fListeningPort1;
	String fListeningPort2;
	
	boolean fExternalOutput = false;
	
	
	
	/**
	 * Snapshot taken in onCreate, before the fragment lets the user change anything.
	 */
	String iMaxActiveTorrents;
	String iMaxGlobalConnections;
	String iMaxTorrentConnections;
	boolean iRemoveTorrentFiles = false;
	
	String iDownloadBandwidth;
	String iUploadBandwidth;
	
	String iTorrentSaveDirectory;
	
	boolean iNotifications = false;
	boolean iNetworkNotifications = false;
	boolean iPlaySounds = false;
	boolean iVibrate = false;
	boolean iShowLights = false;
	boolean iShowNativeAds = false;
	
	boolean iDHT = false;
	boolean iUPNP = false;
	boolean iNATPMP = false;
	boolean iLSD = false;
	
	boolean iExternalOutput = false;

	String iEncryption;
	boolean iKeepOn = false;
	boolean iWIFIonly = false;
	String iListeningPort1;
	String iListeningPort2;




	/**
	 * Set to this activity in onCreate before the fragment is added; PrefsFragment reads it for
	 * preferences and strings.
	 */
	Context appContext;

	SharedPreferences sp;
	
	/**
	 * Ignores resid and applies SettingsTheme without calling super.
	 */
	@Override
	protected void onApplyThemeResource (Resources.Theme theme, int resid, boolean first){
		theme.applyStyle(R.style.SettingsTheme, true);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
	    // Back key: reread every tracked key with the same defaults used in onCreate, then
	    // compare.
	    if (keyCode == KeyEvent.KEYCODE_BACK) {
	    	//Read current settings
	    	fMaxActiveTorrents = sp.getString("MAX_ACTIVE_TORRENTS", "1");
			fMaxGlobalConnections = sp.getString("MAX_GLOBAL_COLLECTION_NUMB", "3");
			fMaxTorrentConnections = sp.getString("MAX_TORRENT_CONNECTIONS_NUMB", "4");
			fRemoveTorrentFiles = sp.getBoolean("REMOVE_TORRENT_FILES", false);
			
			fDownloadBandwidth = sp.getString("MAX_DOWNLOAD_BAD", "6");
			fUploadBandwidth = sp.getString("MAX_UPLOAD_BAD", "6");
			fEncryption = sp.getString("ENCRYPTION_OPTS", "0");
			fKeepOn = sp.getBoolean("KEEP_ON", false);
			fWIFIonly = sp.getBoolean("WIFI_ONLY", false);
			
			fTorrentSaveDirectory = sp.getString("TORRENTS_SAVE_PATH", null);
			fExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false);
			fListeningPort1 = sp.getString("PORT_N1", "6881");
			fListeningPort2 = sp.getString("PORT_N2", "6889");
			
			fDHT = sp.getBoolean("USE_DHT", true);
			fUPNP = sp.getBoolean("USE_UPNP", true);
			fNATPMP = sp.getBoolean("USE_NATPMP", true);
			fLSD = sp.getBoolean("USE_LSD", true);
			
			fNotifications = sp.getBoolean("ENABLE_NOTIFICATIONS", true);
			fNetworkNotifications = sp.getBoolean("ENABLE_NETWORK_NOTIFICATIONS", true);
			fPlaySounds = sp.getBoolean("PLAY_SOUNDS", true);
			fVibrate = sp.getBoolean("VIBRATE", true);
			fShowLights = sp.getBoolean("SHOW_LIGHTS", true);
			
			
			//Compare
			if (iTorrentSaveDirectory == null ? fTorrentSaveDirectory != null : !iTorrentSaveDirectory.equals(fTorrentSaveDirectory)) {
				settingsModified = true;
			}
			if (fExternalOutput != iExternalOutput) {
				settingsModified = true;
			}
			if (iRemoveTorrentFiles != fRemoveTorrentFiles) {
				settingsModified = true;
			}
			
			// The string snapshots are read with non-null defaults, so equals can be called on
			// them directly.
			if (!iMaxActiveTorrents.equals(fMaxActiveTorrents)) {
				settingsModified = true;
			}
			if (!iMaxGlobalConnections.equals(fMaxGlobalConnections)) {
				settingsModified = true;
			}
			if (!iMaxTorrentConnections.equals(fMaxTorrentConnections)) {
				settingsModified = true;
			}
			
			if (!iDownloadBandwidth.equals(fDownloadBandwidth)) {
				settingsModified = true;
			}
			if (!iUploadBandwidth.equals(fUploadBandwidth)) {
				settingsModified = true;
			}
			if (!iEncryption.equals(fEncryption)) {
				settingsModified = true;
			}
			
			if (iDHT != fDHT) {
				settingsModified = true;
			}
			if (iUPNP != fUPNP) {
				settingsModified = true;
			}
			if (iNATPMP != fNATPMP) {
				settingsModified = true;
			}
			if (iLSD != fLSD) {
				settingsModified = true;
			}
			
			if (iNotifications != fNotifications) {
				settingsModified = true;
			}
			if (iNetworkNotifications != fNetworkNotifications) {
				settingsModified = true;
			}
			if (iVibrate != fVibrate) {
				settingsModified = true;
			}
			if (iPlaySounds != fPlaySounds) {
				settingsModified = true;
			}
			if (iShowLights != fShowLights) {
				settingsModified = true;
			}
			
			if (iKeepOn != fKeepOn) {
				settingsModified = true;
			}
			if (iWIFIonly != fWIFIonly) {
				settingsModified = true;
			}
			
			if (!iListeningPort1.equals(fListeningPort1)) {
				settingsModified = true;
			}
			if (!iListeningPort2.equals(fListeningPort2)) {
				settingsModified = true;
			}
			
			
			// With no change the activity is not finished here; super.onKeyDown handles Back, and
			// the result stays the default RESULT_CANCELED.
			if (settingsModified) {
		        Intent resultIntent = new Intent();
		        resultIntent.putExtra("settingsModified", settingsModified);
		        setResult(RESULT_OK, resultIntent);
				finish();
			}
			
			
	    }

	    // Also reached after finish() when a change was found.
	    return super.onKeyDown(keyCode, event);
	}

	
	@Override
	protected void onDestroy() {
		super.onDestroy();
	}
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Set before the fragment transaction, because the fragment reads it in its own onCreate.
		appContext = this;
		setTheme(R.style.SettingsTheme);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		
		super.onCreate(savedInstanceState);
		
		FragmentTransaction ft = getFragmentManager().beginTransaction();
		ft.replace(android.R.id.content, new PrefsFragment());
		ft.commit();
		
		// Snapshot of the tracked keys. For example, if MAX_ACTIVE_TORRENTS was never stored, both
		// this read and the one in onKeyDown give "1", so it counts as unchanged.
		iMaxActiveTorrents = sp.getString("MAX_ACTIVE_TORRENTS", "1");
		iMaxGlobalConnections = sp.getString("MAX_GLOBAL_COLLECTION_NUMB", "3");
		iMaxTorrentConnections = sp.getString("MAX_TORRENT_CONNECTIONS_NUMB", "4");
		iRemoveTorrentFiles = sp.getBoolean("REMOVE_TORRENT_FILES", false);
		iDownloadBandwidth = sp.getString("MAX_DOWNLOAD_BAD", "6");
		iUploadBandwidth = sp.getString("MAX_UPLOAD_BAD", "6");
		iEncryption = sp.getString("ENCRYPTION_OPTS", "0");
		iKeepOn = sp.getBoolean("KEEP_ON", false);
		iWIFIonly = sp.getBoolean("WIFI_ONLY", false);	
		iTorrentSaveDirectory = sp.getString("TORRENTS_SAVE_PATH", null);
		iExternalOutput = sp.getBoolean("OUTPUT_EXTERNAL_FOLDER", false);
		iListeningPort1 = sp.getString("PORT_N1", "6881");
		iListeningPort2 = sp.getString("PORT_N2", "6889");
		iDHT = sp.getBoolean("USE_DHT", true);
		iUPNP = sp.getBoolean("USE_UPNP", true);
		iNATPMP = sp.getBoolean("USE_NATPMP", true);
		iLSD = sp.getBoolean("USE_LSD", true);
		iNotifications = sp.getBoolean("ENABLE_NOTIFICATIONS", true);
		iNetworkNotifications = sp.getBoolean("ENABLE_NETWORK_NOTIFICATIONS", true);
		iPlaySounds = sp.getBoolean("PLAY_SOUNDS", true);
		iVibrate = sp.getBoolean("VIBRATE", true);
		iShowLights = sp.getBoolean("SHOW_LIGHTS", true);
	}
	
	
	/**
	 * The Up button leaves with RESULT_CANCELED without comparing; edits already committed by the
	 * fragment stay stored.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		
		switch (item.getItemId()) {
		
		    case android.R.id.home:
		    	setResult(RESULT_CANCELED);
				finish();
		        return true;
		    default:
		        return super.onOptionsItemSelected(item);
		}
	}
}
