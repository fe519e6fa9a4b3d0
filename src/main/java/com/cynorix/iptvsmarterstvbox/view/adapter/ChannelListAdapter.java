/*
 * Keeps a fixed copy of every stream and a separate list of the items currently shown. The list
 * views read only the shown items. getView binds a stream's number, name and logo into a row and
 * tints the row whose stream ID matches the currently playing one in prefs. The filter searches
 * the full copy, swaps in the new shown list and toggles an optional empty view.
 */
package com.cynorix.iptvsmarterstvbox.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.TextView;

import com.cynorix.iptvsmarterstvbox.model.LiveStream;
import com.squareup.picasso.Picasso;
import com.titanium.tv.R;

import java.util.ArrayList;
import java.util.Locale;

/** The live TV channel list: filters by name and marks the channel that is playing. */
public class ChannelListAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    /**
     * Copied in the constructor, so later changes to the caller's list never reach the adapter.
     * Every filter searches this full list.
     */
    private final ArrayList<LiveStream> allStreams;
    /**
     * Starts as the same object as allStreams. publishResults replaces it with a new list, so
     * allStreams itself is never changed.
     */
    private ArrayList<LiveStream> items;
    /**
     * Optional; while it is null, an empty result just shows no rows.
     */
    private TextView emptyView;

    public ChannelListAdapter(Context context, ArrayList<LiveStream> streams) {
        this.context = context;
        this.allStreams = new ArrayList<>(streams);
        this.items = allStreams;
    }

    /** The channels the list shows now, filtered or not. */
    public ArrayList<LiveStream> getItems() {
        return items;
    }

    public void setEmptyView(TextView emptyView) {
        this.emptyView = emptyView;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public LiveStream getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // IDs are positions, so they shift whenever a filter changes the shown list.
        return position;
    }

    @Override
    public View getView(int position, View row, ViewGroup parent) {
        // A recycled row keeps its old content, so every field below, background included, is set
        // on each call.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.channel_list_row, parent, false);
        }
        LiveStream stream = items.get(position);
        ((TextView) row.findViewById(R.id.tv_channel_number)).setText(stream.getNum());
        ((TextView) row.findViewById(R.id.tv_channel_name)).setText(stream.getName());
        ImageView logo = row.findViewById(R.id.iv_channel_row_logo);
        // A null or empty logo gets the placeholder set directly. This also clears a logo left
        // behind by a recycled row.
        if (stream.getLogo() != null && !stream.getLogo().isEmpty()) {
            Picasso.with(context).load(stream.getLogo()).placeholder(R.drawable.logo_placeholder_white).into(logo);
        } else {
            logo.setImageResource(R.drawable.logo_placeholder_white);
        }
        // Read on every bind, so a change of playing channel shows once the list is redrawn. The
        // comparison calls equals on the stream's ID, so that ID must be set.
        String playing = context.getSharedPreferences("currentlyPlayingVideo", Context.MODE_PRIVATE)
                .getString("currentlyPlayingVideo", "");
        row.setBackgroundResource(stream.getStreamId().equals(playing) ? R.color.row_playing : android.R.color.transparent);
        return row;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            // Android's Filter runs performFiltering on a worker thread and publishResults on the
            // UI thread, so only the latter touches items and views.
            @Override
            protected FilterResults performFiltering(CharSequence query) {
                // A case-insensitive substring match: "new" matches "News One", and an empty query
                // matches every stream.
                String wanted = query.toString().toLowerCase(Locale.getDefault());
                ArrayList<LiveStream> found = new ArrayList<>();
                for (LiveStream stream : allStreams) {
                    if (stream.getName().toLowerCase(Locale.getDefault()).contains(wanted)) {
                        found.add(stream);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence query, FilterResults results) {
                // The count is taken from this new list, and the empty view shows only when
                // nothing matched.
                items = (ArrayList<LiveStream>) results.values;
                if (emptyView != null) {
                    emptyView.setVisibility(items.isEmpty() ? View.VISIBLE : View.GONE);
                }
                notifyDataSetChanged();
            }
        };
    }
}
