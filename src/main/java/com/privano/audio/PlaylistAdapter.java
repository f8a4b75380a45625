/*
 * Binds a Playlist's tracks to list rows, one row per item, with positions matching playlist
 * indices. The current row gets a bold title and a tinted background. setPlaylist swaps the source
 * and refreshes the list.
 */
package com.privano.audio;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

/** The rows of a playlist screen: each track's title and description, the current track marked. */
public class PlaylistAdapter extends BaseAdapter {
    private static final int CURRENT_ROW_COLOR = 0x663080D0;

    private final LayoutInflater inflater;
    private final int rowLayout;
    private Playlist playlist;

    public PlaylistAdapter(Context context, Playlist playlist, int rowLayout) {
        this.inflater = LayoutInflater.from(context);
        this.playlist = playlist;
        this.rowLayout = rowLayout;
    }

    void setPlaylist(Playlist playlist) {
        this.playlist = playlist;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null playlist gives zero rows, so getView, which doesn't check for null, is never
        // asked for a row.
        return playlist == null ? 0 : playlist.size();
    }

    @Override
    public Object getItem(int position) {
        return playlist == null ? null : playlist.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView != null ? convertView : inflater.inflate(rowLayout, parent, false);
        AudioItem item = playlist.getItem(position);
        boolean current = playlist.isCurrentIndex(position);
        TextView title = (TextView) row.findViewById(R.id.title_text);
        title.setText(item.getTitle());
        // The list reuses rows, which is why the typeface and background are set on every call;
        // otherwise a recycled row would keep an old highlight.
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        ((TextView) row.findViewById(R.id.description_text)).setText(item.getDescription());
        row.setBackgroundColor(current ? CURRENT_ROW_COLOR : 0);
        return row;
    }
}
