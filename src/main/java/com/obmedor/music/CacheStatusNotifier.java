package com.obmedor.music;

/** A holder of cached items that reports their status changes. */
interface CacheStatusNotifier {
}
