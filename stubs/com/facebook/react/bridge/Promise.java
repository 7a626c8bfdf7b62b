/* Stand-in for React Native, the host that loads this module; its bridge needs Android-only native libraries. */
package com.facebook.react.bridge;

/** The JavaScript promise a module method settles. */
public interface Promise {
    void resolve(Object value);
}
