// Stand-in for React Native's NativeModule (see README, "Stand-ins"): the members this project calls.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();
}
