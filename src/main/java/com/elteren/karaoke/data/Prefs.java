/*
 * Stores and reads the chosen folder's tree Uri string in a private preferences file. getTreeUri
 * returns null when none has been stored, and setTreeUri saves asynchronously.
 */
package com.elteren.karaoke.data;

import android.content.Context;
import android.content.SharedPreferences;

/** 用户选中的音乐文件夹 Uri（Tree Uri 字符串）的轻量持久化。 */
public final class Prefs {

    private static final String FILE = "karaoke_prefs";
    private static final String KEY_TREE_URI = "tree_uri";

    private Prefs() {}

    private static SharedPreferences sp(Context ctx) {
        return ctx.getApplicationContext().getSharedPreferences(FILE, Context.MODE_PRIVATE);
    }

    public static String getTreeUri(Context ctx) {
        return sp(ctx).getString(KEY_TREE_URI, null);
    }

    public static void setTreeUri(Context ctx, String uri) {
        sp(ctx).edit().putString(KEY_TREE_URI, uri).apply();
    }
}
