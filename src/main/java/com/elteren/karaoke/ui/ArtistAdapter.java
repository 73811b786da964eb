package com.elteren.karaoke.ui;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.elteren.karaoke.R;
import com.elteren.karaoke.data.Song;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Shows one row per artist group; clicks hand back the group itself.
 */
public class ArtistAdapter extends RecyclerView.Adapter<ArtistAdapter.Holder> {

    public static class ArtistGroup {
        public final String name;
        public final String pinyin;
        public final List<Song> songs;

        public ArtistGroup(String name, String pinyin, List<Song> songs) {
            this.name = name;
            this.pinyin = pinyin;
            this.songs = songs;
        }
    }

    public interface OnArtistClick {
        void onClick(ArtistGroup group);
    }

    private final List<ArtistGroup> data = new ArrayList<>();
    private final OnArtistClick click;

    public ArtistAdapter(OnArtistClick click) {
        this.click = click;
    }

    /**
     * Copies the group references into the adapter's own list; null clears the list.
     */
    public void setGroups(List<ArtistGroup> groups) {
        data.clear();
        if (groups != null) data.addAll(groups);
        notifyDataSetChanged();
    }

    @Override
    public Holder onCreateViewHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_artist, parent, false);
        return new Holder(v);
    }

    @Override
    public void onBindViewHolder(Holder h, int position) {
        ArtistGroup g = data.get(position);
        h.name.setText(g.name);
        // Assumes songs and name are non-null.
        h.count.setText(g.songs.size() + " 首歌曲");

        // Badge is the first character of the pinyin, else of the name, else "#".
        String letter;
        if (g.pinyin != null && !g.pinyin.isEmpty()) {
            letter = g.pinyin.substring(0, 1).toUpperCase(Locale.ROOT);
        } else if (!g.name.isEmpty()) {
            letter = g.name.substring(0, 1).toUpperCase(Locale.ROOT);
        } else {
            letter = "#";
        }
        h.letter.setText(letter);

        // Looks up the position at click time, since the bound position may be stale after list
        // changes; NO_POSITION means the row is gone.
        h.itemView.setOnClickListener(v -> {
            int p = h.getAdapterPosition();
            if (p != RecyclerView.NO_POSITION) click.onClick(data.get(p));
        });
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    static class Holder extends RecyclerView.ViewHolder {
        final TextView letter;
        final TextView name;
        final TextView count;

        Holder(View v) {
            super(v);
            letter = v.findViewById(R.id.artist_letter);
            name = v.findViewById(R.id.artist_name);
            count = v.findViewById(R.id.artist_count);
        }
    }
}
