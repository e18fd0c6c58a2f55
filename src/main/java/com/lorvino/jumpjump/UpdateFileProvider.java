/*
 * Serves downloaded update APKs from the cache's "updates" directory under content URIs so another
 * app, such as the package installer, can read them. uriFor builds a URI from a file's name alone,
 * and openFile maps the URI's last segment back to a file in that directory. Only reads are
 * supported; the query and write methods do nothing.
 */
package com.lorvino.jumpjump;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;

public final class UpdateFileProvider extends ContentProvider {
    static final String AUTHORITY = "com.lorvino.jumpjump.updates";
    private static final String APK_MIME = "application/vnd.android.package-archive";

    /**
     * Only the file name goes into the URI, so openFile resolves it inside cache/updates; a file
     * stored elsewhere would not be found under this URI. The context is not used.
     */
    static Uri uriFor(Context context, File file) {
        return new Uri.Builder()
                .scheme("content")
                .authority(AUTHORITY)
                .appendPath(file.getName())
                .build();
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public String getType(Uri uri) {
        // Every URI is reported as an APK, whatever its path.
        return APK_MIME;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        Context context = getContext();
        if (context == null) {
            throw new FileNotFoundException("no context");
        }
        // Must match the directory UpdateInstaller writes downloads into.
        File dir = new File(context.getCacheDir(), "updates");
        String name = uri.getLastPathSegment();
        if (name == null) {
            throw new FileNotFoundException("bad uri");
        }
        try {
            File file = new File(dir, name);
            // Only serve regular files that stay inside the updates directory.
            String dirPath = dir.getCanonicalPath() + File.separator;
            if (!file.getCanonicalPath().startsWith(dirPath) || !file.isFile()) {
                throw new FileNotFoundException("not an update file");
            }
            // Opened read-only whatever mode the caller asked for.
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        } catch (FileNotFoundException notFound) {
            throw notFound;
        } catch (Exception failure) {
            throw new FileNotFoundException("cannot open update file");
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection,
            String[] selectionArgs, String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection,
            String[] selectionArgs) {
        return 0;
    }
}
