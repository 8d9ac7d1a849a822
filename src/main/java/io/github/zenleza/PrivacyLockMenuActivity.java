/*
 * Restricts the base prompt to launcher menu modes, and accepts them only when the hidden
 * getLaunchedFromPackage method reports the Pixel Launcher package.
 */
package io.github.zenleza;

import android.app.Activity;

/* Accepts the launcher menu modes only when launched from Pixel Launcher. */
public class PrivacyLockMenuActivity extends PrivacyLockActivity {
	protected boolean accepts(String value) {
		if (!"lock".equals(value) && !"unlock".equals(value) && !"recents".equals(value) && !"lockfolder".equals(value) && !"unlockfolder".equals(value) && !"folder".equals(value) && !"removeapp".equals(value) && !"removefolder".equals(value)) return false;
		// If the reflective call fails or returns another package, the request is refused.
		try { return "com.google.android.apps.nexuslauncher".equals(Activity.class.getMethod("getLaunchedFromPackage").invoke(this)); }
		catch (Throwable ignored) { return false; }
	}
}
