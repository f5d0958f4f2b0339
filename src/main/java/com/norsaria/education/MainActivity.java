/*
 * Starts the Capacitor bridge activity, registering the exam-mode plugin before the bridge is
 * created.
 */
package com.norsaria.education;

import android.os.Bundle;

import com.getcapacitor.BridgeActivity;

public class MainActivity extends BridgeActivity {
  @Override
  public void onCreate(Bundle savedInstanceState) {
    registerPlugin(ExamModePlugin.class);
    super.onCreate(savedInstanceState);
  }
}
