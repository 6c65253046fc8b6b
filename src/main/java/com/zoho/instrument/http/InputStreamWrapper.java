/*
 * Wraps a response stream so reading counts received bytes on an HTTPCall and closing completes
 * that call. Every IOException from the inner stream completes the metric with that exception
 * before it is rethrown. When built with a connection, close() also stores the response code as
 * the status.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;

public class InputStreamWrapper extends InputStream {

	private InputStream stream;
	private HTTPCall metric;
	private HttpURLConnection httpCon = null;

	/**
	 * Without a connection, close() completes the metric but never sets its status.
	 */
	public InputStreamWrapper(InputStream stream, HTTPCall metric) {
		this.stream = stream;
		this.metric = metric;
	}

	public InputStreamWrapper(InputStream stream, HTTPCall metric,
			HttpURLConnection httpCon) {
		this.stream = stream;
		this.httpCon = httpCon;
		this.metric = metric;
	}

	@Override
	public int available() throws IOException {
		try {
			return stream.available();
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	@Override
	public void close() throws IOException {
		try {
			stream.close();
			// The status is read after the stream closes; if close throws, no status is set and
			// the metric completes with the error.
			checkAndSetResponse();
			metric.complete();
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	private void checkAndSetResponse() {
		try {
      if(httpCon == null) return;
			// A failing getResponseCode() is ignored, so close() still completes the metric.
			int status = httpCon.getResponseCode();
			metric.setStatus(status);
		} catch (IOException e) {
		}
	}

	@Override
	public boolean equals(Object other) {
		return stream.equals(other);
	}

	@Override
	public int hashCode() {
		return stream.hashCode();
	}

	@Override
	public void mark(int readLimit) {
		stream.mark(readLimit);
	}

	@Override
	public boolean markSupported() {
		return stream.markSupported();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		try {
			int no = stream.read(b, off, len);
			// End of stream (-1) adds 0, so RX counts only bytes delivered.
			metric.addRX((no > 0 ? no : 0));
			return no;
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	@Override
	public int read(byte[] b) throws IOException {
		try {
			int no = stream.read(b);
			metric.addRX((no > 0 ? no : 0));
			return no;
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	@Override
	public void reset() throws IOException {
		try {
			stream.reset();
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}
	}

	@Override
	public long skip(long n) throws IOException {
		try {
			// Skipped bytes are not added to RX.
			return stream.skip(n);
		} catch (IOException exc) {
			metric.complete(exc);
			throw exc;
		}

	}

	@Override
	public String toString() {
		return stream.toString();
	}

	@Override
	public int read() throws IOException {
		try {
			int no = stream.read();
			// read() returns 0 to 255 for a byte or -1 at end, so each byte read adds 1.
			metric.addRX((no >= 0 ? 1 : 0));
			return no;
		} catch (IOException excp) {
			metric.complete(excp);
			throw excp;
		}
	}

}
