// Stand-in for React Native's ReactActivityDelegate (React Native can't load on a JVM; see
// README). Its root view is empty: the JS UI is not part of this project.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  protected ReactNativeHost getReactNativeHost() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost();
  }

  public void onCreate(Bundle savedInstanceState) {
    getReactNativeHost().getReactInstanceManager().onHostResume(activity);
    activity.setContentView(new FrameLayout(activity));
  }

  public void onResume() {
    getReactNativeHost().getReactInstanceManager().onHostResume(activity);
  }

  public void onDestroy() {
    getReactNativeHost().getReactInstanceManager().onHostDestroy(activity);
  }
}
