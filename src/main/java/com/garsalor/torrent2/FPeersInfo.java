/*
 * Shows the peers of one torrent, picked by a hash taken from the hosting activity's intent, as a
 * table that refreshes on a timer, and lets the user act on a single peer. While the fragment is
 * started and its page is the visible one, a Timer runs MainTimerTask, which hops to the UI thread
 * and gets a fresh snapshot array from getTorrentPeerInfo. It then either builds the table from
 * scratch or matches rows to peers by their "ip:port" text, updating, adding and dropping rows.
 * Tapping a row parses the address back out of that text and opens showOptionsDialog, whose
 * entries lead to AddPeer, banPeer, a clipboard copy and the per-peer rate setters. Every torrent
 * call goes through findTorrent, and country codes come from a native method whose results are
 * cached per IP in IPCountries.
 */
package com.garsalor.torrent2;

import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.squareup.picasso.Picasso;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import org.libtorrent4j.PeerInfo;
import org.libtorrent4j.Sha1Hash;
import org.libtorrent4j.TorrentHandle;
import org.libtorrent4j.swig.address;
import org.libtorrent4j.swig.error_code;
import org.libtorrent4j.swig.ip_filter;
import org.libtorrent4j.swig.peer_info;
import org.libtorrent4j.swig.peer_info_vector;
import org.libtorrent4j.swig.tcp_endpoint;

public class FPeersInfo extends Fragment {
    /**
     * Hex SHA-1 of the torrent, read from the intent extras in onCreateView; findTorrent parses it
     * again on every call, and an empty value makes findTorrent return null.
     */
    String torrentHash;
    Peer_snapshot peerSnapshot;
    TableLayout tablePeers;
    List<Peer_snapshot> peerList;
    /**
     * Kept as a field so the dialog's own Cancel listener can reach it; the listener reads the
     * field at click time, after show() has assigned it.
     */
    AlertDialog showMaxDWN;
    AlertDialog showMaxUP;

    /**
     * Cache from peer IP text to the country code from getIPCountry, filled as rows are built or
     * refreshed; in this class entries are only added, never removed, so it lives as long as the
     * fragment.
     */
    private HashMap<String, String> IPCountries = new HashMap<String, String>();
    /**
     * Replaced by a new Timer each time ticking starts, because a cancelled Timer accepts no new
     * tasks; onStop, onDestroy and setUserVisibleHint cancel it.
     */
    Timer globalClock;
    private static final int DELAY_TIME = 5000; // refresh the peer table every 5s

    private static final String COUNTRY_BASE_URL = "https://flags.example/country/";

