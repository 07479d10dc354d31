// Stand-in for React Native's Promise (see README, "Stand-ins"): the members this project calls.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String message);

  void reject(Throwable throwable);
}
