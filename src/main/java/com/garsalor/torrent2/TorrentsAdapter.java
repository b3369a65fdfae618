/*
 * Binds a list of Torrent_snapshot objects to rows of the list_item layout, showing name, seeds
 * and peers, rates, remaining time, progress, bytes and a state icon. The adapter keeps the list
 * it was given and edits it in place through add, remove and modify, each of which notifies
 * RecyclerView of the affected position and returns that same list. Two flags change binding: the
 * paused-all flag forces the pause icon, and the search state highlights the first
 * case-insensitive match of the query in the name. setPausedAll and setSearchState only store
 * values, so a rebind is needed before rows reflect them. ViewHolder forwards row clicks and long
 * clicks to the listeners set through SetOnItemClickListener and SetOnLongClickListener.
 */
package com.garsalor.torrent2;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.os.Build;
import android.text.Spannable;
import android.text.style.BackgroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

/**
 * {@link RecyclerView.Adapter} that displays Torrent_snapshot items and forwards item clicks
 * and long clicks to the registered listeners.
 */

public class TorrentsAdapter extends RecyclerView.Adapter<TorrentsAdapter.ViewHolder> {
    /**
     * Stored as passed to the constructor and edited in place; getList and the mutators hand back
     * this same object.
     */
    private List<Torrent_snapshot> mTorrents;
    private Context ctx;
    /**
     * When true, the switch is skipped and every row gets the pause icon; a row at exactly 100%
     * progress is then shown as completed instead.
     */
    private boolean pausedAllTorrents;
    private boolean isSearching = false;
    private String mSearchQuery = null;
    /**
     * Icons by index: 0 completed, 1 download, 2 files, 3 upload, 4 pause, 5 error; the status
     * switch and the completed override depend on this order.
     */
    Integer[] imageId = {
            R.drawable.ic_completed,
            R.drawable.ic_download,
            R.drawable.ic_files,
            R.drawable.ic_upload,
            R.drawable.ic_pause,
            R.drawable.ic_error
    };

    /**
     * isPaused is unboxed into the primitive field, so a null Boolean throws NullPointerException
     * here.
     */
    public TorrentsAdapter(Context ctx, List<Torrent_snapshot> ts, Boolean isPaused) {
        this.ctx = ctx;
        mTorrents = ts;
        pausedAllTorrents = isPaused;
    }

