/*
 * Exposes UpiLauncherModule to React Native as this package's only native module, and contributes
 * no view managers.
 */
package com.zalsavel.upi

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.uimanager.ViewManager

class UpiLauncherPackage : ReactPackage {
  /**
   * Each call builds a new module instance bound to the context passed in.
   */
  override fun createNativeModules(ctx: ReactApplicationContext): List<NativeModule> =
    listOf(UpiLauncherModule(ctx))

  override fun createViewManagers(ctx: ReactApplicationContext): List<ViewManager<*, *>> =
    emptyList()
}
