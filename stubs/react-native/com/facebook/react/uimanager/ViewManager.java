// Stand-in for React Native's ViewManager (React Native can't load on a JVM; see README).
package com.facebook.react.uimanager;

import android.view.View;

public abstract class ViewManager<T extends View, C> {}
