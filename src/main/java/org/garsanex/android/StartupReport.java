/*
 * Formats a throwable and at most three causes. Each is shown as its class name followed by up to
 * twelve frames written "class.method:line"; messages are not included.
 */
package org.garsanex.android;

final class StartupReport {
	static String exception(Throwable error) {
		var text = new StringBuilder();
		for (int depth = 0; error != null && depth < 4; depth++, error = error.getCause()) {
			text.append(error.getClass().getName()).append('\n');
			var frames = error.getStackTrace();
			for (int index = 0; index < Math.min(frames.length, 12); index++) {
				var frame = frames[index];
				text.append("  ").append(frame.getClassName()).append('.').append(frame.getMethodName())
						.append(':').append(frame.getLineNumber()).append('\n');
			}
		}
		return text.toString();
	}
}
