/*
 * Serves files from the app's bundled assets through a content provider, mapping a URI's path,
 * minus its leading slash, to an asset name. openAssetFile and openTypedAssetFile both return an
 * AssetFileDescriptor from the AssetManager fetched in onCreate. query opens the same asset only
 * to read its length, and returns a one-row cursor with name, size, MIME type and data. Every
 * asset is reported as image/jpeg, and insert, update and delete change nothing.
 */
package com.mivorio.dev902825.app1033807;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;
import java.io.IOException;

public class FileAssetProvider extends ContentProvider
{
    /**
     * Set in onCreate; the open and query methods all read through it, so they rely on onCreate
     * having run first.
     */
    private AssetManager assets;

    private static String buildErrorMessage(Uri uri)
    {
        // Formats the app's string resource with the URI as its argument; this is the text of each
        // FileNotFoundException thrown here.
        return MivorioApplication.getInstance().getString(R.string.unable_to_open_file, uri);
    }

    /**
     * Writes are not supported: delete and update report 0 rows changed and insert returns no URI.
     */
    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs)
    {
        return 0;
    }

    @Override
    public String getType(Uri uri)
    {
        // Same type for every URI whatever the asset's extension; query reports the same value.
        return "image/jpeg";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values)
    {
        return null;
    }

    @Override
    public boolean onCreate()
    {
        assets = getContext().getAssets();
        return true;
    }

    @Override
    public AssetFileDescriptor openAssetFile(Uri uri, String mode) throws FileNotFoundException
    {
        String full_path = uri.getPath().substring(1);
        if (full_path != null)
        {
            // openFd throws IOException for a missing asset or one stored compressed; it is
            // rethrown as FileNotFoundException, the exception these ContentProvider methods
            // declare.
            try { return assets.openFd(full_path); }
            catch (IOException exc) { throw new FileNotFoundException(buildErrorMessage(uri)); }
        }
        else { throw new FileNotFoundException(buildErrorMessage(uri)); }
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
    {
        return null;
    }

    @Override
    public AssetFileDescriptor openTypedAssetFile(Uri uri, String mimeType, Bundle opts) throws FileNotFoundException
    {
        // Same path mapping as openAssetFile; mimeType and opts are not consulted.
        String full_path = uri.getPath().substring(1);
        if (full_path != null)
        {
            try { return assets.openFd(full_path); }
            catch (IOException exc) { throw new FileNotFoundException(buildErrorMessage(uri)); }
        }
        else { throw new FileNotFoundException(buildErrorMessage(uri)); }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder)
    {
        String full_path = uri.getPath().substring(1);
        // Stays 0 when the asset can't be opened, so even a missing asset still yields a row, just
        // without a size.
        long file_length = 0;
        if (full_path != null)
        {
            try
            {
                AssetFileDescriptor afd = assets.openFd(full_path);
                if (afd != null)
                {
                    file_length = afd.getLength();
                    // The descriptor is opened only to learn the length; a failed close is ignored
                    // because the length is already read.
                    try { afd.close(); }
                    catch (IOException exc) { }
                }
            }
            catch (IOException exc) { }
        }

        // The size column is only reported when the asset's length is known
        String[] cols;
        if (file_length == 0) { cols = new String[] { MediaStore.MediaColumns.DISPLAY_NAME, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA }; }
        else { cols = new String[] { MediaStore.MediaColumns.DISPLAY_NAME, OpenableColumns.SIZE, MediaStore.MediaColumns.MIME_TYPE, MediaStore.MediaColumns.DATA }; }
        MatrixCursor cursor = new MatrixCursor(cols);
        Object[] row;
        // Values must follow the column order chosen above; name and data both hold the last path
        // segment, e.g. "a.jpg" for /photos/a.jpg.
        if (file_length == 0) { row = new Object[] { uri.getLastPathSegment(), "image/jpeg", uri.getLastPathSegment() }; }
        else { row = new Object[] { uri.getLastPathSegment(), file_length, "image/jpeg", uri.getLastPathSegment() }; }
        cursor.addRow(row);
        return cursor;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs)
    {
        return 0;
    }
}
