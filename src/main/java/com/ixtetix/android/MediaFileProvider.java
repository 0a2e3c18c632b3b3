/*
 * Exposes camera capture files from the app cache's camera directory as content URIs. Every query
 * and open goes through file(), which resolves a URI to a file only for a single path segment of
 * the exact capture name form. Query returns only the display name and size, and the MIME type is
 * always JPEG. Insert, update and delete are refused.
 */
package com.ixtetix.android;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/** Отдаёт снимки камеры из кэша только по строго заданному имени файла. */
public final class MediaFileProvider extends ContentProvider{
 @Override public boolean onCreate(){return true;}
 /**
  * A null projection defaults to name and size, and unknown columns come back as null. The display
  * name is always the fixed string, never the real file name. A rejected URI, or any other
  * exception, makes the method return null instead of throwing.
  */
 @Override public Cursor query(Uri uri,String[]p,String s,String[]a,String o){try{File f=file(uri);if(p==null)p=new String[]{OpenableColumns.DISPLAY_NAME,OpenableColumns.SIZE};MatrixCursor c=new MatrixCursor(p);Object[]r=new Object[p.length];for(int i=0;i<p.length;i++)r[i]=OpenableColumns.DISPLAY_NAME.equals(p[i])?"Photo.jpg":OpenableColumns.SIZE.equals(p[i])?Long.valueOf(f.length()):null;c.addRow(r);return c;}catch(Exception ignored){return null;}}
 @Override public String getType(Uri u){return"image/jpeg";}
 /**
  * "w" and "wt" both truncate, while "rw" creates the file without truncating. Any other mode
  * string, such as "wa", is refused with FileNotFoundException.
  */
 @Override public ParcelFileDescriptor openFile(Uri uri,String mode)throws FileNotFoundException{int flags;if("r".equals(mode))flags=ParcelFileDescriptor.MODE_READ_ONLY;else if("w".equals(mode)||"wt".equals(mode))flags=ParcelFileDescriptor.MODE_WRITE_ONLY|ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_TRUNCATE;else if("rw".equals(mode))flags=ParcelFileDescriptor.MODE_READ_WRITE|ParcelFileDescriptor.MODE_CREATE;else if("rwt".equals(mode))flags=ParcelFileDescriptor.MODE_READ_WRITE|ParcelFileDescriptor.MODE_CREATE|ParcelFileDescriptor.MODE_TRUNCATE;else throw new FileNotFoundException();return ParcelFileDescriptor.open(file(uri),flags);}
 /**
  * The name must be "capture-" plus 36 hex digits or dashes plus ".jpg". The canonical parent
  * check then confirms that the resolved file sits directly in the camera directory. Failures to
  * canonicalize are reported as FileNotFoundException, like every other rejection.
  */
 File file(Uri uri)throws FileNotFoundException{String n=uri.getLastPathSegment();if(uri.getPathSegments().size()!=1||n==null||!n.matches("capture-[0-9a-f-]{36}\\.jpg"))throw new FileNotFoundException();File d=new File(getContext().getCacheDir(),"camera");File out=new File(d,n);try{if(!out.getCanonicalFile().getParentFile().equals(d.getCanonicalFile()))throw new FileNotFoundException();}catch(IOException e){throw new FileNotFoundException();}return out;}
 /**
  * Clients may only read or write existing capture paths, never change the set of files.
  */
 @Override public int delete(Uri u,String s,String[]a){throw new UnsupportedOperationException();}
 @Override public Uri insert(Uri u,ContentValues v){throw new UnsupportedOperationException();}
 @Override public int update(Uri u,ContentValues v,String s,String[]a){throw new UnsupportedOperationException();}
}
