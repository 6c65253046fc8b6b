/*
 * Wraps an HttpsURLConnection, forwards each call to it and feeds one HTTPCall metric along the
 * way. The first successful connect is timed with a separate HTTPConnectionCall, and after it the
 * metric is started and given that connect time. getInputStream and getOutputStream connect
 * through this path and hand back streams wrapped to count traffic, completing the metric if
 * anything fails. Timeouts set here are also recorded on the metric. Most other methods, including
 * equals, hashCode and toString, simply answer as the wrapped connection does.
 */
package com.zoho.instrument.https;

import com.zoho.instrument.http.HTTPCall;
import com.zoho.instrument.http.HTTPConnectionCall;
import com.zoho.instrument.http.InputStreamWrapper;
import com.zoho.instrument.http.OutputStreamWrapper;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.URL;
import java.security.Permission;
import java.security.Principal;
import java.security.cert.Certificate;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLPeerUnverifiedException;
import javax.net.ssl.SSLSocketFactory;

public class ExtendedHttpsURLConnection extends HttpsURLConnection {
	/**
	 * Every shown method reads or changes this connection; the state set up by super(u) is never
	 * consulted.
	 */
	private HttpsURLConnection connection;
	/**
	 * Shared with the stream wrappers: it is started after the first successful connect, given the
	 * connect time and timeouts, and completed on an IOException from the stream getters.
	 */
	private HTTPCall metric;
	/**
	 * Private flag that hides URLConnection's protected connected field. It turns true only after
	 * a timed connect succeeds, so a failed attempt is timed afresh on the next call.
	 */
	private boolean connected = false;

	public ExtendedHttpsURLConnection(URL u, HttpsURLConnection connection, HTTPCall metric) {
		super(u);
		this.connection = connection;
		this.metric = metric;

	}

	public void addRequestProperty(String key, String value) {
		connection.addRequestProperty(key, value);
	}

	/**
	 * Times only the first successful connect. Once connected, later calls just forward to the
	 * inner connection, whose own connect is ignored when the connection is already open.
	 */
	public void connect() throws IOException {
		if (connected) {
			connection.connect();
			return;
		}
		// A new timer is built from the metric's URL for each attempt, so each try is measured on
		// its own.
		HTTPConnectionCall call = HTTPConnectionCall.newInstance(metric.getURLObject());
		try {
			call.start();
			connection.connect();
			call.complete();
			connected = true;
		} catch (IOException exc) {
			connected = false;
			call.complete(exc);
			// The metric never started: it is timed from the failure, after the connection call.
			metric.setActualStartTime(System.currentTimeMillis());
			throw exc;
		} finally {
			// Reached with connected true only on success, since the catch leaves it false. The
			// metric is then started and given the measured connect duration, exactly once per
			// wrapper.
			if (connected) {
				metric.start();
				metric.setConnectTime(call.getDuration());
			}
		}
	}

	public void disconnect() {
		connection.disconnect();
	}

	/**
	 * equals, hashCode and toString all answer as the inner connection would, not by this
	 * wrapper's own identity.
	 */
	public boolean equals(Object obj) {
		return connection.equals(obj);
	}

	public boolean getAllowUserInteraction() {
		return connection.getAllowUserInteraction();
	}

	public String getCipherSuite() {
		return connection.getCipherSuite();
	}

	public int getConnectTimeout() {
		return connection.getConnectTimeout();
	}

	public Object getContent() throws IOException {
		return connection.getContent();
	}

	@SuppressWarnings("all")
	public Object getContent(Class[] classes) throws IOException {
		return connection.getContent(classes);
	}

	public String getContentEncoding() {
		return connection.getContentEncoding();
	}

	public int getContentLength() {
		return connection.getContentLength();
	}

	public String getContentType() {
		return connection.getContentType();
	}

	public long getDate() {
		return connection.getDate();
	}

	public boolean getDefaultUseCaches() {
		return connection.getDefaultUseCaches();
	}

	public boolean getDoInput() {
		return connection.getDoInput();
	}

	public boolean getDoOutput() {
		return connection.getDoOutput();
	}

	/**
	 * Null passes through when there is no error body. Unlike getInputStream, this neither
	 * connects first nor reports a failure to the metric.
	 */
	public InputStream getErrorStream() {
		InputStream in = connection.getErrorStream();
		if (in != null) {
			in = new InputStreamWrapper(in, metric, this);
		}
		return in;
	}

	public long getExpiration() {
		return connection.getExpiration();
	}

	public String getHeaderField(int index) {
		return connection.getHeaderField(index);
	}

	public String getHeaderField(String name) {
		return connection.getHeaderField(name);
	}

	public long getHeaderFieldDate(String name, long Default) {
		return connection.getHeaderFieldDate(name, Default);
	}

	public int getHeaderFieldInt(String key, int Default) {
		return connection.getHeaderFieldInt(key, Default);
	}

	public String getHeaderFieldKey(int index) {
		return connection.getHeaderFieldKey(index);
	}

