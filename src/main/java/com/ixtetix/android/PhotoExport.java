/*
 * Writes a byte array to a sink in chunks of up to 32 KiB, checking before each chunk and again
 * before commit that the export is still active and the thread not interrupted. Any failure,
 * including a null stream, rolls the sink back and is rethrown.
 */
package com.ixtetix.android;

import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

final class PhotoExport {
	interface Sink {
		OutputStream create() throws Exception;
		void commit() throws Exception;
		void rollback() throws Exception;
	}

	static void check(BooleanSupplier active) throws IOException {
		if(!active.getAsBoolean() || Thread.currentThread().isInterrupted())
			throw new IOException("Photo export cancelled or expired");
	}

	static void write(byte[] data, Sink sink, BooleanSupplier active) throws Exception {
		try {
			check(active);
			try(var stream = sink.create()) {
				if(stream == null)
					throw new IOException("Unable to save photo");
				for(int offset = 0; offset < data.length; ) {
					check(active);
					int count = Math.min(32 * 1024, data.length - offset);
					stream.write(data, offset, count);
					offset += count;
				}
				stream.flush();
			}
			check(active);
			sink.commit();
		} catch(Throwable error) {
			sink.rollback();
			throw error;
		}
	}
}
