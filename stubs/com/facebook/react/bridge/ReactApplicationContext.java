/* Stand-in for React Native, the host that loads this module; its bridge needs Android-only native libraries. */
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.ContextWrapper;

/** The application's context, which also knows the Activity that hosts React Native. */
public class ReactApplicationContext extends ContextWrapper {
    private final Activity currentActivity;

    public ReactApplicationContext(Activity activity) {
        super(activity.getApplicationContext());
        this.currentActivity = activity;
    }

    public Activity getCurrentActivity() {
        return currentActivity;
    }
}
