/* Stand-in for React Native, the host that loads this module; its bridge needs Android-only native libraries. */
package com.facebook.react.bridge;

public interface WritableMap {
    void putString(String key, String value);
}
