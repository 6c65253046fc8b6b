/*
 * Wraps a real HttpURLConnection, forwarding each call to it while recording timing, sizes,
 * timeouts and failures on one HTTPCall metric. connect() times the connection step with a
 * separate HTTPConnectionCall, then starts the metric and stores that step's duration as its
 * connect time. getInputStream() and getOutputStream() run connect() first. Response streams are
 * returned wrapped in InputStreamWrapper, which counts received bytes and completes the metric on
 * close. IOExceptions from connecting, content or stream access complete the metric with that
 * exception before they are rethrown.
 */
package com.zoho.instrument.http;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.util.List;
import java.util.Map;

public class ExtendedURLConnection extends HttpURLConnection {
	private HttpURLConnection connection;
	private HTTPCall metric;
	/**
	 * This class's own flag, used so that the connection step is timed once; it shadows the
	 * protected connected field inherited from URLConnection, which this class never sets.
	 */
	boolean connected = false;

	public ExtendedURLConnection(URL url, HttpURLConnection connection,
			HTTPCall metric) {
		super(url);
		this.connection = connection;
		this.metric = metric;
	}

	/**
	 * A Content-Length header is copied to the metric before the header reaches the delegate.
	 */
	@Override
	public void addRequestProperty(String key, String value) {
		this.checkAndSetContentLength(key, value);
		connection.addRequestProperty(key, value);
	}

	@Override
	public void connect() throws IOException {
		// Once connected, later calls (such as getInputStream() after getOutputStream()) go
		// straight to the delegate, so the connect time and the metric's start are not recorded
		// twice.
		if (connected) {
			connection.connect();
			return;
		}
		HTTPConnectionCall call = HTTPConnectionCall.newInstance(metric
				.getURLObject());
		try {
			call.start();
			connection.connect();
			call.complete();
			connected = true;
		} catch (IOException exc) {
			this.connected = false;
			// The metric itself is not completed here; getInputStream() and getOutputStream()
			// complete it with this exception when it reaches them.
			call.complete(exc);
			// The metric never started: it is timed from the failure, after the connection call.
			metric.setActualStartTime(System.currentTimeMillis());
			throw exc;
		} finally {
			if (connected) {
				metric.start();
				metric.setConnectTime(call.getDuration());
			}
		}
	}

	@Override
	public void disconnect() {
		connection.disconnect();
		connected = false;
	}

	@Override
	public boolean equals(Object other) {
		return connection.equals(other);
	}

	@Override
	public boolean getAllowUserInteraction() {
		return connection.getAllowUserInteraction();
	}

	@Override
	public int getConnectTimeout() {
		return connection.getConnectTimeout();
	}

	/**
	 * This reaches the delegate without going through connect(), so when it fails before connect()
	 * has run, the metric's start time is stamped at the failure just before it is completed.
	 */
	@Override
	public Object getContent() throws IOException {
		try {
			return connection.getContent();
		} catch (IOException exc) {
			if (!connected) {
				metric.setActualStartTime(System.currentTimeMillis());
			}
			metric.complete(exc);
			throw exc;
		}
	}

	@Override
	public Object getContent(Class[] classes) throws IOException {
		try {
			return connection.getContent(classes);
		} catch (IOException exc) {
			if (!connected) {
				metric.setActualStartTime(System.currentTimeMillis());
			}
			metric.complete(exc);
			throw exc;
		}
	}

	@Override
	public String getContentEncoding() {
		return connection.getContentEncoding();
	}

	@Override
	public int getContentLength() {
		return connection.getContentLength();
	}

	@Override
	public String getContentType() {
		return connection.getContentType();
	}

	@Override
	public long getDate() {
		return connection.getDate();
	}

	@Override
	public boolean getDefaultUseCaches() {
		return connection.getDefaultUseCaches();
	}

	@Override
	public boolean getDoInput() {
		return connection.getDoInput();
	}

	@Override
	public boolean getDoOutput() {
		return connection.getDoOutput();
	}

	/**
	 * A null error stream is passed through unwrapped; otherwise the wrapper gets this connection
	 * so it can record the response code on close.
	 */
	@Override
	public InputStream getErrorStream() {
		InputStream in = connection.getErrorStream();
		if (in != null)
			in = new InputStreamWrapper(in, this.metric, this);
		return in;
	}

	@Override
	public long getExpiration() {
		return connection.getExpiration();
	}

	@Override
	public String getHeaderField(int index) {
		return connection.getHeaderField(index);
	}

	@Override
	public String getHeaderField(String name) {
		return connection.getHeaderField(name);
	}

	@Override
	public long getHeaderFieldDate(String name, long defaultValue) {
		return connection.getHeaderFieldDate(name, defaultValue);
	}

	@Override
	public int getHeaderFieldInt(String name, int defaultValue) {
		return connection.getHeaderFieldInt(name, defaultValue);
	}

	@Override
	public String getHeaderFieldKey(int index) {
		return connection.getHeaderFieldKey(index);
	}

