// Stand-in for React Native's ReadableMap (see README, "Stand-ins"): the members this project calls.
package com.facebook.react.bridge;

import java.util.Iterator;
import java.util.Map;

public interface ReadableMap {
  Iterator<Map.Entry<String, Object>> getEntryIterator();
}
