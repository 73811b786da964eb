package com.elteren.karaoke.stubs;

import android.content.ContentProvider;
import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.os.CancellationSignal;
import android.provider.DocumentsProvider;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowContentResolver;

/**
  * Stand-in for the part of Android's ContentResolver that reaches a documents provider (set in
  * src/test/resources/robolectric.properties). Robolectric's ShadowContentResolver forwards the 5- and 6-argument query() straight to the same
  * (pre-O) overload on the registered provider, which DocumentsProvider declares final and makes
  * throw UnsupportedOperationException("Pre-Android-O query format not supported."). Route those
  * to the Bundle overload, as the real ContentResolver does.
  */
@Implements(ContentResolver.class)
public class DocumentsQueryShadowContentResolver extends ShadowContentResolver {

    @Implementation
    @Override
    protected Cursor query(
            Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        return query(uri, projection, selection, selectionArgs, sortOrder, null);
    }

    @Implementation
    @Override
    protected Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder,
            CancellationSignal cancellationSignal) {
        ContentProvider provider = ShadowContentResolver.getProvider(uri);
        if (provider instanceof DocumentsProvider) {
            return provider.query(
                    uri,
                    projection,
                    ContentResolver.createSqlQueryBundle(selection, selectionArgs, sortOrder),
                    cancellationSignal);
        }
        return super.query(uri, projection, selection, selectionArgs, sortOrder, cancellationSignal);
    }
}