    @Override
    @NonNull
    public TorrentsAdapter.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // attachToRoot is false because RecyclerView attaches the row itself; parent is still
        // passed so the root's layout params are resolved against it.
        View view = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.list_item, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull final TorrentsAdapter.ViewHolder holder, int position) {
        Torrent_snapshot ts = mTorrents.get(position);
        holder.torrentName.setText(ts.getLabel());
        holder.torrentSeeds.setText("S: " + ts.getNumSeeds() + " - P: " + ts.getNumPeers());
        holder.torrentRate.setText("D: " + Utils.getDimensionedUnitFloat(ts.getDownloadRate()) + "/s - U: " + Utils.getDimensionedUnitFloat(ts.getUploadRate()) + "/s");
       
        // The bytes left are the absolute total size minus the absolute downloaded amount; they go
        // with the download rate to Utils.remainingTimeDouble, and the result is formatted by
        // Utils.secondToTime.
        String remainingTime = Utils.secondToTime(Utils.remainingTimeDouble(Math.abs(ts.getTotalSize()) - Math.abs(ts.getTotalDownloaded()), ts.getDownloadRate()), ctx);

        String remainingTimeString = (remainingTime == "") ? "RT: \u221e" : "RT: ~" + remainingTime;
        holder.torrentTime.setText(remainingTimeString);

        // The bar takes an int, so the float progress is rounded, e.g. 99.6 becomes 100, while the
        // text beside it goes through Utils.round with 2.
        holder.torrentProgress.setProgress(Math.round(ts.getProgress()));
        holder.torrentTextProgress.setText(Double.toString(Utils.round(ts.getProgress(), 2)) + "%");
        holder.torrentBytes.setText(Utils.getDimensionedUnitDouble(ts.getTotalDownloaded()) + " / " + Utils.getDimensionedUnitDouble(ts.getTotalSize()));
        holder.torrentStatus.setText(Utils.convertTorrentState(ts.getStatus(), ctx));
        // Each status code picks an icon; any other code falls back to the same icon as UNKNOWN.
        if (!pausedAllTorrents)
            switch (ts.getStatus()) {
                case TorrentSTATE.UNKNOWN:
                    holder.imageState.setImageResource(imageId[5]);
                    break;
                case TorrentSTATE.DOWNLOADING:
                    holder.imageState.setImageResource(imageId[1]);
                    break;
                case TorrentSTATE.METADATA_DOWNLOADING:
                    holder.imageState.setImageResource(imageId[2]);
                    break;
                case TorrentSTATE.SEEDING:
                    holder.imageState.setImageResource(imageId[3]);
                    break;
                case TorrentSTATE.CHECKING_FILES:
                    holder.imageState.setImageResource(imageId[2]);
                    break;
                case TorrentSTATE.ALLOCATING:
                    holder.imageState.setImageResource(imageId[2]);
                    break;
                case TorrentSTATE.PAUSED:
                    holder.imageState.setImageResource(imageId[4]);
                    break;
                case TorrentSTATE.CHECKING_RESUME_DATA:
                    holder.imageState.setImageResource(imageId[2]);
                    break;
                case TorrentSTATE.QUEUED_FOR_CHECKING:
                    holder.imageState.setImageResource(imageId[2]);
                    break;
                case TorrentSTATE.FINISHED:
                    holder.imageState.setImageResource(imageId[0]);
                    break;
                default:
                    holder.imageState.setImageResource(imageId[5]);
            }
        else holder.imageState.setImageResource(imageId[4]);
        // Overrides both icon and status text, but only when progress is exactly 100 and the
        // status is PAUSED or FINISHED, or everything is paused.
        if ((ts.getProgress() == 100.0F) && ((ts.getStatus() == TorrentSTATE.PAUSED) || (ts.getStatus() == TorrentSTATE.FINISHED) || pausedAllTorrents)) {
            // Replaces whatever icon the switch or the paused-all branch set just above.
            holder.imageState.setImageResource(imageId[0]);
            holder.torrentStatus.setText(Utils.getCompletedString(ctx));
        }

        // SRC_IN keeps the drawable's shape and replaces its colour with blue; the filter is
        // applied on every bind and skipped below Honeycomb.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
            holder.torrentProgress.getProgressDrawable().setColorFilter(Color.BLUE, PorterDuff.Mode.SRC_IN);
        // The label was already reset to plain text above, so a recycled row never keeps an old
        // highlight when this branch does not run.
        if ((isSearching) && (mSearchQuery != null)) {
            String name = ts.getLabel();
            // Both sides are lowercased and indexOf finds only the first occurrence; e.g. name
            // "Ubuntu ISO" with query "iso" gives offset 7 and end 10.
            int offset = name.toLowerCase().indexOf(mSearchQuery.toLowerCase());
            int end = offset + mSearchQuery.length();
            // end is computed even when there is no match, but it is only used once offset is
            // known to be 0 or more.
            if (offset >= 0) {
                // match found
                Spannable spannable = Spannable.Factory.getInstance().newSpannable(name);
                BackgroundColorSpan spanb = new BackgroundColorSpan(ContextCompat.getColor(ctx,R.color.search_highlight_color));

                // SPAN_EXCLUSIVE_EXCLUSIVE keeps the highlight from growing over text inserted at
                // either edge.
                spannable.setSpan(
                        spanb,
                        offset,
                        end,
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
                holder.torrentName.setText(spannable);
            }
        }
    }

    @Override
    public int getItemCount() {
        return mTorrents.size();
    }

    /**
     * pos must be from 0 to the list size or List.add throws; notifying that one position lets
     * RecyclerView animate only the new row.
     */
    public List<Torrent_snapshot> add(Torrent_snapshot ts, int pos) {
        mTorrents.add(pos, ts);
        notifyItemInserted(pos);
        return mTorrents;
    }

    /**
     * Removes by index, so pos must be an existing position; later rows shift up and RecyclerView
     * is told only of the removed slot.
     */
    public List<Torrent_snapshot> remove(int pos) {
        mTorrents.remove(pos);
        notifyItemRemoved(pos);
        return mTorrents;
    }

    /**
     * Upserts by hash: the first entry with an equal hash is replaced and its row refreshed,
     * otherwise ts is appended; e.g. with three entries and no match, pos becomes 3 and a row is
     * inserted there.
     */
    public List<Torrent_snapshot> modify(Torrent_snapshot ts) {
        int i = -1, pos = -1;

        // i tracks the index of each visited element, so on a match pos holds the index of the
        // first entry with that hash.
        for (Torrent_snapshot o : mTorrents) {
            i++;
            if (o.getHash().equals(ts.getHash())) {
                pos = i;
                break;
            }
        }
        if (pos == -1) {
            pos = mTorrents.size();
            mTorrents.add(pos, ts);
            notifyItemInserted(pos);
        } else {
            mTorrents.set(pos, ts);
            notifyItemChanged(pos);
        }
        return mTorrents;
    }

    /**
     * Only stores the flag; rows already on screen keep their icons until they are bound again.
     */
    public void setPausedAll(boolean b) {
        pausedAllTorrents = b;
    }

    public List<Torrent_snapshot> getList() {
        return mTorrents;
    }

    /**
     * s is the query and b turns highlighting on; both are read only in onBindViewHolder.
     */
    public void setSearchState(String s, boolean b) {
        isSearching = b;
        mSearchQuery = s;
    }

    /**
     * Either listener may stay null; the ViewHolder checks before calling.
     */
    OnItemClickListener mItemClickListener;
    OnLongClickListener mItemLongClickListener;

    /**
     * Looks up each row's child views once and registers itself as the row's click and long-click
     * handler.
     */
    public class ViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        public ImageView imageState;
        public TextView torrentName;
        public TextView torrentSeeds;
        public TextView torrentRate;
        public ProgressBar torrentProgress;
        public TextView torrentTime;
        public TextView torrentBytes;
        public TextView torrentTextProgress;
        public TextView torrentStatus;

        public ViewHolder(View view) {
            super(view);
            imageState = (ImageView) view.findViewById(R.id.imgState);
            torrentName = (TextView) view.findViewById(R.id.tTorrentName);
            torrentSeeds = (TextView) view.findViewById(R.id.tTorrentSeeds);
            torrentRate = (TextView) view.findViewById(R.id.tRate);
            torrentProgress = (ProgressBar) view.findViewById(R.id.progressBar);
            torrentTime = (TextView) view.findViewById(R.id.tRemainingTime);
            torrentBytes = (TextView) view.findViewById(R.id.tBytes);
            torrentTextProgress = (TextView) view.findViewById(R.id.tProgress);
            torrentStatus = (TextView) view.findViewById(R.id.tTorrentStatus);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
        }

        @Override
        public void onClick(View v) {
            if (mItemClickListener != null) {
                // getAdapterPosition can return RecyclerView.NO_POSITION while updates are
                // pending, and that value is passed on unchanged.
                mItemClickListener.onItemClick(v, getAdapterPosition());
            }
        }

        @Override
        public boolean onLongClick(View v) {
            if (mItemLongClickListener != null) {
                mItemLongClickListener.onItemLongClick(v, getAdapterPosition());
            }
            // Returns false even after a listener ran, so the long press is not reported as
            // consumed.
            return false;
        }
    }

    public interface OnItemClickListener {
        void onItemClick(View view, int position);
    }

    public interface OnLongClickListener {
        void onItemLongClick(View view, int position);
    }

    /**
     * Replaces any earlier listener; passing null stops click callbacks.
     */
    public void SetOnItemClickListener(OnItemClickListener itemClickListener) {
        this.mItemClickListener = itemClickListener;
    }

    public void SetOnLongClickListener(OnLongClickListener itemLongClickListener) {
        this.mItemLongClickListener = itemLongClickListener;
    }
}
