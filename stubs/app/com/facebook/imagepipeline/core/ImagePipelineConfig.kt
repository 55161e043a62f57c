/*
 * Stand-in for the Fresco image pipeline classes that MainApplication configures (Fresco's image
 * pipeline is not served here). It keeps the settings; nothing decodes images.
 */
package com.facebook.imagepipeline.core

import android.content.Context
import com.facebook.common.internal.Supplier
import com.facebook.imagepipeline.cache.MemoryCacheParams

enum class DownsampleMode { ALWAYS, AUTO, NEVER }

class ImagePipelineConfig private constructor(builder: Builder) {
  val context: Context = builder.context
  val downsampleMode: DownsampleMode = builder.downsampleMode
  /**
   * The supplier is read once at build here, while Fresco keeps the supplier and asks it again
   * over time.
   */
  val bitmapMemoryCacheParams: MemoryCacheParams? = builder.cacheParams?.get()
  val binaryXmlEnabled: Boolean = builder.experiments.binaryXmlEnabled

  class Builder(internal val context: Context) {
    internal var downsampleMode = DownsampleMode.AUTO
    internal var cacheParams: Supplier<MemoryCacheParams>? = null
    internal val experiments = ImagePipelineExperiments.Builder(this)

    fun setDownsampleMode(mode: DownsampleMode): Builder = apply { downsampleMode = mode }

    fun setBitmapMemoryCacheParamsSupplier(supplier: Supplier<MemoryCacheParams>): Builder =
      apply { cacheParams = supplier }

    fun experiment(): ImagePipelineExperiments.Builder = experiments

    fun build(): ImagePipelineConfig = ImagePipelineConfig(this)
  }
}

class ImagePipelineExperiments {
  class Builder(private val owner: ImagePipelineConfig.Builder) {
    internal var binaryXmlEnabled = false

    fun setBinaryXmlEnabled(enabled: Boolean): ImagePipelineConfig.Builder =
      owner.also { binaryXmlEnabled = enabled }
  }
}
