/*
 * Stand-in for React Native's ReactActivityDelegate. It gives the activity the root view where
 * the JavaScript component would render and reports the activity's resume and pause to the host.
 */
package com.facebook.react;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public Activity getActivity() {
    return activity;
  }

  public void onCreate(Bundle savedInstanceState) {
    FrameLayout root = new FrameLayout(activity);
    root.setContentDescription(mainComponentName);
    activity.setContentView(root);
  }

  public void onResume() {
    ReactHost host = host();
    if (host != null) host.onHostResume(activity);
  }

  public void onPause() {
    ReactHost host = host();
    if (host != null) host.onHostPause(activity);
  }

  public void onDestroy() {
    ReactHost host = host();
    if (host != null) host.onHostDestroy(activity);
  }

  private ReactHost host() {
    Application app = activity.getApplication();
    return app instanceof ReactApplication ? ((ReactApplication) app).getReactHost() : null;
  }
}
