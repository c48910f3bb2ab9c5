// Stand-in for Android's MediaStore provider (authority "media") as it serves an app with legacy
// storage, for tests only: Robolectric 4.18.1's own FakeMediaProvider acts as Android 10+ does and
// refuses the DATA paths that the app inserts. Rows are kept in memory as they were inserted, under
// ids that are never reused, found by a "column=?" selection, typed by their MIME_TYPE and opened
// through their DATA file. A test registers it with Robolectric.setupContentProvider. See the README.
package com.mivorio.dev902825.app1033807;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.LinkedHashMap;
import java.util.Map;

public class MediaStoreStandIn extends ContentProvider {
    final Map<Uri, ContentValues> rows = new LinkedHashMap<>();
    private long lastId;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri table, ContentValues values) {
        Uri row = ContentUris.withAppendedId(table, ++lastId);
        rows.put(row, new ContentValues(values));
        return row;
    }

    private boolean matches(Uri table, Uri row, String selection, String[] args) {
        if (!row.toString().startsWith(table.toString())) {
            return false;
        }
        if (selection == null) {
            return true;
        }
        // Understands only one "column=?" clause and its first argument, where MediaStore takes
        // any SQL selection.
        String column = selection.substring(0, selection.indexOf('=')).trim();
        return args[0].equals(rows.get(row).getAsString(column));
    }

    @Override
    public Cursor query(Uri table, String[] projection, String selection, String[] args, String sortOrder) {
        // sortOrder is ignored, so rows come back in insertion order, where MediaStore would apply
        // it.
        MatrixCursor cursor = new MatrixCursor(projection);
        for (Uri row : rows.keySet()) {
            if (matches(table, row, selection, args)) {
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) {
                    values[i] = MediaStore.MediaColumns._ID.equals(projection[i]) ? ContentUris.parseId(row) : rows.get(row).get(projection[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    @Override
    public int delete(Uri table, String selection, String[] args) {
        int before = rows.size();
        rows.keySet().removeIf(row -> matches(table, row, selection, args));
        return before - rows.size();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
        // Changes nothing and always returns 0, unlike MediaStore, which updates the matching
        // rows.
        return 0;
    }

    @Override
    public String getType(Uri row) {
        ContentValues values = rows.get(row);
        return values != null ? values.getAsString(MediaStore.MediaColumns.MIME_TYPE) : null;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri row, String mode) throws FileNotFoundException {
        ContentValues values = rows.get(row);
        if (values == null) {
            throw new FileNotFoundException(row.toString());
        }
        // Opens read-only whatever the mode, unlike MediaStore, which honours the mode asked for.
        return ParcelFileDescriptor.open(new File(values.getAsString(MediaStore.MediaColumns.DATA)), ParcelFileDescriptor.MODE_READ_ONLY);
    }
}
