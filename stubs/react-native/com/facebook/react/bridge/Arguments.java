// Stand-in for React Native's Arguments (see README, "Stand-ins"): React Native's own map needs
// its JNI library, which runs on Android devices only, so this one keeps its entries in Java.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

public final class Arguments {
  private Arguments() {
  }

  public static WritableMap createMap() {
    return new WritableMap() {
      private final Map<String, Object> entries = new LinkedHashMap<>();

      @Override
      public void putInt(String key, int value) {
        entries.put(key, value);
      }

      @Override
      public void putString(String key, String value) {
        entries.put(key, value);
      }

      @Override
      public Iterator<Map.Entry<String, Object>> getEntryIterator() {
        return entries.entrySet().iterator();
      }

      @Override
      public String toString() {
        return entries.toString();
      }
    };
  }
}
