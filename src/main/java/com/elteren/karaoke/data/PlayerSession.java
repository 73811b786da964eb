/*
 * Holds the play queue and the current position in static fields. set() copies the given list and
 * stores the index, and setIndex moves the position without checking its range.
 */
package com.elteren.karaoke.data;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * 在应用内暂存要播放的歌曲队列和当前位置。只存在静态内存里，进程被杀后即丢失。
 */
public final class PlayerSession {

    private static List<Song> queue = Collections.emptyList();
    private static int index = 0;

    private PlayerSession() {}

    public static void set(List<Song> queue, int index) {
        PlayerSession.queue = new ArrayList<>(queue);
        PlayerSession.index = index;
    }

    public static List<Song> getQueue() {
        return queue;
    }

    public static int getIndex() {
        return index;
    }

    public static void setIndex(int index) {
        PlayerSession.index = index;
    }
}
