// Stand-in for the uni-app runtime's helper that names the app (its folder under Android/data).
package io.dcloud.common.util;

import android.content.Context;

public class RuningAcitvityUtil {
    public static String getAppName(Context context) {
        return context.getPackageName();
    }
}
