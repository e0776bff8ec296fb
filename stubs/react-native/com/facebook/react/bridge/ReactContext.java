// Stand-in for React Native's ReactContext (React Native can't load on a JVM; see README). In
// place of the JS side it keeps what the modules emit, in order, for a caller to read.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import androidx.annotation.Nullable;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class ReactContext extends ContextWrapper {
  private final Map<String, NativeModule> nativeModules = new LinkedHashMap<>();
  private final List<Object[]> emittedEvents = new CopyOnWriteArrayList<>();
  private volatile boolean active;
  private volatile @Nullable Activity currentActivity;

  public ReactContext(Context base) {
    super(base);
  }

  public void addNativeModule(NativeModule module) {
    nativeModules.put(module.getName(), module);
  }

  /** The module that JS reaches as NativeModules[name], or null. */
  public @Nullable NativeModule getNativeModule(String name) {
    return nativeModules.get(name);
  }

  public Collection<NativeModule> getNativeModules() {
    return new ArrayList<>(nativeModules.values());
  }

  public void initializeModules() {
    active = true;
    for (NativeModule module : getNativeModules()) module.initialize();
  }

  public void destroy() {
    for (NativeModule module : getNativeModules()) module.invalidate();
    active = false;
  }

  public boolean hasActiveReactInstance() {
    return active;
  }

  public @Nullable Activity getCurrentActivity() {
    return currentActivity;
  }

  public void setCurrentActivity(@Nullable Activity activity) {
    currentActivity = activity;
  }

  /** Each event that reached JS as {eventName, data}. */
  public List<Object[]> getEmittedEvents() {
    return emittedEvents;
  }

  /** A JS module whose calls (emit(eventName, data)) are kept as emitted events. */
  @SuppressWarnings("unchecked")
  public <T> T getJSModule(Class<T> jsInterface) {
    if (!active) throw new IllegalStateException("No active React instance for " + jsInterface);
    return (T) Proxy.newProxyInstance(jsInterface.getClassLoader(), new Class<?>[] {jsInterface},
        (proxy, method, args) -> {
          if (method.getDeclaringClass() == Object.class) return method.invoke(this, args);
          emittedEvents.add(args);
          return null;
        });
  }
}
