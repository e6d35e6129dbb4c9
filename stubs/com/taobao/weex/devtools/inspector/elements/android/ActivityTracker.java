// Stand-in for the Weex devtools' activity tracker: does nothing.
package com.taobao.weex.devtools.inspector.elements.android;

import android.app.Application;

public class ActivityTracker {
    private static final ActivityTracker sInstance = new ActivityTracker();

    public static ActivityTracker get() {
        return sInstance;
    }

    public void beginTrackingIfPossible(Application application) {
    }
}