	@SuppressWarnings("all")
	public Map<String, List<String>> getHeaderFields() {
		return connection.getHeaderFields();
	}

	public HostnameVerifier getHostnameVerifier() {
		return connection.getHostnameVerifier();
	}

	public long getIfModifiedSince() {
		return connection.getIfModifiedSince();
	}

	/**
	 * Connects through this wrapper first, so the metric is started and the connect timed before
	 * any body is read. An IOException from either step completes the metric with that error and
	 * is rethrown. The stream wrapper gets this connection as well as the metric.
	 */
	public InputStream getInputStream() throws IOException {
		try {
			connect();
			InputStream in = connection.getInputStream();
			return new InputStreamWrapper(in, metric, this);
		} catch (IOException excp) {
			metric.complete(excp);
			throw excp;

		}
	}

	public boolean getInstanceFollowRedirects() {
		return connection.getInstanceFollowRedirects();
	}

	public long getLastModified() {
		return connection.getLastModified();
	}

	public Certificate[] getLocalCertificates() {
		return connection.getLocalCertificates();
	}

	public Principal getLocalPrincipal() {
		return connection.getLocalPrincipal();
	}

	/**
	 * Same order as getInputStream. The returned OutputStreamWrapper adds written bytes to the
	 * metric and reports its own write, flush or close failures.
	 */
	public OutputStream getOutputStream() throws IOException {
		try {
			connect();
			OutputStream out = connection.getOutputStream();
			return new OutputStreamWrapper(out, metric);
		} catch (IOException excp) {
			metric.complete(excp);
			throw excp;

		}
	}

	public Principal getPeerPrincipal() throws SSLPeerUnverifiedException {
		return connection.getPeerPrincipal();
	}

	public Permission getPermission() throws IOException {
		return connection.getPermission();
	}

	public int getReadTimeout() {
		return connection.getReadTimeout();
	}

	public String getRequestMethod() {
		return connection.getRequestMethod();
	}

	@SuppressWarnings("all")
	public Map<String, List<String>> getRequestProperties() {
		return connection.getRequestProperties();
	}

	public String getRequestProperty(String field) {
		return connection.getRequestProperty(field);
	}

	/**
	 * Goes straight to the inner connection, not through connect, so no connect timing or metric
	 * start happens here.
	 */
	public int getResponseCode() throws IOException {
		return connection.getResponseCode();
	}

	public String getResponseMessage() throws IOException {
		return connection.getResponseMessage();
	}

	public SSLSocketFactory getSSLSocketFactory() {
		return connection.getSSLSocketFactory();
	}

	public Certificate[] getServerCertificates() throws SSLPeerUnverifiedException {
		return connection.getServerCertificates();
	}

	public URL getURL() {
		return connection.getURL();
	}

	public boolean getUseCaches() {
		return connection.getUseCaches();
	}

	public int hashCode() {
		return connection.hashCode();
	}

	public void setAllowUserInteraction(boolean newval) {
		connection.setAllowUserInteraction(newval);
	}

	public void setChunkedStreamingMode(int chunklen) {
		connection.setChunkedStreamingMode(chunklen);
	}

	public void setConnectTimeout(int timeoutMillis) {
		// The timeout is recorded on the metric as well as applied to the connection;
		// setReadTimeout does the same for the read timeout.
		metric.setConnectionTimeout(timeoutMillis);
		connection.setConnectTimeout(timeoutMillis);
	}

	public void setDefaultUseCaches(boolean newval) {
		connection.setDefaultUseCaches(newval);
	}

	public void setDoInput(boolean newval) {
		connection.setDoInput(newval);
	}

	public void setDoOutput(boolean newval) {
		connection.setDoOutput(newval);
	}

	public void setFixedLengthStreamingMode(int contentLength) {
		connection.setFixedLengthStreamingMode(contentLength);
	}

	public void setHostnameVerifier(HostnameVerifier v) {
		connection.setHostnameVerifier(v);
	}

	public void setIfModifiedSince(long newval) {
		connection.setIfModifiedSince(newval);
	}

	public void setInstanceFollowRedirects(boolean followRedirects) {
		connection.setInstanceFollowRedirects(followRedirects);
	}

	public void setReadTimeout(int timeoutMillis) {
		metric.setReadTimeout(timeoutMillis);
		connection.setReadTimeout(timeoutMillis);
	}

	public void setRequestMethod(String method) throws ProtocolException {
		connection.setRequestMethod(method);
	}

	public void setRequestProperty(String field, String newValue) {
		connection.setRequestProperty(field, newValue);
	}

	public void setSSLSocketFactory(SSLSocketFactory sf) {
		connection.setSSLSocketFactory(sf);
	}

	public void setUseCaches(boolean newval) {
		connection.setUseCaches(newval);
	}

	public String toString() {
		return connection.toString();
	}

	public boolean usingProxy() {
		return connection.usingProxy();
	}

}
