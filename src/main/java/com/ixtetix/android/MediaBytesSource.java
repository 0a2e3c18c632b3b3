/*
 * Serves one in-memory media block to the platform media extractor through MediaDataSource, so no
 * temporary file is needed. The instance owns a private copy of the bytes and zeroes it on close.
 * After close, every read and size query throws.
 */
package com.ixtetix.android;

import android.media.MediaDataSource;

import java.io.IOException;
import java.util.Arrays;

/**
 * Хранит ровно один блок в памяти и отдаёт его экстрактору без промежуточного
 * файла; при закрытии блок затирается.
 */
final class MediaBytesSource extends MediaDataSource{
    private byte[] bytes;

    /**
     * Cloning means that later changes to, or wiping of, the caller's array do not affect
     * playback.
     */
    MediaBytesSource(byte[] source) throws IOException{if(source.length==0||source.length>AttachmentCrypto.LIMIT)throw new IOException("Некорректный размер медиа");bytes=source.clone();}

    /**
     * A read returns the bytes actually copied, or -1 at or past the end. With 10 bytes, position
     * 8 and length 5, it copies 2 and returns 2. The cast to int is reached only once position is
     * below the array length.
     */
    @Override public synchronized int readAt(long position,byte[]target,int offset,int length) throws IOException{if(bytes==null)throw new IOException("Источник закрыт");if(position<0||offset<0||length<0||offset>target.length-length)throw new IOException("Некорректное чтение");if(length==0)return 0;if(position>=bytes.length)return -1;int count=Math.min(length,bytes.length-(int)position);System.arraycopy(bytes,(int)position,target,offset,count);return count;}
    @Override public synchronized long getSize()throws IOException{if(bytes==null)throw new IOException("Источник закрыт");return bytes.length;}
    /**
     * Zeroing before dropping the reference keeps the plaintext from lingering in the heap until
     * garbage collection.
     */
    @Override public synchronized void close(){if(bytes!=null){Arrays.fill(bytes,(byte)0);bytes=null;}}
}
