/* Stand-in for Fresco's Supplier (Fresco's image pipeline is not served here). */
package com.facebook.common.internal

fun interface Supplier<T> {
  fun get(): T
}
