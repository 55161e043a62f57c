/* Stand-in for Fresco's MemoryCacheParams (Fresco's image pipeline is not served here). */
package com.facebook.imagepipeline.cache

class MemoryCacheParams(
  val maxCacheSize: Int,
  val maxCacheEntries: Int,
  val maxEvictionQueueSize: Int,
  val maxEvictionQueueEntries: Int,
  val maxCacheEntrySize: Int,
  val paramsCheckIntervalMs: Long,
)
