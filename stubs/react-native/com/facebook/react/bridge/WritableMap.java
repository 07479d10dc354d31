// Stand-in for React Native's WritableMap (see README, "Stand-ins"): the members this project calls.
package com.facebook.react.bridge;

public interface WritableMap extends ReadableMap {
  void putInt(String key, int value);

  void putString(String key, String value);
}
