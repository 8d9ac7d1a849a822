/*
 * Shows a system authentication prompt for an app, a folder or a launcher request, and acts on the
 * outcome once. onCreate checks the mode and target from the intent extras, and onResume starts a
 * biometric prompt. After three failed matches, the Pin button or certain errors, toCredential
 * hands over to a device-credential prompt. A generation counter, shared by every prompt callback,
 * toCredential and done, drops callbacks from prompts that were cancelled or replaced. success
 * acts per mode: it sends a broadcast, starts the wrapped IntentSender or rewrites a secure
 * setting on a worker thread, and each of its paths ends in done, which finishes the activity at
 * most once.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.ActivityOptions;
import android.app.KeyguardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.hardware.biometrics.BiometricPrompt;
import android.os.Bundle;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;

/* Confirms the user with BiometricPrompt, falling back to the device credential. */
public class PrivacyLockActivity extends Activity {
	/**
	 * Authenticator masks for setAllowedAuthenticators: the first prompt allows only BIOMETRIC_ANY
	 * and the fallback prompt only DEVICE_CREDENTIAL, so the two prompts offer different methods.
	 */
	private static final int DEVICE_CREDENTIAL = 0x00008000, BIOMETRIC_ANY = 0x000000FF;
	/**
	 * Local copies of BiometricPrompt error codes: onAuthenticationError sends these six to the
	 * credential prompt, and any other code ends the request with failure.
	 */
	private static final int ERROR_HW_UNAVAILABLE = 1, ERROR_NEGATIVE_BUTTON = 13, ERROR_HW_NOT_PRESENT = 12, ERROR_NO_BIOMETRICS = 11, ERROR_LOCKOUT = 7, ERROR_LOCKOUT_PERMANENT = 9;
	private String mode, pkg, folder, label;
	private CancellationSignal signal;
	/**
	 * finished makes done run its body once and stops late callbacks from acting; started keeps
	 * later resumes from opening a second prompt.
	 */
	private boolean finished, started;
	/**
	 * failures counts rejected biometric matches of the current prompt; generation is bumped
	 * whenever a prompt is abandoned, and each callback compares it with the value it captured.
	 */
	private int failures, generation;
	private final Handler main = new Handler(Looper.getMainLooper());
	/**
	 * Prompt callbacks are posted to the main thread, so they read and write the same fields as
	 * the lifecycle methods without locking.
	 */
	private final Executor onMain = new Executor() { public void execute(Runnable r) { main.post(r); } };
	/**
	 * Folder modes target a folder key instead of a package; they decide which extra onCreate
	 * checks and which setting success rewrites.
	 */
	private boolean folderMode() { return "lockfolder".equals(mode) || "unlockfolder".equals(mode) || "folder".equals(mode) || "removefolder".equals(mode); }
	/**
	 * The modes this class serves; a subclass overrides this to allow others, and onCreate fails
	 * at once on anything else, including a missing mode.
	 */
	protected boolean accepts(String value) { return "open".equals(value) || "cover".equals(value) || "confirm".equals(value); }
	/**
	 * Returns the reason extra only when it is one of the five known values, so any other text
	 * counts as no reason: it gets the generic description and still lets success mark the app
	 * unlocked.
	 */
	private String reason() { String reason = getIntent().getStringExtra("zenleza_reason"); return "uninstall".equals(reason) || "disable".equals(reason) || "pause".equals(reason) || "uninstall_core".equals(reason) || "disable_core".equals(reason) ? reason : null; }
	@Override protected void onCreate(Bundle saved) {
		super.onCreate(saved); quiet(); Intent intent = getIntent(); mode = intent.getStringExtra("zenleza_mode"); pkg = intent.getStringExtra("zenleza_package");
		if (!accepts(mode)) { done(false); return; }
		if (folderMode()) {
			// An invalid folder key ends the activity with failure before any prompt is shown.
			folder = intent.getStringExtra("zenleza_folder"); if (!PrivacyFolders.validKey(folder)) { done(false); return; }
			// The name is only used as the prompt title: a missing or blank name becomes Folder,
			// and a 75-character name is cut to its first 60 characters.
			String name = intent.getStringExtra("zenleza_folder_name"); if (name == null || name.trim().isEmpty()) name = "Folder"; if (name.length() > 60) name = name.substring(0, 60); label = name;
		} else { if (!PrivacyLock.validPackage(pkg)) { done(false); return; } label = labelOf(pkg); }
		// Cover mode hides whatever is behind it with black at alpha 0xF2 and, where the platform
		// has setBlurBehindRadius, a 60 dp blur; at density 3 that is 180 px.
		if ("cover".equals(mode)) { getWindow().setBackgroundDrawable(new ColorDrawable(0xF2000000)); try {
			WindowManager.LayoutParams params = getWindow().getAttributes();
			params.flags |= WindowManager.LayoutParams.FLAG_BLUR_BEHIND;
			// Called through reflection, so platforms without the method throw into the empty
			// catch and keep just the dark background.
			WindowManager.LayoutParams.class.getMethod("setBlurBehindRadius", int.class).invoke(params, Math.round(60f * getResources().getDisplayMetrics().density));
			getWindow().setAttributes(params);
		} catch (Throwable ignored) {} }
	}
	private void quiet() {
		// Makes the window edge to edge with transparent bars, no dim and no window animation; the
		// two reflective calls only succeed on newer platforms, and any failure leaves the default
		// window.
		try { Window w = getWindow(); w.setStatusBarColor(Color.TRANSPARENT); w.setNavigationBarColor(Color.TRANSPARENT); w.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS | WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN | WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS); w.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND); WindowManager.LayoutParams wl = w.getAttributes(); wl.windowAnimations = 0; w.setAttributes(wl); try { Window.class.getMethod("setDecorFitsSystemWindows", boolean.class).invoke(w, Boolean.FALSE); } catch (Throwable ignored) {} try { Window.class.getMethod("setNavigationBarContrastEnforced", boolean.class).invoke(w, Boolean.FALSE); } catch (Throwable ignored) {} w.getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
		} catch (Throwable ignored) {} noTransition();
	}
	private void noTransition() {
		// Where overrideActivityTransition exists, both the open (0) and close (1) transitions are
		// set to none; overridePendingTransition(0, 0) runs in every case as the fallback.
		try { Method override = Activity.class.getMethod("overrideActivityTransition", int.class, int.class, int.class); override.invoke(this, 0, 0, 0); override.invoke(this, 1, 0, 0); }
		catch (Throwable ignored) {} overridePendingTransition(0, 0);
	}
	@Override protected void onResume() {
		// started means the prompt begins only on the first resume; later resumes do nothing, and
		// finished skips the prompt when onCreate already failed.
		super.onResume(); if (started || finished) return; started = true; KeyguardManager keyguard = (KeyguardManager) getSystemService(KEYGUARD_SERVICE);
		// Without a secure lock screen no prompt can be checked, so open still launches its target
		// and confirm reports success, while every other mode fails.
		if (keyguard == null || !keyguard.isDeviceSecure()) { AppToast.makeText(this, "Set a screen lock first to lock apps", Toast.LENGTH_LONG).show(); if ("open".equals(mode)) proceed(); else if ("confirm".equals(mode)) success(); else done(false); return; }
		fingerprint();
	}
	/**
	 * Falls back to the package name when the app cannot be found or has no label.
	 */
	private String labelOf(String app) { try { PackageManager manager = getPackageManager(); return String.valueOf(manager.getApplicationLabel(manager.getApplicationInfo(app, 0))); } catch (Throwable e) { return app; } }
	/**
	 * Menu modes are checked before the reason extra, so a lock request that also carries a reason
	 * still shows the lock text.
	 */
	private String why() { if ("lockfolder".equals(mode)) return "Confirm it's you to lock this folder"; if ("unlockfolder".equals(mode)) return "Confirm it's you to unlock this folder"; if ("lock".equals(mode)) return "Confirm it's you to lock this app"; if ("unlock".equals(mode)) return "Confirm it's you to unlock this app"; if ("removeapp".equals(mode)) return "Confirm it's you to remove this app"; if ("removefolder".equals(mode)) return "Confirm it's you to remove this folder"; String reason = reason(); if ("uninstall".equals(reason)) return "Confirm it's you to uninstall this app"; if ("disable".equals(reason)) return "Confirm it's you to disable this app"; if ("pause".equals(reason)) return "Confirm it's you to pause this app"; if ("uninstall_core".equals(reason)) return "Confirm it's you to uninstall this core app"; if ("disable_core".equals(reason)) return "Confirm it's you to disable this core app"; return "Please authenticate to proceed"; }
	private void fingerprint() {
		try {
			// The negative button, labelled Pin, switches to the credential prompt instead of
			// cancelling; setConfirmationRequired(false) lets a passive biometric match succeed
			// without an extra tap.
			BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this).setTitle(label).setDescription(why()).setAllowedAuthenticators(BIOMETRIC_ANY).setConfirmationRequired(false); builder.setNegativeButton("Pin", onMain, new DialogInterface.OnClickListener() { public void onClick(DialogInterface dialog, int which) { toCredential(); } });
			// Each prompt gets a fresh generation and a zeroed failure count, and its callbacks
			// act only while that generation is still current.
			BiometricPrompt prompt = builder.build(); signal = new CancellationSignal(); failures = 0; final int mine = ++generation;
			prompt.authenticate(signal, onMain, new BiometricPrompt.AuthenticationCallback() {
				// Three rejected matches move to the credential prompt: failures 1 and 2 are only
				// counted, and the third calls toCredential.
				public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult r) { if (mine == generation) success(); } public void onAuthenticationFailed() { if (mine != generation) return; failures += 1; if (failures >= 3) toCredential(); }
				// Pin, lockout, no enrolled biometrics and missing or unavailable hardware all
				// fall back to the credential prompt; any other error, such as a user cancel,
				// fails the request.
				public void onAuthenticationError(int code, CharSequence text) { if (mine != generation || finished) return; if (code == ERROR_NEGATIVE_BUTTON || code == ERROR_LOCKOUT || code == ERROR_LOCKOUT_PERMANENT || code == ERROR_NO_BIOMETRICS || code == ERROR_HW_NOT_PRESENT || code == ERROR_HW_UNAVAILABLE) toCredential(); else done(false); }
			});
		} catch (Throwable error) { credential(); }
	}

	/**
	 * Bumps generation before cancelling, so the cancelled prompt's error callback is dropped
	 * instead of failing the request. The credential prompt opens 250 ms later, and only if
	 * nothing, such as done or another toCredential, bumped generation in between.
	 */
	private void toCredential() { if (finished) return; final int next = ++generation; try { if (signal != null) signal.cancel(); } catch (Throwable ignored) {} main.postDelayed(new Runnable() { public void run() { if (next == generation) credential(); } }, 250L); }

	private void credential() {
		if (finished) return;
		try {
			// This does not bump generation: it reuses the value toCredential already set, so only
			// a later toCredential or done can turn this prompt's callbacks off.
			BiometricPrompt.Builder builder = new BiometricPrompt.Builder(this).setTitle(label).setDescription(why()).setAllowedAuthenticators(DEVICE_CREDENTIAL); BiometricPrompt prompt = builder.build(); signal = new CancellationSignal(); final int mine = generation;
			prompt.authenticate(signal, onMain, new BiometricPrompt.AuthenticationCallback() {
				public void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult result) { if (mine == generation) success(); }
				// Any credential error, including a cancel, ends with failure; there is no further
				// fallback.
				public void onAuthenticationError(int code, CharSequence text) { if (mine == generation && !finished) done(false); }
			});
		} catch (Throwable error) { AppToast.makeText(this, "Could not check your screen lock", Toast.LENGTH_SHORT).show(); done(false); }
	}

	private void success() {
		// A second success, or one arriving after done, is ignored.
		if (finished) return;
		if ("removefolder".equals(mode)) {
			final String token = getIntent().getStringExtra("zenleza_token"); final String key = folder;
			new Thread(new Runnable() { public void run() { try {
				// Reads the folder list and writes it back only if the key was in it; an emptied
				// list deletes the setting instead of storing an empty value.
				List<String> out = Root.run("settings get secure zenleza_privacy_folders"); Set<String> folders = PrivacyLock.parse(out == null || out.isEmpty() ? null : out.get(0));
				// The launcher gets REMOVE_OK and the activity succeeds whatever the write did,
				// because any exception is swallowed before the post.
				if (folders.remove(key)) { String value = PrivacyLock.join(folders); Root.run(value.isEmpty() ? "settings delete secure zenleza_privacy_folders" : "settings put secure zenleza_privacy_folders '" + value + "'"); } } catch (Throwable ignored) {} main.post(new Runnable() { public void run() { try { sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_REMOVE_OK").setPackage("com.google.android.apps.nexuslauncher").putExtra("zenleza_token", token)); } catch (Throwable ignored) {} done(true); } }); } }, "ZenleZaFolderUnlock").start(); return;
		}
		// Removing an app only needs confirmation: the launcher gets REMOVE_OK with the request
		// token.
		if ("removeapp".equals(mode) || "removefolder".equals(mode)) { try { sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_REMOVE_OK").setPackage("com.google.android.apps.nexuslauncher").putExtra("zenleza_token", getIntent().getStringExtra("zenleza_token"))); } catch (Throwable ignored) {} done(true); return; }
		// On success APP_LOCK_CONFIRMED carries no zenleza_ok extra; done sends the same action
		// with zenleza_ok false on failure.
		if ("confirm".equals(mode)) { try { sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_CONFIRMED").setPackage("android").putExtra("zenleza_token", getIntent().getStringExtra("zenleza_token"))); } catch (Throwable ignored) {} done(true); return; }
		// Tells the launcher the package is unlocked, except when a reason is set, so confirming
		// an uninstall, disable or pause does not count as opening the app.
		if (reason() == null && ("open".equals(mode) || "recents".equals(mode) || "cover".equals(mode))) { try { if (PrivacyLock.validPackage(pkg)) sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_UNLOCKED").setPackage("com.google.android.apps.nexuslauncher").putExtra("zenleza_package", pkg)); } catch (Throwable ignored) {} }
		if ("open".equals(mode)) { proceed(); return; }
		// Recents sends two notices: OPENED with the package to the system package, and RECENTS_OK
		// with the token to the launcher.
		if ("recents".equals(mode)) { try { sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_OPENED").setPackage("android").putExtra("zenleza_package", pkg)); } catch (Throwable ignored) {} try { sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_RECENTS_OK").setPackage("com.google.android.apps.nexuslauncher").putExtra("zenleza_token", getIntent().getStringExtra("zenleza_token"))); } catch (Throwable ignored) {} done(true); return; }
		if ("cover".equals(mode)) { try { sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_OPENED").setPackage("android").putExtra("zenleza_package", pkg)); } catch (Throwable ignored) {} done(true); return; }
		if ("folder".equals(mode)) { try { sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_FOLDER_OK").setPackage("com.google.android.apps.nexuslauncher").putExtra("zenleza_token", getIntent().getStringExtra("zenleza_token"))); } catch (Throwable ignored) {} done(true); return; }
		// Only lock and unlock for apps and folders reach here; lock is true for the two lock
		// modes, and key and item pick the setting and its entry.
		final boolean lock = "lock".equals(mode) || "lockfolder".equals(mode); final String key = folderMode() ? "zenleza_privacy_folders" : "zenleza_privacy_apps"; final String item = folderMode() ? folder : pkg;
		// On a worker thread, adds or removes the entry, then writes the set back or deletes the
		// setting when it is empty; adding an entry that is already present leaves the set as it
		// was. Saving counts only when the write returns non-null, and the toast and done then run
		// on the main thread.
		new Thread(new Runnable() { public void run() { boolean saved = false; try { java.util.List<String> out = Root.run("settings get secure " + key); Set<String> set = PrivacyLock.parse(out == null || out.isEmpty() ? null : out.get(0)); if (lock) set.add(item); else set.remove(item); String value = PrivacyLock.join(set); saved = Root.run(value.isEmpty() ? "settings delete secure " + key : "settings put secure " + key + " '" + value + "'") != null; } catch (Throwable ignored) {} final boolean result = saved; main.post(new Runnable() { public void run() { AppToast.makeText(PrivacyLockActivity.this, !result ? "Could not save. Is root allowed for Pixel Suite?" : (lock ? label + " is locked" : label + " is unlocked"), Toast.LENGTH_SHORT).show(); done(result); } }); } }, "ZenleZaAppLockSave").start();
	}
	/**
	 * If the wrapped extra is an IntentSender, it is started with background activity starts
	 * allowed where the platform supports it, and a pending result is forwarded to it; done(true)
	 * follows even when there is nothing to start or the start fails.
	 */
	private void proceed() { Parcelable next = getIntent().getParcelableExtra(Intent.EXTRA_INTENT); if (next instanceof IntentSender) { Bundle options = null; try { ActivityOptions o = ActivityOptions.makeBasic(); ActivityOptions.class.getMethod("setPendingIntentBackgroundActivityStartMode", int.class).invoke(o, 1); options = o.toBundle(); } catch (Throwable ignored) {} try { int flags = (getCallingActivity() != null || (getIntent().getFlags() & Intent.FLAG_ACTIVITY_FORWARD_RESULT) != 0) ? Intent.FLAG_ACTIVITY_FORWARD_RESULT : 0; startIntentSender((IntentSender) next, null, flags, flags, 0, options); } catch (Throwable ignored) {} } done(true); }
	/**
	 * Runs once. On failure, remove modes send REMOVE_NO, confirm sends a false confirmation, and
	 * cover opens the home screen so the covered app stays hidden. Bumping generation and
	 * cancelling the prompt silence any callback or delayed credential call still pending. A
	 * successful open sets no result, so a result forwarded to the started target is not
	 * overwritten.
	 */
	private void done(boolean ok) { if (finished) return; finished = true; if (!ok && ("removefolder".equals(mode) || "removeapp".equals(mode))) { try { sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_REMOVE_NO").setPackage("com.google.android.apps.nexuslauncher").putExtra("zenleza_token", getIntent().getStringExtra("zenleza_token"))); } catch (Throwable ignored) {} } if (!ok && "confirm".equals(mode)) { try { sendBroadcast(new Intent("io.github.zenleza.APP_LOCK_CONFIRMED").setPackage("android").putExtra("zenleza_token", getIntent().getStringExtra("zenleza_token")).putExtra("zenleza_ok", false)); } catch (Throwable ignored) {} } generation += 1; try { if (signal != null) signal.cancel(); } catch (Throwable ignored) {} if (!ok && "cover".equals(mode)) { try { startActivity(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_HOME).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)); } catch (Throwable ignored) {} } if (!"open".equals(mode) || !ok) setResult(ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED); finish(); noTransition(); }
	/**
	 * Back counts as a failed authentication.
	 */
	@Override public void onBackPressed() { done(false); }
}
