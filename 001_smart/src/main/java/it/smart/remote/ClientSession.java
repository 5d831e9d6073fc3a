package it.smart.remote;

import java.util.concurrent.atomic.AtomicInteger;

/**
 * One remote client's session on the AladdinMultiServer.
 */
public class ClientSession {

	private static final AtomicInteger counter = new AtomicInteger();
	private final String sessionId = String.valueOf(counter.incrementAndGet());

	public String getSessionId() {
		return sessionId;
	}

	/** Releases what the session holds. */
	public void disconnect() {
		throw new UnsupportedOperationException("TODO");
	}
}
