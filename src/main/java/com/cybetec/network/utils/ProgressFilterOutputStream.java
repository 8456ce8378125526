/*
 * Passes writes through to the wrapped stream, keeps a running byte count, and after each write
 * reports it to an optional listener as a whole percent of the total size given at construction.
 */
package com.cybetec.network.utils;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressFilterOutputStream extends FilterOutputStream {

	private long transferred = 0;
	private long totalBytes;
	private ProgressListener mProgressListener;

	public ProgressFilterOutputStream(OutputStream out, long totalSize) {
		super(out);
		this.totalBytes = totalSize;
	}

	public void setProgressListener(ProgressListener listener) {
		mProgressListener = listener;
	}

	@Override
	public void write(byte b[], int off, int len) throws IOException {
		out.write(b, off, len);
		transferred += len;
		if (mProgressListener != null) {
			mProgressListener.progress(getCurrentProgress());
		}
	}

	@Override
	public void write(int b) throws IOException {
		out.write(b);
		transferred++;
		if (mProgressListener != null) {
			mProgressListener.progress(getCurrentProgress());
		}
	}

	private int getCurrentProgress() {
		// Truncates toward zero, so 512 of 2048 bytes gives 25; with a zero total the ratio is NaN
		// or infinite and the cast gives 0 or Integer.MAX_VALUE.
		return (int) (((float) transferred / (float) totalBytes) * 100f);
	}

	public interface ProgressListener {
		public void progress(int percent);
	}
}
