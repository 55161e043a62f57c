/*
 * Stand-in for the PackageList that React Native's autolinking generates at build time. As
 * autolinking does, it lists the core package and the Expo modules named by the project's
 * expo-module.config.json (put on the class path by the build).
 */
package com.facebook.react

import android.app.Application
import com.facebook.react.shell.MainPackageConfig
import expo.modules.ExpoModulesPackage
import expo.modules.kotlin.modules.Module
import org.json.JSONObject

class PackageList(private val application: Application, private val config: MainPackageConfig) {
  val packages: ArrayList<ReactPackage>
    get() = arrayListOf(MainReactPackage(config), ExpoModulesPackage(expoModules()))

  private fun expoModules(): List<Class<out Module>> {
    val text = PackageList::class.java.classLoader!!.getResourceAsStream(CONFIG)
      ?.use { it.readBytes().toString(Charsets.UTF_8) } ?: return emptyList()
    val names = JSONObject(text).getJSONObject("android").getJSONArray("modules")
    return (0 until names.length()).map {
      Class.forName(names.getString(it), true, application.classLoader).asSubclass(Module::class.java)
    }
  }

  private companion object {
    const val CONFIG = "expo-module.config.json"
  }
}
