/*
 * Robolectric tests for startup diagnostics: a failure recorded in one session makes the next
 * GarsaNexActivity launch forward to StartupDiagnosticsActivity, whose report can be copied and
 * whose continue button clears the pending flag. The @Before method adds a Vulkan feature so that
 * the report's device section has a known line to check.
 */
package org.garsanex.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.ApplicationExitInfo;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.FeatureInfo;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivityManager;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticsTest {
  /**
   * The test application is the StartupDiagnostics subclass, so its onCreate can be called again
   * to simulate a new process start.
   */
  private final StartupDiagnostics app = (StartupDiagnostics) RuntimeEnvironment.getApplication();

  @Before public void phoneFeatures() {
    FeatureInfo vulkan = new FeatureInfo();
    vulkan.name = "android.hardware.vulkan.level";
    vulkan.version = 1;
    shadowOf(app.getPackageManager()).addSystemAvailableFeature(vulkan);
  }

  /** The next launch shows the diagnostics screen; returns it. */
  private Activity nextLaunchShowsDiagnostics() {
    Activity launcher = Robolectric.buildActivity(GarsaNexActivity.class).setup().get();
    // With a failure pending, the launcher finishes and forwards to diagnostics instead of showing
    // its own screen.
    assertTrue(launcher.isFinishing());
    Intent shown = shadowOf(launcher).getNextStartedActivity();
    assertEquals(StartupDiagnosticsActivity.class.getName(), shown.getComponent().getClassName());
    return Robolectric.buildActivity(StartupDiagnosticsActivity.class, shown).setup().get();
  }

  @Test public void uncaughtExceptionIsReportedCopiedAndCleared() throws Exception {
    // The stage recorded before the crash is named in the report as the place of the failure.
    StartupDiagnostics.stage(app, "game running");
    // The exception escapes this thread uncaught; join waits for the thread to end before the next
    // launch is built.
    Thread thread = new Thread(() -> { throw new IllegalStateException("engine failed"); });
    thread.start();
    thread.join();
    Activity diagnostics = nextLaunchShowsDiagnostics();
    ClipboardManager clipboard = app.getSystemService(ClipboardManager.class);
    Host.click(diagnostics, "Copy report");
    String report = clipboard.getPrimaryClip().getItemAt(0).getText().toString();
    assertTrue(Host.shown(diagnostics, report));
    assertTrue(report, report.contains("App: 1.0") && report.contains("android.hardware.vulkan.level: 1")
        && report.contains("ROM prepared: false") && report.contains("Previous failure: Java failure at game running\njava.lang.IllegalStateException"));

    Host.click(diagnostics, "Continue to app");
    // The read defaults to true, so false proves that Continue cleared the flag and not that the
    // key is absent.
    assertFalse(StartupDiagnostics.prefs(app).getBoolean("pending", true));
    Intent next = shadowOf(diagnostics).getNextStartedActivity();
    assertEquals(GarsaNexActivity.class.getName(), next.getComponent().getClassName());
    assertTrue(Host.shown(Robolectric.buildActivity(GarsaNexActivity.class, next).setup().get(), "First-time setup"));
  }

  @Test public void abnormalExitSinceTheLastSessionIsReportedWithItsOwnTrace() {
    // The session id written at application start ties the faked Java failure and the exit to the
    // current session.
    long session = StartupDiagnostics.prefs(app).getLong("session", 0);
    assertTrue(session > 0);
    StartupDiagnostics.prefs(app).edit().putString("stage", "game / starting engine")
        .putString("java_failure", "the trace").putLong("java_session", session).commit();
    ShadowActivityManager manager = shadowOf(app.getSystemService(ActivityManager.class));
    manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
        .setReason(ApplicationExitInfo.REASON_CRASH_NATIVE).setStatus(6).setTimestamp(session + 1).build());
    app.onCreate();
    String report = StartupDiagnostics.report(app);
    assertTrue(report, report.contains("Previous failure: Android exit reason=5 (native crash), status=6\nLast stage: game / starting engine\nthe trace"));
    assertTrue(Host.shown(nextLaunchShowsDiagnostics(), "Copy report"));

    // An exit of the session before is reported without a trace of another session.
    StartupDiagnostics.prefs(app).edit().putBoolean("pending", false).putLong("session", session + 2).commit();
    // This ANR is stamped now plus 10 ms while the stored trace belongs to the older session id,
    // so the failure text holds only the reason (REASON_ANR is 6) and the last stage.
    manager.addApplicationExitInfo(ShadowActivityManager.ApplicationExitInfoBuilder.newBuilder().setProcessName(app.getPackageName())
        .setReason(ApplicationExitInfo.REASON_ANR).setTimestamp(System.currentTimeMillis() + 10).build());
    app.onCreate();
    // Pending was cleared above, so seeing it set again shows the new exit alone re-armed the
    // diagnostics screen.
    assertTrue(StartupDiagnostics.prefs(app).getBoolean("pending", false));
    assertEquals("Android exit reason=6 (not responding), status=0\nLast stage: game / starting engine", StartupDiagnostics.prefs(app).getString("failure", ""));
  }
}
