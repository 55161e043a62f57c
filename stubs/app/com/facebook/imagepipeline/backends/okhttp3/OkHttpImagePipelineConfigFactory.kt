/* Stand-in for Fresco's OkHttpImagePipelineConfigFactory (Fresco's image pipeline is not served here). */
package com.facebook.imagepipeline.backends.okhttp3

import android.content.Context
import com.facebook.imagepipeline.core.ImagePipelineConfig
import okhttp3.OkHttpClient

object OkHttpImagePipelineConfigFactory {
  @JvmStatic
  fun newBuilder(context: Context, client: OkHttpClient): ImagePipelineConfig.Builder =
    ImagePipelineConfig.Builder(context)
}
