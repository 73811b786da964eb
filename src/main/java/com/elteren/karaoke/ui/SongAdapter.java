/*
 * Shows a list of songs, binding each row to a title and to a subtitle that combines duration and
 * lyric status. setSongs replaces the list wholesale. A tap on a row goes to the click callback,
 * while a long press or the row's rename button goes to the rename callback.
 */
package com.elteren.karaoke.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.elteren.karaoke.R;
import com.elteren.karaoke.data.Song;

import java.util.ArrayList;
import java.util.List;

/** RecyclerView adapter for the song list. Clicks/longs are routed through callbacks. */
public class SongAdapter extends RecyclerView.Adapter<SongAdapter.Holder> {

    public interface OnSongAction {
        void onAction(Song song);
    }

    /**
     * The adapter's own copy of the songs; setSongs fills it and getSongs hands out this same
     * list.
     */
    private final List<Song> data = new ArrayList<>();
    private final OnSongAction clickAction;
    private final OnSongAction renameAction;

    public SongAdapter(OnSongAction clickAction, OnSongAction renameAction) {
        this.clickAction = clickAction;
        this.renameAction = renameAction;
    }

    public void setSongs(List<Song> songs) {
        data.clear();
        // Null clears the list; a full refresh follows either way.
        if (songs != null) data.addAll(songs);
        notifyDataSetChanged();
    }

    public List<Song> getSongs() {
        // Returns the live backing list, not a copy, so changes made through it alter what the
        // adapter binds but trigger no refresh.
        return data;
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_song, parent, false);
        return new Holder(view);
    }

    @Override
    public void onBindViewHolder(final Holder h, int position) {
        final Song song = data.get(position);
        h.title.setText(song.displayName());

        String lyric = h.itemView.getContext().getString(
                song.hasLrc ? R.string.lyrics_ready : R.string.lyrics_pending);
        // The duration is left out when it is zero or less, leaving just the lyric status.
        if (song.durationMs > 0) {
            h.subtitle.setText(song.durationText() + "  ·  " + lyric);
        } else {
            h.subtitle.setText(lyric);
        }
        h.subtitle.setTextColor(ContextCompat.getColor(h.itemView.getContext(),
                song.hasLrc ? R.color.text_secondary : R.color.text_dim));

        // The position is looked up at click time rather than captured at bind, so a reused or
        // moved row acts on the song it now shows; NO_POSITION during a pending update ignores the
        // tap.
        h.itemView.setOnClickListener(v -> {
            int pos = h.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) clickAction.onAction(data.get(pos));
        });
        h.itemView.setOnLongClickListener(v -> {
            int pos = h.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) renameAction.onAction(data.get(pos));
            // Consuming the long press keeps it from also firing the click callback.
            return true;
        });
        h.rename.setOnClickListener(v -> {
            int pos = h.getAdapterPosition();
            if (pos != RecyclerView.NO_POSITION) renameAction.onAction(data.get(pos));
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    /**
     * Caches the row's three views so each bind skips repeated lookups.
     */
    static class Holder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView subtitle;
        final ImageButton rename;

        Holder(View v) {
            super(v);
            title = v.findViewById(R.id.song_title);
            subtitle = v.findViewById(R.id.song_subtitle);
            rename = v.findViewById(R.id.btn_rename);
        }
    }
}
