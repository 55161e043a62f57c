/*
 * Sets up the app process: it configures React Native with an image pipeline sized to the device,
 * and installs app-wide services. The process name decides the path: only the main process loads
 * React Native and forwards lifecycle events. Other processes install only CampApplication, and a
 * replay process skips even that. reactHost and the process checks are lazy, so nothing is built
 * until first use.
 */
package cn.vallanor.app

import android.app.ActivityManager
import android.app.Application
import android.content.res.Configuration
import android.os.Build
import android.os.Process

import cn.vallanor.player.InstalledReplayHost
import cn.vallanor.player.ReplayBootstrap

import com.facebook.imagepipeline.backends.okhttp3.OkHttpImagePipelineConfigFactory
import com.facebook.imagepipeline.cache.MemoryCacheParams
import com.facebook.imagepipeline.core.DownsampleMode
import com.facebook.imagepipeline.core.ImagePipelineConfig
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.modules.network.OkHttpClientProvider
import com.facebook.react.shell.MainPackageConfig

import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory

import java.util.concurrent.TimeUnit

open class MainApplication : Application(), ReactApplication {

  private val replayProcess by lazy { ReplayBootstrap.isReplayProcess(this) }
  private val mainProcess by lazy {
    val processName = currentProcessName()
    // A process name that cannot be read is treated as the main process.
    processName == null || processName == packageName
  }

  override val reactHost: ReactHost by lazy {
    ExpoReactHostFactory.getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this, MainPackageConfig(imagePipelineConfig())).packages,
    )
  }

  private fun currentProcessName(): String? {
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
      return Application.getProcessName()
    }
    // Returns null rather than throwing when the service is not an ActivityManager. Before Android
    // P, the name is looked up by matching this pid.
    val activityManager = getSystemService(ACTIVITY_SERVICE) as? ActivityManager ?: return null
    return activityManager.runningAppProcesses
      ?.firstOrNull { it.pid == Process.myPid() }
      ?.processName
  }

  private fun imagePipelineConfig(): ImagePipelineConfig {
    val activityManager = getSystemService(ACTIVITY_SERVICE) as ActivityManager
    // Multiplies in Long and clamps to Int.MAX_VALUE before toInt, so a large memory class cannot
    // overflow. For example, a memory class of 256 gives 268435456 bytes.
    val maxMemory = minOf(
      activityManager.memoryClass.toLong() * 1024L * 1024L,
      Int.MAX_VALUE.toLong(),
    ).toInt()

    // Memory cache sized from the device's memory class and the process heap.
    val bitmapCacheSize =
      when {
        // Small classes get a fixed 4 or 6 MB. From 64 MB up, a quarter is used, so a class of 256
        // MB gives 64 MB.
        maxMemory < 32 * 1024 * 1024 -> 4 * 1024 * 1024
        maxMemory < 64 * 1024 * 1024 -> 6 * 1024 * 1024
        else -> maxMemory / 4
      }
    val processHeap = minOf(Runtime.getRuntime().maxMemory(), Int.MAX_VALUE.toLong()).toInt()
    val encodedCacheSize =
      if (processHeap > 16 * 1024 * 1024) processHeap / 4 * 3 else processHeap / 2
    // The first size is raised to at least bitmapCacheSize, so the total cache is never smaller
    // than the bitmap budget.
    val memoryCacheParams =
      MemoryCacheParams(
        encodedCacheSize.coerceAtLeast(bitmapCacheSize),
        BITMAP_CACHE_ENTRIES,
        bitmapCacheSize,
        Int.MAX_VALUE,
        Int.MAX_VALUE,
        TimeUnit.MINUTES.toMillis(5),
      )

    val builder =
      OkHttpImagePipelineConfigFactory.newBuilder(this, OkHttpClientProvider.createClient())
        .setDownsampleMode(DownsampleMode.AUTO)
        .setBitmapMemoryCacheParamsSupplier { memoryCacheParams }

    builder.experiment().setBinaryXmlEnabled(true)

    return builder.build()
  }

  @Throws(Exception::class)
  fun initializeReplay(runId: String) {
    InstalledReplayHost.initialize(this, runId)
  }

  override fun onCreate() {
    super.onCreate()

    // Secondary processes return early, before React Native or lifecycle dispatch is set up.
    if (!mainProcess) {
      if (!replayProcess) {
        CampApplication.install(this)
      }
      return
    }
    // The name "stable" resolves to ReleaseLevel.STABLE. The catch falls back to the same value if
    // the name is not a constant.
    val releaseLevel =
      try {
        ReleaseLevel.valueOf("stable".uppercase())
      } catch (e: IllegalArgumentException) {
        ReleaseLevel.STABLE
      }
    // Set before loadReactNative, so React Native starts with this release level.
    DefaultNewArchitectureEntryPoint.releaseLevel = releaseLevel
    CampApplication.install(this)
    EntrySync.install(this)
    ReactNativeApplicationEntryPoint.loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    // Forwards only in the main process, the only one where onApplicationCreate was dispatched.
    if (mainProcess) {
      ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
    }
  }

  private companion object {
    const val BITMAP_CACHE_ENTRIES = 2048
  }
}