	@Override
	public Map<String, List<String>> getHeaderFields() {
		return connection.getHeaderFields();
	}

	@Override
	public long getIfModifiedSince() {
		return connection.getIfModifiedSince();
	}

	/**
	 * connect() runs first so the connection step is timed. The wrapper's getResponseCode() call
	 * goes through this class to the delegate.
	 */
	@Override
	public InputStream getInputStream() throws IOException {
		try {
			this.connect();
			InputStream in = connection.getInputStream();

			return new InputStreamWrapper(in, this.metric, this);
		} catch (IOException excp) {
			metric.complete(excp);
			throw excp;
		}
	}

	@Override
	public boolean getInstanceFollowRedirects() {
		return connection.getInstanceFollowRedirects();
	}

	@Override
	public long getLastModified() {
		return connection.getLastModified();
	}

	/**
	 * The body stream is wrapped with the metric only, not with this connection.
	 */
	@Override
	public OutputStream getOutputStream() throws IOException {
		try {
			this.connect();
			OutputStream out = connection.getOutputStream();
			return new OutputStreamWrapper(out, metric);
		} catch (IOException excp) {
			metric.complete(excp);
			throw excp;
		}
	}

	@Override
	public Permission getPermission() throws IOException {
		return connection.getPermission();
	}

	@Override
	public int getReadTimeout() {
		return connection.getReadTimeout();
	}

	@Override
	public String getRequestMethod() {
		return connection.getRequestMethod();
	}

	@Override
	public Map<String, List<String>> getRequestProperties() {
		return connection.getRequestProperties();
	}

	@Override
	public String getRequestProperty(String name) {
		return connection.getRequestProperty(name);
	}

	@Override
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	@Override
	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	@Override
	public URL getURL() {
		return connection.getURL();
	}

	@Override
	public boolean getUseCaches() {
		return connection.getUseCaches();
	}

	@Override
	public int hashCode() {
		return connection.hashCode();
	}

	@Override
	public void setAllowUserInteraction(boolean allowUserInteraction) {
		connection.setAllowUserInteraction(allowUserInteraction);
	}

	/**
	 * The chunk flag and size are recorded only after the delegate accepts the mode, so a call it
	 * rejects by throwing leaves the metric unchanged.
	 */
	@Override
	public void setChunkedStreamingMode(int chunkLength) {
		connection.setChunkedStreamingMode(chunkLength);
		this.metric.setChunked(true);
		this.metric.setChunkSize(chunkLength);
	}

	/**
	 * The timeout goes to the metric before the delegate checks it, so a value the delegate
	 * rejects is still recorded; setReadTimeout follows the same order.
	 */
	@Override
	public void setConnectTimeout(int timeout) {
		this.metric.setConnectionTimeout(timeout);
		connection.setConnectTimeout(timeout);
	}

	@Override
	public void setDefaultUseCaches(boolean defaultUseCaches) {
		connection.setDefaultUseCaches(defaultUseCaches);
	}

	@Override
	public void setDoInput(boolean doInput) {
		connection.setDoInput(doInput);
	}

	@Override
	public void setDoOutput(boolean doOutput) {
		connection.setDoOutput(doOutput);
	}

	/**
	 * Recorded after the delegate accepts it, replacing any length taken from a Content-Length
	 * header.
	 */
	@Override
	public void setFixedLengthStreamingMode(int contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
		this.metric.setContentLength(contentLength);
	}

	@Override
	public void setIfModifiedSince(long ifModifiedSince) {
		connection.setIfModifiedSince(ifModifiedSince);
	}

	@Override
	public void setInstanceFollowRedirects(boolean followRedirects) {
		connection.setInstanceFollowRedirects(followRedirects);
	}

	@Override
	public void setReadTimeout(int timeout) {
		this.metric.setReadTimeout(timeout);
		connection.setReadTimeout(timeout);
	}

	@Override
	public void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	@Override
	public void setRequestProperty(String key, String value) {
		this.checkAndSetContentLength(key, value);
		connection.setRequestProperty(key, value);
	}

	@Override
	public void setUseCaches(boolean useCaches) {
		connection.setUseCaches(useCaches);
	}

	@Override
	public String toString() {
		return connection.toString();
	}

	@Override
	public boolean usingProxy() {
		return connection.usingProxy();
	}

	/**
	 * Names match case-insensitively, so "Content-Length" and "CONTENT-LENGTH" both count; a null
	 * key throws NullPointerException here, before the delegate sees it.
	 */
	private void checkAndSetContentLength(String key, String value) {
		if (key.toLowerCase().equals("content-length")) {
			this.metric.setContentLength(convertToInt(value));
		}
	}

	/**
	 * "1024" gives 1024; a value that is not a plain integer, such as "1024 " with a trailing
	 * space, "abc" or null, gives -1 instead of throwing.
	 */
	private int convertToInt(String arg) {
		int returnValue = 0;
		try {
			returnValue = Integer.valueOf(arg);
		} catch (Throwable th) {
			returnValue = -1;
		}
		return returnValue;
	}
}
