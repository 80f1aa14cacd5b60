/*
 * Records how far startup got and any uncaught Java failure in private preferences, then on the
 * next launch of the main process turns that record into a report. onCreate reads the previous
 * session's start time before overwriting it. It matches the system's recorded exit for that
 * session and, if failure() stamped a Java trace with the same session value, appends that trace.
 * A report found this way is marked pending. recover() lets an activity divert to the diagnostics
 * screen while a report is pending, and report() assembles the device, memory, graphics-feature
 * and failure text that screen shows.
 */
package org.garsanex.android;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.ApplicationExitInfo;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;

public final class StartupDiagnostics extends Application {
	static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences("startup-diagnostics", MODE_PRIVATE);
	}

	/**
	 * Uses commit rather than apply so the stage is written to disk before returning, and survives
	 * a crash that follows immediately.
	 */
	static void stage(Context context, String stage) {
		prefs(context).edit().putString("stage", stage).commit();
	}

	@Override public void onCreate() {
		super.onCreate();
		// Processes whose name differs from the package name return here, so only the main process
		// stamps sessions and installs the handler.
		if (!getPackageName().equals(getProcessName())) return;
		var preferences = prefs(this);
		// Start time of the previous main-process session; 0 when none was ever recorded, which
		// skips the exit lookup below.
		long lastSession = preferences.getLong("session", 0);
		String exitReport = "";
		// Exit-reason history needs API level R (30).
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R && lastSession > 0) {
			try {
				for (var exit : getSystemService(ActivityManager.class).getHistoricalProcessExitReasons(null, 0, 12)) {
					// Only exits of the main process at or after the previous session's start
					// belong to that session.
					if (getPackageName().equals(exit.getProcessName()) && exit.getTimestamp() >= lastSession) {
						int reason = exit.getReason();
						if (reason == ApplicationExitInfo.REASON_ANR || reason == ApplicationExitInfo.REASON_CRASH
								|| reason == ApplicationExitInfo.REASON_CRASH_NATIVE
								|| reason == ApplicationExitInfo.REASON_INITIALIZATION_FAILURE
								|| reason == ApplicationExitInfo.REASON_LOW_MEMORY) {
							exitReport = "Android exit reason=" + reason + " (" + exitName(reason) + "), status=" + exit.getStatus()
									+ "\nLast stage: " + preferences.getString("stage", "unknown");
						}
						// Stops at the first matching record even when its reason is not a listed
						// failure, so later records are never examined.
						break;
					}
				}
			} catch (RuntimeException ignored) {}
		}
		// The Java trace is appended only when failure() ran during that same session, e.g.
		// lastSession and java_session both 1700000000000; the -1 default never matches.
		if (!exitReport.isEmpty() && preferences.getLong("java_session", -1) == lastSession) {
			exitReport += "\n" + preferences.getString("java_failure", "");
		}
		// Overwrites the session only after it was read above, so the next launch compares against
		// this start time.
		var edit = preferences.edit().putLong("session", System.currentTimeMillis());
		// Without a new failure the stored failure text and pending flag are left as they were.
		if (!exitReport.isEmpty()) edit.putString("failure", exitReport).putBoolean("pending", true);
		edit.commit();
		var previous = Thread.getDefaultUncaughtExceptionHandler();
		Thread.setDefaultUncaughtExceptionHandler((thread, error) -> {
			// Errors while recording are swallowed so the previous handler still runs.
			try { failure(this, error); } catch (Throwable ignored) {}
			// With no earlier handler, the process is killed and exit status 10 is requested.
			if (previous != null) previous.uncaughtException(thread, error);
			else { android.os.Process.killProcess(android.os.Process.myPid()); System.exit(10); }
		});
	}

	/**
	 * Turns the listed exit reasons into readable labels; any other value gives "other".
	 */
	private static String exitName(int reason) {
		return switch (reason) {
			case ApplicationExitInfo.REASON_CRASH_NATIVE -> "native crash";
			case ApplicationExitInfo.REASON_CRASH -> "Java crash";
			case ApplicationExitInfo.REASON_ANR -> "not responding";
			case ApplicationExitInfo.REASON_LOW_MEMORY -> "low memory";
			case ApplicationExitInfo.REASON_INITIALIZATION_FAILURE -> "initialization failure";
			default -> "other";
		};
	}

	/**
	 * Stores the report twice: "failure" is what the screen shows, and "java_failure" is merged
	 * into the exit report on the next launch. Both are stamped with the current session value.
	 */
	static void failure(Context context, Throwable error) {
		String report = "Java failure at " + prefs(context).getString("stage", "unknown")
				+ "\n" + StartupReport.exception(error);
		prefs(context).edit()
				.putString("failure", report).putString("java_failure", report)
				.putLong("java_session", prefs(context).getLong("session", 0))
				.putBoolean("pending", true)
				.commit();
	}

	/**
	 * Returns true after starting the diagnostics screen and finishing the caller, which should
	 * then stop its own startup; the flag is cleared only from that screen.
	 */
	static boolean recover(Activity activity) {
		if (!prefs(activity).getBoolean("pending", false)) return false;
		activity.startActivity(new Intent(activity, StartupDiagnosticsActivity.class));
		activity.finish();
		return true;
	}

	static String report(Context context) {
		// Version stays "unknown" when the package lookup fails.
		String version = "unknown"; try {
			version = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException ignored) {}
		var text = new StringBuilder("Ocarina ReTuned startup report\n")
				.append("App: ").append(version).append("\nDevice: ").append(Build.MANUFACTURER)
				.append(' ').append(Build.MODEL).append("\nAndroid API: ").append(Build.VERSION.SDK_INT)
				.append("\nABI: ").append(Arrays.toString(Build.SUPPORTED_ABIS));
		var memory = new ActivityManager.MemoryInfo(); context.getSystemService(ActivityManager.class).getMemoryInfo(memory);
		// Dividing by 1048576 (1024 × 1024) gives MiB, e.g. 4294967296 bytes → 4096.
		text.append("\nRAM MiB: ").append(memory.totalMem / 1048576).append("; available MiB: ").append(memory.availMem / 1048576);
		// Only the vulkan version and level features are listed, with their advertised version
		// numbers.
		for (FeatureInfo feature : context.getPackageManager().getSystemAvailableFeatures()) {
			if ("android.hardware.vulkan.version".equals(feature.name) || "android.hardware.vulkan.level".equals(feature.name))
				text.append('\n').append(feature.name).append(": ").append(feature.version);
		}
		// The fallback text is shown when no failure was ever stored.
		text.append("\nVulkan values are system-advertised capabilities, not a driver test.")
				.append("\nROM prepared: ").append(RomSetupActivity.ready(context))
				.append("\nCurrent stage: ").append(prefs(context).getString("stage", "unknown"))
				.append("\nPrevious failure: ").append(prefs(context).getString("failure",
						"No failure captured. Android 10 cannot report prior native exit reasons."));
		return text.toString();
	}
}
