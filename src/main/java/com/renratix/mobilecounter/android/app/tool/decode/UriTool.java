package com.renratix.mobilecounter.android.app.tool.decode;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Turns the Uris a picker returns (content://, or file://) into files the app can open by path.
 * The screens decode the picked photo from that path and read the upload extension from the file
 * name, so the copy keeps the picked file's name.
 */
public class UriTool {

    /**
     * Subfolder of the cache or files dir that holds all the copies.
     */
    private static final String FOLDER = "picked";

    /**
     * Copies each Uri into an app-private file and returns the files in the same order. With
     * useCache the copies go to the cache folder (the system may clear it), otherwise to the
     * files folder. An entry is null when its Uri could not be read.
     */
    public static File[] getFilesFromUris(Context context, Uri[] uris, boolean useCache) {
        File dir = new File(useCache ? context.getCacheDir() : context.getFilesDir(), FOLDER);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File[] files = new File[uris.length];
        for (int i = 0; i < uris.length; i++) {
            // Each Uri gets its own numbered subfolder, so two picks with the same display name do
            // not overwrite each other. A later pick at the same index with the same name replaces
            // the earlier copy.
            File sub = new File(dir, String.valueOf(i));
            if (!sub.exists()) {
                sub.mkdirs();
            }
            // The array always has uris.length entries, with null where the copy failed.
            files[i] = copyToFile(context, uris[i], sub);
        }
        return files;
    }

    private static File copyToFile(Context context, Uri uri, File dir) {
        if (uri == null) {
            return null;
        }
        // getFileName never returns an empty name, so the target is always a file inside dir.
        File target = new File(dir, getFileName(context, uri));
        InputStream in = null;
        OutputStream out = null;
        try {
            in = context.getContentResolver().openInputStream(uri);
            // openInputStream can return null instead of throwing. The finally block still runs on
            // this return.
            if (in == null) {
                return null;
            }
            out = new FileOutputStream(target);
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
            return target;
        } catch (IOException | SecurityException e) {
            e.printStackTrace();
            return null;
        } finally {
            closeQuietly(in);
            closeQuietly(out);
        }
    }

    /**
     * The display name the provider gives (for example "IMG_0012.jpg"); without one, the last
     * path segment, and a name that lacks an extension gets the one of its MIME type. Path
     * separators are dropped so the name cannot leave the folder.
     */
    private static String getFileName(Context context, Uri uri) {
        String name = null;
        if (ContentResolver.SCHEME_CONTENT.equals(uri.getScheme())) {
            Cursor cursor = null;
            try {
                // A provider may throw for this projection. The RuntimeException catch then falls
                // back to the last path segment.
                cursor = context.getContentResolver().query(uri,
                        new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
                if (cursor != null && cursor.moveToFirst()) {
                    int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0) {
                        name = cursor.getString(index);
                    }
                }
            } catch (RuntimeException e) {
                e.printStackTrace();
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (TextUtils.isEmpty(name)) {
            name = uri.getLastPathSegment();
        }
        if (TextUtils.isEmpty(name)) {
            name = "picked_" + System.currentTimeMillis();
        }
        // For example, "a/b.jpg" becomes "a_b.jpg".
        name = name.replace('/', '_').replace('\\', '_');
        // "." and ".." would name the folder itself or its parent.
        if (name.equals(".") || name.equals("..")) {
            name = "picked_" + System.currentTimeMillis();
        }
        // A value of 0 or less also covers a name whose only dot is leading, e.g. ".hidden".
        // "IMG_0012" with type image/jpeg becomes "IMG_0012.jpg". Without a known type the name
        // stays as it is.
        if (name.lastIndexOf('.') <= 0) {
            String type = context.getContentResolver().getType(uri);
            String extension = type == null ? null : MimeTypeMap.getSingleton().getExtensionFromMimeType(type);
            if (!TextUtils.isEmpty(extension)) {
                name = name + "." + extension;
            }
        }
        return name;
    }

    private static void closeQuietly(java.io.Closeable closeable) {
        if (closeable != null) {
            try {
                closeable.close();
            } catch (IOException ignored) {
            }
        }
    }
}
