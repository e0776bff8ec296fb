// Stand-in for React Native's ReactNativeHost (React Native can't load on a JVM; see README).
package com.facebook.react;

import android.app.Application;
import java.util.List;

/** Holds the app's one ReactInstanceManager, made on first use from the app's packages. */
public abstract class ReactNativeHost {
  private final Application application;
  private ReactInstanceManager reactInstanceManager;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public synchronized ReactInstanceManager getReactInstanceManager() {
    if (reactInstanceManager == null) {
      reactInstanceManager = new ReactInstanceManager(application, this);
    }
    return reactInstanceManager;
  }

  /** Destroys the instance: its modules are invalidated and JS is no longer alive. */
  public synchronized void clear() {
    if (reactInstanceManager != null) {
      reactInstanceManager.destroy();
      reactInstanceManager = null;
    }
  }

  protected String getJSMainModuleName() {
    return "index.android";
  }

  public abstract boolean getUseDeveloperSupport();

  protected abstract List<ReactPackage> getPackages();
}
