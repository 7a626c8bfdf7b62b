/* Stand-in for React Native, the host that loads this module; its bridge needs Android-only native libraries. */
package com.facebook.react.bridge;

/** A module that JavaScript reaches under its name. */
public interface NativeModule {
    String getName();
}
