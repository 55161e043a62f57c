/* Stand-in for React Native's OkHttpClientProvider (React Native is not served here). */
package com.facebook.react.modules.network

import okhttp3.OkHttpClient

object OkHttpClientProvider {
  @JvmStatic
  fun createClient(): OkHttpClient = OkHttpClient()
}
