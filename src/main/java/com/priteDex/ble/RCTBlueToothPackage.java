/*
 * Registers the Bluetooth native module with React Native. createNativeModules builds one
 * RCTBlueToothModule on the given context and returns it in an immutable one-element list.
 */
package com.priteDex.ble;

import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.NativeModule;
import com.facebook.react.bridge.ReactApplicationContext;

import java.util.Collections;
import java.util.List;

/** Hands RCTBlueToothModule to React Native. */
public class RCTBlueToothPackage implements ReactPackage {
    @Override
    public List<NativeModule> createNativeModules(ReactApplicationContext reactContext) {
        return Collections.<NativeModule>singletonList(new RCTBlueToothModule(reactContext));
    }
}
