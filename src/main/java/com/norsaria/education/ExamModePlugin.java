/*
 * Exposes an exam lockdown to the web layer as a Capacitor plugin. enter turns on screen
 * protection, locks orientation, hides the system bars and asks for lock task mode, then waits for
 * polling to show the outcome before resolving; exit undoes both. A static exam flag, which other
 * classes in the package can read, and a per-instance content-protection flag decide which window
 * flags stay on. When the activity resumes, handleOnResume reapplies whichever protection is
 * active. Each status reply reads the live lock task state, so secure is true only while exam mode
 * is on and the system reports a lock.
 */
package com.norsaria.education;

import android.app.ActivityManager;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.os.Build;
import android.view.Window;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;

import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.UUID;

@CapacitorPlugin(name = "ExamMode")
public class ExamModePlugin extends Plugin {
  /**
   * Static and volatile so isExamModeActive reads the latest value without a plugin instance, from
   * any thread.
   */
  private static volatile boolean examModeActive = false;
  /**
   * Lets FLAG_SECURE and keep-screen-on survive exit, independently of exam mode.
   */
  private boolean protectedContentActive = false;

  static boolean isExamModeActive() {
    return examModeActive;
  }

  @PluginMethod
  public void enter(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      examModeActive = true;
      applySecureExamUi();

      try {
        getActivity().startLockTask();
      } catch (RuntimeException ignored) {
        // Lock task may be refused; the reported status shows the resulting mode.
      }

      // Resolution is left to the poll, because lock task may start later or need the user to
      // confirm pinning.
      pollForLockTaskResult(call, 0, false);
    });
  }

  @PluginMethod
  public void exit(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      examModeActive = false;

      try {
        // stopLockTask is only attempted when some lock is reported.
        if (getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
          getActivity().stopLockTask();
        }
      } catch (RuntimeException ignored) {
        // Still clear the UI restrictions below.
      }

      clearSecureExamUi();
      call.resolve(buildStatus());
    });
  }

  @PluginMethod
  public void status(final PluginCall call) {
    call.resolve(buildStatus());
  }

  @PluginMethod
  public void protectContent(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      protectedContentActive = true;
      applyProtectedContentUi();
      call.resolve();
    });
  }

  @PluginMethod
  public void unprotectContent(final PluginCall call) {
    getActivity().runOnUiThread(() -> {
      protectedContentActive = false;
      // Exam mode needs these flags too, so they stay until exit, which clears them unless content
      // protection was turned back on.
      if (!examModeActive) {
        clearProtectedContentUi();
      }
      call.resolve();
    });
  }

  @PluginMethod
  public void deviceInfo(final PluginCall call) {
    String androidId = android.provider.Settings.Secure.getString(
      getContext().getContentResolver(),
      android.provider.Settings.Secure.ANDROID_ID
    );

    // With no usable ANDROID_ID, a UUID is generated once and kept in private preferences, so
    // later calls return the same fingerprint.
    if (androidId == null || androidId.trim().isEmpty()) {
      android.content.SharedPreferences preferences = getContext().getSharedPreferences("norsaria_device_security", Context.MODE_PRIVATE);
      androidId = preferences.getString("fallback_device_id", "");
      if (androidId.isEmpty()) {
        androidId = UUID.randomUUID().toString();
        preferences.edit().putString("fallback_device_id", androidId).apply();
      }
    }

    JSObject result = new JSObject();
    result.put("fingerprint", "android:" + androidId);
    result.put("label", (Build.MANUFACTURER + " " + Build.MODEL).trim());
    result.put("platform", "android-app");
    call.resolve(result);
  }

  @Override
  protected void handleOnResume() {
    super.handleOnResume();
    // The exam UI already includes the content flags, so only one branch is needed.
    if (examModeActive) {
      getActivity().runOnUiThread(this::applySecureExamUi);
    } else if (protectedContentActive) {
      getActivity().runOnUiThread(this::applyProtectedContentUi);
    }
  }

  private void applySecureExamUi() {
    Window window = getActivity().getWindow();
    applyProtectedContentUi();
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LOCKED);
    // Content is laid out behind the bars before they are hidden; a swipe shows them only briefly.
    WindowCompat.setDecorFitsSystemWindows(window, false);
    WindowInsetsControllerCompat controller = WindowCompat.getInsetsController(window, window.getDecorView());
    controller.setSystemBarsBehavior(WindowInsetsControllerCompat.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE);
    controller.hide(WindowInsetsCompat.Type.systemBars());
  }

  private void clearSecureExamUi() {
    Window window = getActivity().getWindow();
    // Keeps the content flags when protectContent was requested on its own.
    if (!protectedContentActive) {
      clearProtectedContentUi();
    }
    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    WindowCompat.getInsetsController(window, window.getDecorView()).show(WindowInsetsCompat.Type.systemBars());
    WindowCompat.setDecorFitsSystemWindows(window, true);
  }

  private void applyProtectedContentUi() {
    Window window = getActivity().getWindow();
    window.addFlags(
      WindowManager.LayoutParams.FLAG_SECURE
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );
  }

  private void clearProtectedContentUi() {
    Window window = getActivity().getWindow();
    window.clearFlags(
      WindowManager.LayoutParams.FLAG_SECURE
        | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
    );
  }

  private int getLockTaskModeState() {
    ActivityManager activityManager = (ActivityManager) getContext().getSystemService(Context.ACTIVITY_SERVICE);
    // A missing service counts as no lock, so status reports none and exit skips stopLockTask.
    if (activityManager == null) return ActivityManager.LOCK_TASK_MODE_NONE;
    return activityManager.getLockTaskModeState();
  }

  // Polls until lock task becomes active, the window regains focus after having lost it,
  // or 100 attempts pass while the window keeps focus.
  private void pollForLockTaskResult(final PluginCall call, final int attempts, final boolean focusLost) {
    if (getLockTaskModeState() != ActivityManager.LOCK_TASK_MODE_NONE) {
      call.resolve(buildStatus());
      return;
    }

    boolean focused = getActivity().getWindow().getDecorView().hasWindowFocus();
    boolean nextFocusLost = focusLost || !focused;
    // Early rejection needs focus lost and then regained, as when a pinning prompt is dismissed.
    // For example, attempt 0 unfocused, attempt 1 focused (still under 2, keep polling), attempt 2
    // focused gives a resolve with mode none. The timeout case is 100 attempts at 200 ms, about 20
    // s, with focus never lost. While focus stays lost, there is no attempt limit.
    boolean canRejectEarly = nextFocusLost && focused && attempts >= 2;
    boolean canTimeout = !nextFocusLost && focused && attempts >= 100;

    if (canRejectEarly || canTimeout) {
      call.resolve(buildStatus());
      return;
    }

    // Posting on the decor view keeps each retry on the UI thread, carrying the count and focus
    // history forward.
    getActivity().getWindow().getDecorView().postDelayed(() -> pollForLockTaskResult(call, attempts + 1, nextFocusLost), 200);
  }

  private JSObject buildStatus() {
    int state = getLockTaskModeState();
    String mode = "none";
    // Any other state, including NONE, leaves the mode as none.
    if (state == ActivityManager.LOCK_TASK_MODE_LOCKED) mode = "locked";
    else if (state == ActivityManager.LOCK_TASK_MODE_PINNED) mode = "pinned";

    JSObject result = new JSObject();
    result.put("native", true);
    result.put("mode", mode);
    // Exam mode on with pinning refused reports mode none and secure false.
    result.put("secure", examModeActive && state != ActivityManager.LOCK_TASK_MODE_NONE);
    return result;
  }
}
