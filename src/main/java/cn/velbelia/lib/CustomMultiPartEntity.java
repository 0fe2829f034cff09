/*
 * Counts the bytes that MultipartEntity writes and hands the running total to the listener after
 * each write, so a caller can show upload progress. The parts are written in browser-compatible
 * multipart mode.
 */
package cn.velbelia.lib;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;

/**
 * A multipart entity that reports the bytes written so far to its ProgressListener.
 */
public class CustomMultiPartEntity extends MultipartEntity {

	public interface ProgressListener {
		void transferred(long num);
	}

	private final ProgressListener mListener;

	public CustomMultiPartEntity(final ProgressListener listener) {
		super(HttpMultipartMode.BROWSER_COMPATIBLE);
		mListener = listener;
	}

	@Override
	public void writeTo(final OutputStream outstream) throws IOException {
		// Each writeTo call gets a new wrapper whose count starts at zero, so writing the entity
		// twice reports twice from zero. Overriding the three-argument write passes whole chunks
		// on, where FilterOutputStream would write them one byte at a time.
		super.writeTo(new FilterOutputStream(outstream) {
			private long mTransferred = 0;

			@Override
			public void write(byte[] b, int off, int len) throws IOException {
				out.write(b, off, len);
				mTransferred += len;
				mListener.transferred(mTransferred);
			}

			@Override
			public void write(int b) throws IOException {
				out.write(b);
				mTransferred++;
				mListener.transferred(mTransferred);
			}
		});
	}
}
