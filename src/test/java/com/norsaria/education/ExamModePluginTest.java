/*
 * Robolectric tests drive the exam-mode plugin through the same JSON message path the web layer
 * uses, then inspect the reply data, the window flags and the requested orientation. Each test
 * builds a fresh MainActivity, sends calls through call(), and leaves exam mode afterwards. A call
 * counter shared across call() invocations gives each message its own callbackId, so each reply
 * can be matched to its request. One test swaps in a shadow activity whose lock-task start throws,
 * so the refused path can be checked.
 */
package com.norsaria.education;

import static android.view.WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
import static android.view.WindowManager.LayoutParams.FLAG_SECURE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.os.Looper;
import android.provider.Settings;

import com.getcapacitor.MessageHandler;

import java.time.Duration;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class ExamModePluginTest {
  private ActivityController<MainActivity> controller;
  private MainActivity activity;
  /**
   * Bumped once per call() so every message in a test carries a distinct callbackId.
   */
  private int calls;

  @Before
  public void start() {
    controller = Robolectric.buildActivity(MainActivity.class).setup();
    activity = controller.get();
  }

  /** Exam mode is static in the plugin, so it would outlive the test's activity. */
  @After
  public void leaveExamMode() throws Exception {
    call("exit");
  }

  /** Posts a call as Capacitor's web layer does, runs the app for up to 30 s and returns the data it resolves with. */
  private JSONObject call(String method) throws Exception {
    // Pre-increment makes the first id "1", then "2", and so on.
    String callbackId = String.valueOf(++calls);
    ShadowWebView webView = shadowOf(activity.getBridge().getWebView());
    ((MessageHandler) webView.getJavascriptInterface("androidBridge")).postMessage(
      "{\"type\":\"message\",\"callbackId\":\"" + callbackId + "\",\"pluginId\":\"ExamMode\",\"methodName\":\"" + method + "\",\"options\":{}}"
    );
    // Each round idles every looper for 200 ms, so 150 rounds cap the wait at 30 s. The loop stops
    // early once the last evaluated script names this callbackId. Idling all loopers, not just the
    // main one, lets work posted to background threads finish.
    for (int i = 0; i < 150 && !String.valueOf(webView.getLastEvaluatedJavascript()).contains("\"callbackId\":\"" + callbackId + "\""); i++) {
      for (Looper looper : ShadowLooper.getAllLoopers()) shadowOf(looper).idleFor(Duration.ofMillis(200));
    }
    String js = webView.getLastEvaluatedJavascript();
    // The reply is a script call whose single argument is the JSON object, so the text between the
    // first '(' and the last ')' is parsed. If the wait ran out, this may be another call's reply,
    // and the callbackId check below fails.
    JSONObject answer = new JSONObject(js.substring(js.indexOf('(') + 1, js.lastIndexOf(')')));
    assertEquals(callbackId, answer.getString("callbackId"));
    assertEquals(true, answer.getBoolean("success"));
    // Null when the plugin resolved without data.
    return answer.optJSONObject("data");
  }

  private int windowFlags() {
    // Masks out every other window flag so tests compare only these two. Both set gives
    // FLAG_SECURE | FLAG_KEEP_SCREEN_ON; neither gives 0.
    return activity.getWindow().getAttributes().flags & (FLAG_SECURE | FLAG_KEEP_SCREEN_ON);
  }

  private void assertStatus(String mode, boolean secure, JSONObject status) throws Exception {
    assertEquals(true, status.getBoolean("native"));
    assertEquals(mode, status.getString("mode"));
    assertEquals(secure, status.getBoolean("secure"));
  }

  @Test
  public void enterLocksTheTaskAndSecuresTheWindow() throws Exception {
    assertStatus("locked", true, call("enter"));
    assertEquals(FLAG_SECURE | FLAG_KEEP_SCREEN_ON, windowFlags());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_LOCKED, activity.getRequestedOrientation());
  }

  @Test
  public void exitStopsLockTaskAndClearsTheWindow() throws Exception {
    call("enter");
    assertStatus("none", false, call("exit"));
    assertEquals(0, windowFlags());
    assertEquals(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED, activity.getRequestedOrientation());
  }

  @Test
  public void statusReportsTheLockTaskMode() throws Exception {
    assertStatus("none", false, call("status"));
    call("enter");
    assertStatus("locked", true, call("status"));
  }

  @Test
  public void protectContentSetsThenClearsTheFlags() throws Exception {
    call("protectContent");
    assertEquals(FLAG_SECURE | FLAG_KEEP_SCREEN_ON, windowFlags());
    call("unprotectContent");
    assertEquals(0, windowFlags());
  }

  @Test
  public void deviceInfoUsesTheAndroidId() throws Exception {
    Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc123");
    ShadowBuild.setManufacturer("Acme");
    ShadowBuild.setModel("Tab 7");
    JSONObject info = call("deviceInfo");
    assertEquals("android:abc123", info.getString("fingerprint"));
    assertEquals("Acme Tab 7", info.getString("label"));
    assertEquals("android-app", info.getString("platform"));
  }

  @Test
  public void resumeReappliesTheExamUi() throws Exception {
    call("enter");
    // Drops the flags by hand so the pause and resume cycle has to restore them.
    activity.getWindow().clearFlags(FLAG_SECURE | FLAG_KEEP_SCREEN_ON);
    controller.pause().resume();
    assertEquals(FLAG_SECURE | FLAG_KEEP_SCREEN_ON, windowFlags());
  }

  @Test
  public void protectContentAndExamModeKeepTheFlagsTheOtherNeeds() throws Exception {
    call("protectContent");
    call("enter");
    call("exit");
    assertEquals(FLAG_SECURE | FLAG_KEEP_SCREEN_ON, windowFlags());
    call("enter");
    call("unprotectContent");
    assertEquals(FLAG_SECURE | FLAG_KEEP_SCREEN_ON, windowFlags());
  }

  @Test
  public void deviceInfoWithoutAndroidIdKeepsAGeneratedId() throws Exception {
    String fingerprint = call("deviceInfo").getString("fingerprint");
    assertNotEquals("android:", fingerprint);
    assertEquals(fingerprint, call("deviceInfo").getString("fingerprint"));
  }

  /**
   * Makes startLockTask throw SecurityException so enter meets a refusal.
   */
  @Implements(Activity.class)
  public static class ShadowRefusingActivity extends ShadowActivity {
    @Implementation
    protected void startLockTask() {
      throw new SecurityException("refused");
    }
  }

  @Test
  @Config(shadows = ShadowRefusingActivity.class)
  public void enterRefusedResolvesUnlockedOnceThePollGivesUp() throws Exception {
    // Focus is delivered before enter. The reply must still succeed, reporting mode "none" and an
    // unsecured window.
    controller.windowFocusChanged(true);
    assertStatus("none", false, call("enter"));
  }
}
