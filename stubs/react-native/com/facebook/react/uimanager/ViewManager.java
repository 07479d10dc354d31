// Stand-in for React Native's ViewManager (see README, "Stand-ins"): only named, never made here.
package com.facebook.react.uimanager;

public abstract class ViewManager {
}
