// Stand-in for React Native's ReactContextBaseJavaModule (see README, "Stand-ins").
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }
}
