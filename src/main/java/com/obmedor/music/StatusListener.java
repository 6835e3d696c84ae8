/*
 * Callback that receives a key together with its new cache status.
 */
package com.obmedor.music;

interface StatusListener {
	void onStatusChanged(String key, CacheItem.Status status);
}
