/*
 * Exposes one uni-app JavaScript method, run off the UI thread, that returns a fixed version
 * string.
 */
package cn.torsara.we_devtools;

import io.dcloud.feature.uniapp.annotation.UniJSMethod;
import io.dcloud.feature.uniapp.common.UniModule;

public class WeUniModule extends UniModule {
  @UniJSMethod(uiThread = false)
  public String version() {
    return "1.0.0";
  }
}
