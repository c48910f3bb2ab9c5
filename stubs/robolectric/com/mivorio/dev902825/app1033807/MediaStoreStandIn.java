// Stand-in for Android's MediaStore provider (authority "media") as it serves an app with legacy
// storage, for tests only: Robolectric 4.18.1's own FakeMediaProvider acts as Android 10+ does for
// other apps and refuses the DATA path that the gallery's wallpaper copy inserts. It keeps a table
// of rows, each an _ID and the DATA path it was inserted with; query answers the rows whose DATA
// equals the selection's one argument, insert adds a row. A test registers it when it needs it
// (Robolectric.setupContentProvider). See the README.
package com.mivorio.dev902825.app1033807;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;
import java.util.List;

public final class MediaStoreStandIn extends ContentProvider {
    private final List<String> paths = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        MatrixCursor rows = new MatrixCursor(new String[] {MediaStore.MediaColumns._ID, MediaStore.MediaColumns.DATA});
        for (int i = 0; i < paths.size(); i++) {
            if (paths.get(i).equals(selectionArgs[0])) {
                rows.addRow(new Object[] {i + 1, paths.get(i)});
            }
        }
        return rows;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        paths.add(values.getAsString(MediaStore.MediaColumns.DATA));
        return ContentUris.withAppendedId(uri, paths.size());
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
