package com.obmedor.music;

/** How podcast audio is played. */
enum StreamType {
	/**
	 * The only value, and also the default when no preference is stored.
	 */
	STREAM
}
