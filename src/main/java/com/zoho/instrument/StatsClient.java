/*
 * Contract for a client that connects to a host and port and sends data.
 */
package com.zoho.instrument;

import java.nio.ByteBuffer;

public interface StatsClient {
	public void initialize(String host, int port) throws Exception;

	public void send() throws Exception;

	public ByteBuffer getByteBuffer();

	public void sendDataToServer(Object data) throws Exception;

}
