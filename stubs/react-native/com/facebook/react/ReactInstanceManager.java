// Stand-in for React Native's ReactInstanceManager: the host's part of starting the native
// modules. It runs no JavaScript (React Native can't load on a JVM; see README).
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import androidx.annotation.Nullable;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

public class ReactInstanceManager {
  private final Application application;
  private final ReactNativeHost host;
  private @Nullable ReactApplicationContext currentReactContext;

  ReactInstanceManager(Application application, ReactNativeHost host) {
    this.application = application;
    this.host = host;
  }

  public synchronized @Nullable ReactApplicationContext getCurrentReactContext() {
    return currentReactContext;
  }

  /** Creates the context and its modules on first use, then makes the activity current. */
  public synchronized void onHostResume(Activity activity) {
    if (currentReactContext == null) {
      ReactApplicationContext context = new ReactApplicationContext(application);
      for (ReactPackage reactPackage : host.getPackages()) {
        for (NativeModule module : reactPackage.createNativeModules(context)) {
          context.addNativeModule(module);
        }
      }
      context.initializeModules();
      currentReactContext = context;
    }
    currentReactContext.setCurrentActivity(activity);
  }

  public synchronized void onHostDestroy(Activity activity) {
    if (currentReactContext != null && currentReactContext.getCurrentActivity() == activity) {
      currentReactContext.setCurrentActivity(null);
    }
  }

  synchronized void destroy() {
    if (currentReactContext != null) {
      currentReactContext.destroy();
      currentReactContext = null;
    }
  }
}
