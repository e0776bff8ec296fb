// Stand-in for React Native's ReactActivity (React Native can't load on a JVM; see README).
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

/**
 * Forwards onCreate, onResume and onDestroy to a delegate it makes in onCreate, so
 * getReactActivityDelegate gives null before then, unlike React Native, whose constructor makes
 * it.
 */
public abstract class ReactActivity extends Activity {
  private ReactActivityDelegate delegate;

  protected String getMainComponentName() {
    return null;
  }

  protected ReactActivityDelegate createReactActivityDelegate() {
    return new ReactActivityDelegate(this, getMainComponentName());
  }

  public ReactActivityDelegate getReactActivityDelegate() {
    return delegate;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    delegate = createReactActivityDelegate();
    delegate.onCreate(savedInstanceState);
  }

  @Override
  protected void onResume() {
    super.onResume();
    delegate.onResume();
  }

  @Override
  protected void onDestroy() {
    delegate.onDestroy();
    super.onDestroy();
  }
}
