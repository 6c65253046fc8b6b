package com.zoho.instrument.agent;

import java.io.IOException;

/**
 * Test class that the agent rewrites as the BCI XML of AgentTest says.
 */
public class AgentSample {

	/**
	 * Tests check these results after rewriting, so the agent must keep each body's return value.
	 */
	public String lookup(String key) {
		return "value-" + key;
	}

	public void fail() throws IOException {
		throw new IOException("disk");
	}

	public void crash() {
		throw new IllegalStateException("boom");
	}

	public void open() {
	}

	public int read(int bytes) {
		return bytes;
	}

	public void close() {
	}

	public void tag() {
	}
}
