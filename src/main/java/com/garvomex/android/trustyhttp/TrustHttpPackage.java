/*
 * Exposes the HTTP bridge module to React Native: each time the host asks for native modules it
 * gets a new one-element list with a fresh TrustyHttpModule, and no view managers.
 */
package com.garvomex.android.trustyhttp;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ViewManager;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class TrustHttpPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Arrays.<NativeModule>asList(new TrustyHttpModule(reactContext));
    }

    @Override
    public List<ViewManager> createViewManagers(ReactApplicationContext reactContext) {
        // The package has no UI components, so it contributes an empty list.
        return Collections.emptyList();
    }

}