    static {
        // Runs once when the class loads, before any instance can call the native getIPCountry; if
        // the library cannot be loaded, class initialisation fails and the fragment cannot be
        // created.
        System.loadLibrary("ipcountry");
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_peersinfo, container, false);
        // Precondition: the hosting activity must put "torrentHash" into its intent extras,
        // because every refresh and peer action looks the torrent up by this value.
        torrentHash = getActivity().getIntent().getExtras().getString("torrentHash");
        return v;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The table is found through the activity rather than the fragment's own view, so the id
        // has to be unique in the activity's whole layout.
        tablePeers = (TableLayout) getActivity().findViewById(R.id.tabPeers);
        peerList = new ArrayList<>();
    }

    /**
     * The page that is shown gets its timer here: when the screen comes back after onStop, and
     * when its visible hint came before it was shown.
     */
    @Override
    public void onStart() {
        super.onStart();
        // The user visible hint is true unless a pager has set it false, so a fragment outside a
        // pager always ticks; with an initial delay of 0 the first refresh runs at once, then
        // every DELAY_TIME ms.
        if (getUserVisibleHint()) {
            globalClock = new Timer();
            globalClock.scheduleAtFixedRate(new MainTimerTask(), 0, DELAY_TIME);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // globalClock is only created once the page is shown, so it can still be null here. The
        // catch absorbs that, and cancelling an already cancelled Timer is harmless.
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
            // Cancels once more on destruction; purge drops the cancelled tasks from the Timer's
            // queue.
            globalClock.cancel();
            globalClock.purge();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void setUserVisibleHint(boolean visible) {
        super.setUserVisibleHint(visible);
        // isVisible() is true only when the fragment is added, not hidden and its view is shown,
        // so this branch swaps the timer for a page already on screen; a hint that arrives before
        // the view exists takes the else branch, and onStart later reads the hint.
        if (isVisible()) {
            if (!visible) {
                try {
                    globalClock.cancel();
                    globalClock.purge();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                // A fresh Timer is needed here, since the previous one may have been cancelled and
                // cannot be rescheduled.
                globalClock = new Timer();
                MainTimerTask mainTask = new MainTimerTask();
                globalClock.scheduleAtFixedRate(mainTask, 0, DELAY_TIME);
            }
        } else {
            // fragment not visible; cancel the timer, it is started again when the fragment is shown
            if (globalClock != null)
                globalClock.cancel();
        }
    }


    /**
     * byte1 to byte4 are the four IPv4 octets, used only by the ban; ip and port feed the
     * clipboard copy and the two rate setters. The options dialog closes after any item is picked,
     * once that item's own dialog has been shown.
     */
    private void showOptionsDialog(final int byte1, final int byte2, final int byte3, final int byte4, final String ip, final int port) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();


        // The order of these entries is the order of the switch cases in onItemClick: 0 add, 1
        // ban, 2 copy, 3 download rate, 4 upload rate; changing one means changing the other.
        String entries[] = new String[]{
                getString(R.string.peer_add_new),
                getString(R.string.peer_ban_permanently),
                getString(R.string.peer_copy_ip),
                getString(R.string.peer_dl_rate),
                getString(R.string.peer_up_rate)
        };

        View promptsView = inflater.inflate(R.layout.customdialog, null);
        ListView listV = (ListView) promptsView.findViewById(R.id.listView1);
        TextView tv = (TextView) promptsView.findViewById(R.id.tDialogTitle);
        tv.setText(getString(R.string.peer_options));
        ListAdapter adapter = new CustomDialogAdapter(getActivity(), R.id.tlabel, entries);
        listV.setAdapter(adapter);
        builder.setView(promptsView);
        // show() returns the dialog, which the item listener needs so it can dismiss the options
        // list after handling a choice.
        final AlertDialog peerOptsDialog = builder.show();
        listV.setOnItemClickListener(new ListView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int pos, long id) {
                switch (pos) {
                    // Adding asks for a new address by hand; the tapped peer's ip and port are not
                    // used in this branch.
                    case 0:
                        //add a peer
                        AlertDialog alertDialog;
                        LayoutInflater inflater = getActivity().getLayoutInflater();
                        final View addpeerView = inflater.inflate(R.layout.cdialog_addpeer, null);
                        final EditText tIP = (EditText) addpeerView.findViewById(R.id.tIP);
                        final EditText tPort = (EditText) addpeerView.findViewById(R.id.tPort);
                        tIP.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        tPort.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        AlertDialog.Builder adb = new AlertDialog.Builder(getActivity());
                        adb.setTitle(getString(R.string.add_peer));
                        Button bAdd = (Button) addpeerView.findViewById(R.id.bAdd);
                        adb.setView(addpeerView);
                        alertDialog = adb.show();
                        bAdd.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                // An empty field closes the dialog with a toast, while the later
                                // checks only toast and return, leaving the dialog open for
                                // another try.
                                if (tIP.getText().toString().equals("") || tPort.getText().toString().equals(""))  // address is not valid
                                {
                                    alertDialog.dismiss();
                                    Toast.makeText(getActivity(), getString(R.string.error_empty_ip_port), Toast.LENGTH_LONG).show();
                                } else {
                                    String ip = tIP.getText().toString();
                                    if (!Utils.isNumeric(tPort.getText().toString())) {
                                        Toast.makeText(getActivity(), getString(R.string.error_port_not_numeric), Toast.LENGTH_LONG).show();
                                        return;
                                    } else {
                                        int port = Integer.parseInt(tPort.getText().toString());
                                        // Only ports from 1025 to 65535 pass: 1024 is rejected and
                                        // 6881 is accepted.
                                        if (port < 0 || port <= 1024 || port > 65535) {
                                            Toast.makeText(getActivity(), getString(R.string.error_port_not_numeric), Toast.LENGTH_LONG).show();
                                            return;
                                        }
                                    }
                                    if (!Utils.validIP(ip)) {
                                        Toast.makeText(getActivity(), getString(R.string.error_invalid_ip), Toast.LENGTH_LONG).show();
                                        return;
                                    }
                                    // After the checks above, the catch shows what AddPeer throws
                                    // and leaves the dialog open.
                                    try {
                                        // The port is parsed again because the earlier value was
                                        // scoped to the else block above.
                                        int port = Integer.parseInt(tPort.getText().toString());
                                        // AddPeer returns 0 in every case and does nothing when
                                        // the torrent is no longer found, so the dialog closes
                                        // either way.
                                        AddPeer(ip, port);
                                        alertDialog.dismiss();

                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                        Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                }
                            }
                        });
                        // Recolours the title and its divider by looking up the framework ids
                        // "alertTitle" and "titleDivider" by name; if either view cannot be found
                        // the call throws, the catch absorbs it and the dialog keeps its default
                        // look.
                        try {
                            Resources resources = alertDialog.getContext().getResources();
                            int colorId = ContextCompat.getColor(getContext(), R.color.colorPrimary);
                            int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
                            TextView alertTitle = (TextView) alertDialog.getWindow().getDecorView().findViewById(alertTitleId);
                            alertTitle.setTextColor(colorId); // change title text color
                            int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
                            View titleDivider = alertDialog.getWindow().getDecorView().findViewById(titleDividerId);
                            // Only the divider call sits behind the API level check; the title
                            // colour is applied on every version.
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                titleDivider.setBackgroundColor(colorId);
                            }
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    case 1:
                        // The ban is recorded through DatabaseHandler first and then applied to
                        // the session's IP filter by banPeer; the record is written even when
                        // banPeer finds no torrent.
                        DatabaseHandler dbHandler = new DatabaseHandler(getActivity());
                        dbHandler.addBannedPeer(byte1, byte2, byte3, byte4);
                        dbHandler.close();
                        banPeer(byte1, byte2, byte3, byte4);
                        break;
                    case 2:
                        // Copies the dotted address without the port, under the clip label
                        // "peer-ip".
                        Utils.copyToClipboard(ip, "peer-ip", getContext());
                        Toast.makeText(getActivity(), getString(R.string.ip_address_clipboard), Toast.LENGTH_LONG).show();
                        break;
                    // The rate must pass Utils.isNumeric and parse to a non-negative int; text too
                    // large for an int, such as "99999999999", makes parseInt throw, and the catch
                    // shows that message as a toast.
                    case 3:
                        AlertDialog.Builder rateDlg = new AlertDialog.Builder(getActivity());
                        rateDlg.setTitle(getString(R.string.peer_dl_rate));
                        final EditText eMaxDWN = new EditText(getActivity());
                        eMaxDWN.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        eMaxDWN.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        rateDlg.setView(eMaxDWN);
                        rateDlg.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Utils.isNumeric(eMaxDWN.getText().toString())) {
                                    int rate = -1;
                                    try {
                                        rate = Integer.parseInt(eMaxDWN.getText().toString());
                                        if (rate < 0) {
                                            Toast.makeText(getActivity(), getString(R.string.positive_only), Toast.LENGTH_LONG).show();
                                        } else {
                                            // The rate goes to the peer that was tapped, matched
                                            // by its ip and port.
                                            setMaxPeerDLRate(ip, port, rate);
                                        }
                                    } catch (Exception ex) {
                                        Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.numeric_only), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        rateDlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showMaxDWN.dismiss();
                            }
                        });
                        // Assigned after the listeners are built; the Cancel listener only reads
                        // the field when clicked, by which time it holds this dialog.
                        showMaxDWN = rateDlg.show();
                        try {
                            Resources resources = showMaxDWN.getContext().getResources();
                            int colorId = ContextCompat.getColor(getContext(), R.color.colorPrimary);
                            int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
                            TextView alertTitle = (TextView) showMaxDWN.getWindow().getDecorView().findViewById(alertTitleId);
                            alertTitle.setTextColor(colorId); // change title text color
                            int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
                            View titleDivider = showMaxDWN.getWindow().getDecorView().findViewById(titleDividerId);
                            titleDivider.setBackgroundColor(colorId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;
                    // Mirrors case 3 for the upload direction, with showMaxUP as the dialog its
                    // Cancel button dismisses.
                    case 4:
                        AlertDialog.Builder rateUPDlg = new AlertDialog.Builder(getActivity());
                        rateUPDlg.setTitle(getString(R.string.peer_up_rate));
                        final EditText eMaxUp = new EditText(getActivity());
                        eMaxUp.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.CENTER_VERTICAL);
                        eMaxUp.setTextColor(ContextCompat.getColor(getContext(), R.color.colorPrimary));
                        rateUPDlg.setView(eMaxUp);
                        rateUPDlg.setPositiveButton(getString(R.string.apply), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (Utils.isNumeric(eMaxUp.getText().toString())) {
                                    int rate = -1;
                                    try {
                                        rate = Integer.parseInt(eMaxUp.getText().toString());
                                        if (rate < 0) {
                                            Toast.makeText(getActivity(), getString(R.string.positive_only), Toast.LENGTH_LONG).show();
                                        } else {
                                            setMaxPeerUPRate(ip, port, rate);
                                        }
                                    } catch (Exception ex) {
                                        Toast.makeText(getActivity(), ex.getLocalizedMessage(), Toast.LENGTH_LONG).show();
                                    }
                                } else {
                                    Toast.makeText(getActivity(), getString(R.string.numeric_only), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                        rateUPDlg.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showMaxUP.dismiss();
                            }
                        });
                        showMaxUP = rateUPDlg.show();
                        try {
                            Resources resources = showMaxUP.getContext().getResources();
                            int colorId = ContextCompat.getColor(getContext(), R.color.colorPrimary);
                            int alertTitleId = resources.getIdentifier("alertTitle", "id", "android");
                            TextView alertTitle = (TextView) showMaxUP.getWindow().getDecorView().findViewById(alertTitleId);
                            alertTitle.setTextColor(colorId); // change title text color
                            int titleDividerId = resources.getIdentifier("titleDivider", "id", "android");
                            View titleDivider = showMaxUP.getWindow().getDecorView().findViewById(titleDividerId);
                            titleDivider.setBackgroundColor(colorId);
                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                        break;

                }
                // Runs after every case; any sub-dialog opened above is a separate window, so it
                // stays on screen.
                peerOptsDialog.dismiss();

            }
        });

    }

    /*List representation of the peers*/
    private class MainTimerTask extends TimerTask {
        /**
         * Runs on the Timer's background thread and only posts the work, because views may be
         * touched only on the UI thread.
         */
        public void run() {
            try {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // A tick posted before the fragment left is skipped.
                        if (!isAdded())
                            return;
                        peerList = new ArrayList<>();

                        // Null means the torrent was not found; the table is then left exactly as
                        // it was.
                        Peer_snapshot[] peer_snapshot = getTorrentPeerInfo();
                        if (peer_snapshot == null)
                            return;
                        // No peer left: every row goes.
                        if (peer_snapshot.length == 0)
                            tablePeers.removeAllViews();

                        // An empty table is rebuilt in full: on the first tick, after every peer
                        // has left, or once all rows have been removed.
                        if (tablePeers.getChildCount() == 0) {//first time
                            for (int i = 0; i < peer_snapshot.length; i++) {

                                final TableRow tr = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.row_peers_table, null);
                                ImageView iCountry = (ImageView) tr.findViewById(R.id.iCountry);
                                TextView tCountry = (TextView) tr.findViewById(R.id.tCountry);
                                String country = getIPCountry(peer_snapshot[i].getIPAddress());
                                // The flag file name comes from the lowercased country code, so
                                // "US" loads country_us.png; fit() scales the image to the
                                // ImageView's size.
                                Picasso.get().load(COUNTRY_BASE_URL + "country_" + country.toLowerCase() + ".png").fit().into(iCountry);//country BY default
                                tCountry.setText(country);
                                IPCountries.put(peer_snapshot[i].getIPAddress(), country);
                                TextView tIPPort = (TextView) tr.findViewById(R.id.tIPport);
                                tIPPort.setText(peer_snapshot[i].getIPAddress() + ":" + Integer.toString(peer_snapshot[i].getPort()));
                                TextView tClient = (TextView) tr.findViewById(R.id.tClient);
                                String client = peer_snapshot[i].getClient();
                                // Client names longer than 15 characters are cut to their first
                                // 14, so a 20-character name shows 14.
                                if (client.length() > 15)
                                    client = client.substring(0, 14);
                                tClient.setText(client + " --- " + Utils.getDimensionedUnitInteger(peer_snapshot[i].getDLRate()) + " /s -- " + Utils.getDimensionedUnitInteger(peer_snapshot[i].getUPRate()) + "/s");
                                TextView tProgress = (TextView) tr.findViewById(R.id.tProgress);
                                // The progress value is already a percentage, made in
                                // getTorrentPeerInfo; the bar takes it cast to int, so 37.8 shows
                                // as 37 on the bar and as "37.8%" in the text.
                                tProgress.setText(Float.toString(peer_snapshot[i].getProgress()) + "%");
                                ProgressBar tPB = (ProgressBar) tr.findViewById(R.id.tProgressBar);
                                tPB.setProgress((int) peer_snapshot[i].getProgress());
                                // Tints this row's progress drawable blue.
                                tPB.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
                                TextView tSize = (TextView) tr.findViewById(R.id.tSize);
                                tSize.setText(Utils.getDimensionedUnitLong(peer_snapshot[i].getDownloadedBytes()) + " / " + Utils.getDimensionedUnitLong(peer_snapshot[i].getUploadedBytes()));
                                tr.setOnClickListener(new View.OnClickListener() {
                                    public void onClick(View v) {
                                        // Reads the peer back from the row's text: the second
                                        // child of the row's first RelativeLayout. Reordering
                                        // row_peers_table breaks this lookup. Only a row of
                                        // "a.b.c.d:port" in dotted IPv4 opens the options, as the
                                        // ban needs the four octets.
                                        TextView tText = ((TextView) ((RelativeLayout) tr.getChildAt(0)).getChildAt(1));
                                        String ip = tText.getText().toString().substring(0, tText.getText().toString().lastIndexOf(":"));
                                        int port = Integer.parseInt(tText.getText().toString().substring(tText.getText().toString().lastIndexOf(":") + 1, tText.getText().toString().length()));
                                        if (!Utils.validIP(ip))
                                            return;

                                        int byte1 = Integer.parseInt(ip.substring(0, ip.indexOf(".")));
                                        String rest = ip.substring(ip.indexOf(".") + 1, ip.length());
                                        int byte2 = Integer.parseInt(rest.substring(0, rest.indexOf(".")));
                                        rest = rest.substring(rest.indexOf(".") + 1, rest.length());
                                        int byte3 = Integer.parseInt(rest.substring(0, rest.indexOf(".")));
                                        rest = rest.substring(rest.indexOf("."), rest.length());
                                        int byte4 = Integer.parseInt(rest.substring(1, rest.length()));

                                        showOptionsDialog(byte1, byte2, byte3, byte4, ip, port);
                                    }
                                });
                                // setBackground needs API 16; the list selector drawable gives the
                                // row its pressed feedback.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                    tr.setBackground(ContextCompat.getDrawable(getActivity(), android.R.drawable.list_selector_background));
                                }
                                // Rows are appended in snapshot order.
                                tablePeers.addView(tr);
                            }
                        } else {//update values here
                            // For each peer, scans every row: a row whose "ip:port" equals the
                            // peer is refreshed in place, and any row whose peer is missing from
                            // the snapshot is removed in the same scan. Since rows are only ever
                            // added for peers in the snapshot, the pass for the first peer already
                            // drops every stale row.
                            for (int i = 0; i < peer_snapshot.length; i++) {//for every peerinfo
                                boolean peer_exists = false;

                                for (int r_tablePeer = 0; r_tablePeer < tablePeers.getChildCount(); r_tablePeer++) {//for every row_peers_table
                                    // The update pass finds views by id, whereas the click handler
                                    // reaches the address text by child position.
                                    RelativeLayout tPeer = (RelativeLayout) ((TableRow) tablePeers.getChildAt(r_tablePeer)).findViewById(R.id.relPeers);

                                    TextView tIP = ((TextView) tPeer.findViewById(R.id.tIPport));
                                    String ip = tIP.getText().toString().substring(0, tIP.getText().toString().lastIndexOf(":"));
                                    // The port stays as text and is compared against
                                    // Integer.toString of the snapshot port, so "6881" matches
                                    // 6881.
                                    String port = tIP.getText().toString().substring(tIP.getText().toString().lastIndexOf(":") + 1, tIP.getText().toString().length());
                                    if (ip.equals(peer_snapshot[i].getIPAddress()) && port.equals(Integer.toString(peer_snapshot[i].getPort()))) {//peer exists, just update... then exit
                                        /*So, here, update every field*/
                                        ImageView iCountry = (ImageView) tPeer.findViewById(R.id.iCountry);
                                        TextView tCountry = (TextView) tPeer.findViewById(R.id.tCountry);
                                        TextView tClient = (TextView) tPeer.findViewById(R.id.tClient);
                                        ProgressBar tPB = (ProgressBar) tPeer.findViewById(R.id.tProgressBar);
                                        TextView tProgress = (TextView) tPeer.findViewById(R.id.tProgress);
                                        TextView tSize = (TextView) tPeer.findViewById(R.id.tSize);

                                        // A cached country is reused; otherwise the native lookup
                                        // runs once and its result is stored for later ticks.
                                        if (IPCountries.containsKey(peer_snapshot[i].getIPAddress())) {
                                            String country = IPCountries.get(peer_snapshot[i].getIPAddress());
                                            Picasso.get().load(COUNTRY_BASE_URL + "country_" + country.toLowerCase() + ".png").fit().into(iCountry);
                                            tCountry.setText(country);
                                        } else {
                                            String country = getIPCountry(peer_snapshot[i].getIPAddress());
                                            Picasso.get().load(COUNTRY_BASE_URL + "country_" + country.toLowerCase() + ".png").fit().into(iCountry);
                                            tCountry.setText(country);
                                            IPCountries.put(peer_snapshot[i].getIPAddress(), country);
                                        }
                                        String client = peer_snapshot[i].getClient();
                                        if (client.length() > 15)
                                            client = client.substring(0, 14);
                                        tClient.setText(client + " --- " + Utils.getDimensionedUnitInteger(peer_snapshot[i].getDLRate()) + " /s -- " + Utils.getDimensionedUnitInteger(peer_snapshot[i].getUPRate()) + "/s");
                                        tPB.setProgress((int) peer_snapshot[i].getProgress());
                                        tProgress.setText(Float.toString(peer_snapshot[i].getProgress()) + "%");
                                        tSize.setText(Utils.getDimensionedUnitLong(peer_snapshot[i].getDownloadedBytes()) + " / " + Utils.getDimensionedUnitLong(peer_snapshot[i].getUploadedBytes()));
                                        peer_exists = true;
                                        // A matched peer needs no new row. The scan goes on, so
                                        // the rows after it are checked for gone peers too.
                                    }
                                    // drop rows whose peer is gone
                                    boolean still_connected = false;
                                    // Looks for this row's address among all peers in the
                                    // snapshot, not only the current one.
                                    for (int j = 0; j < peer_snapshot.length; j++) {
                                        if (ip.equals(peer_snapshot[j].getIPAddress()) && port.equals(Integer.toString(peer_snapshot[j].getPort()))) {
                                            still_connected = true;
                                            break;
                                        }
                                    }
                                    if (!still_connected) {
                                        tablePeers.removeViewAt(r_tablePeer);
                                        // Removing a row shifts the later rows down by one, so the
                                        // index steps back: removing row 2 of 5 sets it to 1, the
                                        // loop's ++ brings it back to 2, and that now holds the
                                        // former row 3.
                                        r_tablePeer--;
                                    }
                                }
                                // The new row is appended and is scanned by the passes for the
                                // peers that follow; it matches a snapshot peer, so it is kept.
                                if (!peer_exists) {//new peer, add a row
                                    // Builds the same row as the first-time branch, so a change to
                                    // the row layout or its contents has to be made in both
                                    // places.
                                    final TableRow tr = (TableRow) getActivity().getLayoutInflater().inflate(R.layout.row_peers_table, null);
                                    ImageView iCountry = (ImageView) tr.findViewById(R.id.iCountry);
                                    TextView tCountry = (TextView) tr.findViewById(R.id.tCountry);

                                    if (IPCountries.containsKey(peer_snapshot[i].getIPAddress())) {
                                        String country = IPCountries.get(peer_snapshot[i].getIPAddress());
                                        Picasso.get().load(COUNTRY_BASE_URL + "country_" + country.toLowerCase() + ".png").fit().into(iCountry);//country BY default
                                        tCountry.setText(country);
                                    } else {
                                        String country = getIPCountry(peer_snapshot[i].getIPAddress());
                                        Picasso.get().load(COUNTRY_BASE_URL + "country_" + country.toLowerCase() + ".png").fit().into(iCountry);
                                        tCountry.setText(country);
                                        IPCountries.put(peer_snapshot[i].getIPAddress(), country);
                                    }
                                    TextView tIPPort = (TextView) tr.findViewById(R.id.tIPport);
                                    tIPPort.setText(peer_snapshot[i].getIPAddress() + ":" + Integer.toString(peer_snapshot[i].getPort()));
                                    TextView tClient = (TextView) tr.findViewById(R.id.tClient);
                                    String client = peer_snapshot[i].getClient();
                                    if (client.length() > 15)
                                        client = client.substring(0, 14);
                                    tClient.setText(client + " --- " + Utils.getDimensionedUnitInteger(peer_snapshot[i].getDLRate()) + " /s -- " + Utils.getDimensionedUnitInteger(peer_snapshot[i].getUPRate()) + "/s");
                                    TextView tProgress = (TextView) tr.findViewById(R.id.tProgress);
                                    tProgress.setText(Float.toString(peer_snapshot[i].getProgress()) + "%");
                                    ProgressBar tPB = (ProgressBar) tr.findViewById(R.id.tProgressBar);
                                    tPB.setProgress((int) peer_snapshot[i].getProgress());
                                    tPB.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
                                    TextView tSize = (TextView) tr.findViewById(R.id.tSize);
                                    tSize.setText(Utils.getDimensionedUnitLong(peer_snapshot[i].getDownloadedBytes()) + " / " + Utils.getDimensionedUnitLong(peer_snapshot[i].getUploadedBytes()));
                                    tr.setOnClickListener(new View.OnClickListener() {
                                        public void onClick(View v) {
                                            // Same position-based read of the "ip:port" text and
                                            // the same octet split as the row built on the first
                                            // tick.
                                            TextView tText = ((TextView) ((RelativeLayout) tr.getChildAt(0)).getChildAt(1));
                                            String ip = tText.getText().toString().substring(0, tText.getText().toString().lastIndexOf(":"));
                                            int port = Integer.parseInt(tText.getText().toString().substring(tText.getText().toString().lastIndexOf(":") + 1, tText.getText().toString().length()));
                                            if (!Utils.validIP(ip))
                                                return;

                                            int byte1 = Integer.parseInt(ip.substring(0, ip.indexOf(".")));
                                            String rest = ip.substring(ip.indexOf(".") + 1, ip.length());
                                            int byte2 = Integer.parseInt(rest.substring(0, rest.indexOf(".")));
                                            rest = rest.substring(rest.indexOf(".") + 1, rest.length());
                                            int byte3 = Integer.parseInt(rest.substring(0, rest.indexOf(".")));
                                            rest = rest.substring(rest.indexOf("."), rest.length());
                                            int byte4 = Integer.parseInt(rest.substring(1, rest.length()));

                                            showOptionsDialog(byte1, byte2, byte3, byte4, ip, port);
                                        }
                                    });
                                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                                        tr.setBackground(ContextCompat.getDrawable(getActivity(), android.R.drawable.list_selector_background));
                                    }
                                    tablePeers.addView(tr);
                                }
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                // Only failures while posting land here, such as getActivity() returning null once
                // the fragment has been detached; the posted Runnable runs later on the UI thread,
                // outside this try.
                ex.printStackTrace();
            }
        }
    }

    /**
     * Looks the handle up afresh on every call, so a torrent removed from the session, or a handle
     * that is no longer valid, yields null rather than a stale handle.
     */
    private TorrentHandle findTorrent() {
        // Get TorrentHandle by torrent hash
        if (!torrentHash.equals("")) {
            Sha1Hash tmpHash = Sha1Hash.parseHex(torrentHash);
            TorrentHandle torrentHandle = TorrentGod.getInstance().find(tmpHash);
            if (torrentHandle != null && torrentHandle.isValid()) {
                return torrentHandle;
            }
        }
        // Torrent does not exist
        return null;
    }

    /**
     * Number of peers in the torrent's current peer list, or 0 when the torrent is not found.
     */
    private int getTorrentPeersNumb() {
        TorrentHandle torrentHandle = findTorrent();
        if (torrentHandle != null) {
            return torrentHandle.peerInfo().size();
        }
        return 0;
    }

    /**
     * Builds one snapshot per peer, or returns null when the torrent is not found. Most fields
     * come from PeerInfo, and the address and port come from the raw vector at the same
     * index. Both are made from one fetch, so their indexes line up.
     */
    private Peer_snapshot[] getTorrentPeerInfo() {
        TorrentHandle torrent = findTorrent();
        if (torrent != null) {
            peer_info_vector pi = new peer_info_vector();
            torrent.swig().get_peer_info(pi);
            List<PeerInfo> peerInfo = new ArrayList<>();
            for (int j = 0; j < pi.size(); j++)
                peerInfo.add(new PeerInfo(pi.get(j)));
            Peer_snapshot[] ps = new Peer_snapshot[peerInfo.size()];
            int i = 0;
            for (PeerInfo p : peerInfo) {
                // Address and port come from the raw entry's getIp endpoint; to_string gives
                // dotted text for IPv4 and colon text for IPv6.
                String ip = pi.get(i).getIp().address().to_string();

                int port = pi.get(i).getIp().port();
                String client = p.client();
                // progress() is a fraction from 0 to 1, so 0.25 becomes 25.0 here.
                float progress = p.progress() * 100;
                int down_speed = p.downSpeed();
                int up_speed = p.upSpeed();
                long down_bytes = p.totalDownload();
                long up_bytes = p.totalUpload();
                // The country is stored in the snapshot as well, although the table code above
                // asks getIPCountry or the cache itself.
                String country = getIPCountry(ip);
                ps[i] = new Peer_snapshot(country, ip, port, client, progress, down_speed, up_speed, down_bytes, up_bytes);
                i++;
            }
            return ps;
        }
        return null;
    }

    /**
     * Parses the text into a libtorrent address and passes that address and the port to
     * connect_peer on the torrent; it returns 0 whether or not the torrent was found.
     */
    private int AddPeer(String IP, int port) {
        TorrentHandle torrent = findTorrent();
        if (torrent != null) {
            error_code error_code = new error_code();
            address ad = address.from_string(IP, error_code);
            tcp_endpoint ep = new tcp_endpoint(ad, port);
            torrent.swig().connect_peer(ep);
        }
        return 0;
    }

    /**
     * Fetches a fresh peer vector and, for each entry whose getLocal_endpoint address and port
     * equal the given pair, calls setDown_speed with the rate on that entry; it returns 0 in all
     * cases.
     */
    private int setMaxPeerDLRate(String IP, int port, int rate) {
        TorrentHandle torrent = findTorrent();

        if (torrent != null) {
            peer_info_vector peers = new peer_info_vector();
            torrent.swig().get_peer_info(peers);
            for (int i = 0; i < peers.size(); i++) {
                peer_info currentPeer = peers.get(i);
                String currentIP = currentPeer.getLocal_endpoint().address().to_string();

                if (currentIP.equals(IP) && currentPeer.getLocal_endpoint().port() == port) {
                    currentPeer.setDown_speed(rate);
                }
            }
        }
        return 0;
    }

    /**
     * Same matching on getLocal_endpoint as setMaxPeerDLRate, calling setUp_speed instead; it
     * returns 0 in all cases.
     */
    private int setMaxPeerUPRate(String IP, int port, int rate) {
        TorrentHandle torrent = findTorrent();
        if (torrent != null) {
            peer_info_vector peers = new peer_info_vector();
            torrent.swig().get_peer_info(peers);
            for (int i = 0; i < peers.size(); i++) {
                peer_info currentPeer = peers.get(i);
                String currentIP = currentPeer.getLocal_endpoint().address().to_string();

                if (currentIP.equals(IP) && currentPeer.getLocal_endpoint().port() == port) {
                    currentPeer.setUp_speed(rate);
                }
            }
        }
        return 0;
    }

    private int banPeer(int byte1, int byte2, int byte3, int byte4) {
        TorrentHandle torrent = findTorrent();
        if (torrent != null) {
            ip_filter filter = TorrentGod.getInstance().swig().get_ip_filter();
            error_code error_code = new error_code();
            address start = address.from_string(byte1 + "." + byte2 + "." + byte3 + "." + byte4, error_code);
            address end = address.from_string(byte1 + "." + byte2 + "." + byte3 + "." + byte4, error_code);

            // add_rule takes the flag as an int, hence swigValue().
            ip_filter.access_flags flag = ip_filter.access_flags.blocked;
            filter.add_rule(start, end, flag.swigValue());
            TorrentGod.getInstance().swig().set_ip_filter(filter);
        }
        return 0;
    }

    /**
     * Implemented in the ipcountry library loaded in the static block; its result is shown as text
     * and lowercased into the flag file name, so callers rely on it returning a non-null string.
     */
    private native String getIPCountry(String address);

}
