/*
 * Builds the diagnostics screen in code: a title, a short explanation, the report in a scrollable
 * selectable text view, a copy button and a continue button. Continuing clears the pending flag
 * that made StartupDiagnostics.recover() redirect here, then opens the main activity.
 */
package org.garsanex.android;

import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

public final class StartupDiagnosticsActivity extends Activity {
	@Override public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		var root = new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
		root.setPadding(24, 24, 24, 24);
		var title = new TextView(this); title.setText("Ocarina ReTuned diagnostics");
		title.setTextSize(24); root.addView(title);
		var text = new TextView(this);
		text.setText("If the app closed unexpectedly, copy this report into your issue. Nothing is sent automatically. Your ROM and saves are unchanged.");
		root.addView(text);
		// Built once per creation, so the copied text is exactly what is displayed even if
		// preferences change later.
		String report = StartupDiagnostics.report(this);
		var scroll = new ScrollView(this); var body = new TextView(this); body.setText(report);
		body.setTextIsSelectable(true); scroll.addView(body);
		// Height 0 with weight 1 gives the scroll view the leftover space, so the buttons stay
		// visible.
		root.addView(scroll, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1));
		var copy = new Button(this); copy.setText("Copy report"); copy.setOnClickListener(v -> {
			var clipboard = getSystemService(ClipboardManager.class);
			clipboard.setPrimaryClip(ClipData.newPlainText("Startup report", report));
			Toast.makeText(this, "Report copied", Toast.LENGTH_SHORT).show();
		});
		root.addView(copy);
		var continueButton = new Button(this); continueButton.setText("Continue to app");
		continueButton.setOnClickListener(v -> {
			// The pending flag must be cleared before continuing, otherwise recover() would send
			// the app straight back here; commit makes the write synchronous.
			StartupDiagnostics.prefs(this).edit().putBoolean("pending", false).commit();
			// Finishing removes this screen, so back does not return to it.
			startActivity(new Intent(this, GarsaNexActivity.class)); finish();
		});
		root.addView(continueButton); setContentView(root);
	}
}
