package com.obmedor.music;

import java.util.concurrent.atomic.AtomicInteger;

/** Request codes that are unique within the process. */
final class IdGenerator {
	/**
	 * The first code handed out is 1001.
	 */
	private static final AtomicInteger last = new AtomicInteger(1000);

	private IdGenerator() {
	}

	static int next() {
		return last.incrementAndGet();
	}
}
