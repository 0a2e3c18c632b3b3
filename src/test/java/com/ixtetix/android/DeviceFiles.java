package com.ixtetix.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowMediaPlayer;

/**
 * The phone around the app in attachment tests: the Files app (documents content://files.test/{name}, picked or created
 * by name) and the Photos library (MediaStore's images table), both kept in a folder; and a media player that knows
 * every clip as 3 s long.
 */
public class DeviceFiles extends ContentProvider {
    static final String FILES = "files.test";
    static File folder;
    static final List<ContentValues> photos = new CopyOnWriteArrayList<>();

    static void install() throws Exception {
        if (folder == null) folder = Files.createTempDirectory("device-files").toFile();
        photos.clear();
        ShadowContentResolver.registerProviderInternal(MediaStore.AUTHORITY, Robolectric.setupContentProvider(DeviceFiles.class, FILES));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }
    /** A document of the Files app with these bytes (none: one the app is to write). */
    static Uri put(String name, byte[] bytes) throws Exception { Files.write(new File(folder, name).toPath(), bytes); return streams(Uri.parse("content://" + FILES + "/" + name)); }
    static byte[] get(String name) throws Exception { return Files.readAllBytes(new File(folder, name).toPath()); }

    static File file(Uri uri) { return new File(folder, FILES.equals(uri.getAuthority()) ? uri.getLastPathSegment() : "photo-" + uri.getLastPathSegment()); }
    @Override public boolean onCreate() { return true; }
    @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
        MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME, OpenableColumns.SIZE});
        File file = file(uri); if (file.isFile()) cursor.addRow(new Object[] {file.getName(), file.length()});
        return cursor;
    }
    /** Reading and writing go through the resolver's streams (Robolectric's file descriptors need a closed-off JDK module). */
    static Uri streams(Uri uri) {
        File file = file(uri); ShadowContentResolver resolver = Shadows.shadowOf(RuntimeEnvironment.getApplication().getContentResolver());
        resolver.registerInputStreamSupplier(uri, () -> { try { return new FileInputStream(file); } catch (Exception e) { throw new IllegalStateException(e); } });
        resolver.registerOutputStreamSupplier(uri, () -> { try { return new FileOutputStream(file); } catch (Exception e) { throw new IllegalStateException(e); } });
        return uri;
    }
    @Override public Uri insert(Uri uri, ContentValues values) { photos.add(new ContentValues(values)); return streams(Uri.withAppendedPath(uri, String.valueOf(photos.size()))); }
    @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { photos.get(Integer.parseInt(uri.getLastPathSegment()) - 1).putAll(values); return 1; }
    @Override public int delete(Uri uri, String selection, String[] args) { return file(uri).delete() ? 1 : 0; }
    @Override public String getType(Uri uri) { return null; }
}
