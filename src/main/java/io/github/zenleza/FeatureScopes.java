/*
 * Maps a settings key to a note that lists the app scopes a feature needs, each as a bullet with a
 * bold label and its package name, followed by setup steps such as rebooting. get compares the key
 * against fixed literals in order and returns the first matching note; a null key, "home",
 * "google_apps" and any unlisted key give null. doNotAnnoy builds one note in two forms, with or
 * without an IMS entry. Lines within a note are joined by a single newline, and a blank line
 * separates the list from trailing instructions.
 */
package io.github.zenleza;

/**
 * Holds only static methods; the private constructor keeps it from being instantiated.
 */
final class FeatureScopes {
    private FeatureScopes() {
    }

    /**
     * With withIms the note lists two packages and says to select both; without it, one package
     * and "Select it". Both forms end with the same reboot instruction.
     */
    static String doNotAnnoy(boolean withIms) {
        if (withIms) {
            return "• **IMS Stack** (com.android.imsstack)\n"
                    + "• **Phone Services** (com.android.phone)\n\nSelect both, then reboot. Later toggle changes apply instantly.";
        }
        return "• **Phone Services** (com.android.phone)\n\nSelect it, then reboot. Later toggle changes apply instantly.";
    }

    /**
     * Returns null where no scope note should be shown, so callers must handle null.
     */
    static String get(String key) {
        // Each test calls equals on the literal, so a null key is safe here even though the
        // explicit null check comes later.
        if ("zenleza_navbuttons".equals(key)) {
            return "• **Pixel Launcher** (com.google.android.apps.nexuslauncher) — navigation buttons beside the gesture bar\n"
                    + "• **Gboard** (com.google.android.inputmethod.latin) — keyboard dismiss button\n"
                    + "• **FUTO Keyboard** (org.futo.inputmethod.latin / org.futo.inputmethod.latin.playstore / org.futo.inputmethod.latin.unstable) — keyboard dismiss button";
        }
        // Null and "home" both mean no note.
        if (key == null || "home".equals(key)) return null;
        // These four keys need only the system framework scope.
        if ("zenleza_double_tap_sleep".equals(key)
                || "zenleza_tap_check".equals(key)
                || "powertorch_double_press".equals(key)
                || "threefingershot_enabled".equals(key)) {
            return "• **System Framework** (system)";
        }
        // Same two-scope note for "voldowncam_enabled" and the "buttons" group key.
        if ("voldowncam_enabled".equals(key) || "buttons".equals(key)) {
            return "• **System Framework** (system)\n• **System UI** (com.android.systemui)";
        }
        if ("zenleza_screen_record_tidy".equals(key)) {
            return "• **System UI** (com.android.systemui)";
        }
        // Both screenshot editor options share one note that warns the editor restarts when the
        // option changes.
        if ("zenleza_screenshot_free_crop".equals(key)
                || "zenleza_screenshot_doodles".equals(key)) {
            return "• **Pixel Studio** (com.google.android.apps.pixel.creativeassistant) — screenshot editor\n\nSave your edits first; changing this option restarts the editor.";
        }
        if ("zenleza_photos_doodles".equals(key)) {
            return "• **Google Photos** (com.google.android.apps.photos) — photo editor\n\nSave your edits first; changing this option restarts Photos.";
        }
        // Group key listing both editor packages that its child keys name separately.
        if ("doodles".equals(key)) {
            return "• **Pixel Studio** (com.google.android.apps.pixel.creativeassistant) — screenshots\n"
                    + "• **Google Photos** (com.google.android.apps.photos) — photos";
        }
        // Group note that pairs each package with the part of the gesture features it handles.
        if ("gestures".equals(key)) {
            return "• **System Framework** (system) — wake, sleep and screenshots\n"
                    + "• **Pixel Launcher** (com.google.android.apps.nexuslauncher) — app dragging\n"
                    + "• **System UI** (com.android.systemui) — recording controls\n"
                    + "• **Pixel Studio** (com.google.android.apps.pixel.creativeassistant) — screenshot cropping";
        }
        // The note starts with the text from SettingsScrollEdges.scopeNote(), so whatever that
        // returns sits directly before the first bullet, and it ends with optional editor scopes
        // and a reboot step.
        if ("zenleza_super_dark".equals(key)) {
            return SettingsScrollEdges.scopeNote()
                    + "• **System UI** (com.android.systemui)\n"
                    + "• **Pixel Launcher** (com.google.android.apps.nexuslauncher)\n"
                    + "• **Google** (com.google.android.googlequicksearchbox)\n"
                    + "• **Gboard** (com.google.android.inputmethod.latin)\n"
                    + "• **Settings** (com.android.settings)\n"
                    + "• **Settings Services** (com.google.android.settings.intelligence)\n"
                    + "• **Package installer** (com.google.android.packageinstaller / com.android.packageinstaller)\n\n"
                    + "For editor styling, also select **Pixel Studio** (com.google.android.apps.pixel.creativeassistant) and **Google Photos** (com.google.android.apps.photos). Reboot after adding scopes.";
        }
        // Uses the same scopeNote prefix and refers readers to the separate Super Dark note for
        // its extra scopes.
        if ("themes".equals(key)) {
            return SettingsScrollEdges.scopeNote()
                    + "• **Pixel Launcher** (com.google.android.apps.nexuslauncher) — icons, folders, menus and the drawer soft edge\n"
                    + "• **System UI** (com.android.systemui) — system menus and messages\n"
                    + "• **Pixel Studio** (com.google.android.apps.pixel.creativeassistant)\n"
                    + "• **Google Photos** (com.google.android.apps.photos) — editor menus\n\n"
                    + "Super Dark lists its extra scopes on its own page.";
        }
        // Both launcher renaming and icon changing need the same two packages.
        if ("zenleza_rename_apps".equals(key) || "zenleza_change_icons".equals(key)) {
            return "• **Pixel Launcher** (com.google.android.apps.nexuslauncher) — launcher icons and names\n"
                    + "• **Google** (com.google.android.googlequicksearchbox) — home-screen Google search";
        }
        if ("recents".equals(key)) {
            return "• **Pixel Launcher** (com.google.android.apps.nexuslauncher) — recent apps\n"
                    + "• **System UI** (com.android.systemui) — landscape status bar";
        }
        if ("launcher".equals(key)) {
            return "• **Pixel Launcher** (com.google.android.apps.nexuslauncher) — launcher features\n"
                    + "• **Google** (com.google.android.googlequicksearchbox) — customized apps in Google search\n"
                    + "• **System UI** (com.android.systemui) — toast position";
        }
        // Every key in this group needs only the launcher package scope.
        if ("drawer".equals(key)
                || "zenleza_folder_grid".equals(key)
                || "zenleza_drawer_folders".equals(key)
                || "zenleza_drawer_home_target".equals(key)
                || "zenleza_drawer_hide_shortcuts".equals(key)
                || "zenleza_icon_label_size".equals(key)
                || "zenleza_two_finger_drag".equals(key)
                || "zenleza_multi_drag".equals(key)
                || "zenleza_clear_all".equals(key)
                || "zenleza_recents_lock".equals(key)) {
            return "• **Pixel Launcher** (com.google.android.apps.nexuslauncher)";
        }
        // The file browser note lists two alternative package names for the system file picker in
        // a single bullet.
        if ("files".equals(key) || "zenleza_files_sort".equals(key)) {
            return "• **Files by Google** (com.google.android.apps.nbu.files) — file browser\n"
                    + "• **Files (system)** (com.google.android.documentsui / com.android.documentsui) — system file picker";
        }
        if ("share_menu".equals(key)) {
            return "• **Share sheet** (com.android.intentresolver)\n"
                    + "• **Google Photos** (com.google.android.apps.photos) — matching Photos share-page colors";
        }
        if ("privacy".equals(key)) {
            return "• **System Framework** (system) — app protection\n"
                    + "• **Pixel Launcher** (com.google.android.apps.nexuslauncher) — app and folder locks\n"
                    + "• **System UI** (com.android.systemui) — authentication prompts\n\nSet up your phone's screen lock, then reboot after adding scopes.";
        }
        // Reuses doNotAnnoy without the IMS entry, so this key's note lists only the phone
        // services package.
        if ("do_not_annoy".equals(key)) {
            return doNotAnnoy(false);
        }
        // The store blocker needs just the store package; the "blockers" group below adds
        // framework and settings scopes.
        if ("store_blocker".equals(key)) {
            return "• **Play Store** (com.android.vending)";
        }
        if ("ota_blocker".equals(key)) {
            return "• **System Framework** (system) — update blocking\n"
                    + "• **Settings** (com.android.settings) — update and reset controls";
        }
        if ("blockers".equals(key)) {
            return "• **Play Store** (com.android.vending) — app update blocking\n"
                    + "• **System Framework** (system)\n"
                    + "• **Settings** (com.android.settings) — OTA and factory-reset blocking";
        }
        // Along with the scope, the note tells the user to reopen the dialer.
        if ("google_dialer".equals(key)) {
            return "• **Phone** (com.google.android.dialer)\n"
                    + "• **System Framework** (system) — recording support\n\nReopen Phone after adding its scope.";
        }
        if ("google_app".equals(key)) {
            return "• **Google** (com.google.android.googlequicksearchbox)";
        }
        if ("pixel_watch".equals(key)) {
            return "• **Pixel watch** (com.google.android.apps.wear.companion)";
        }
        if ("chrome".equals(key)) {
            return "• **Chrome** (com.android.chrome) — empty ad-box cleanup\n\nRestart Chrome after adding its scope. Ad-domain blocking needs no scope.";
        }
        if ("google_news".equals(key)) {
            return "• **Chrome** (com.android.chrome) — ad-box cleanup in articles opened with Chrome\n\nGoogle News (com.google.android.apps.magazines) needs no scope. Ad-domain blocking uses the system-wide blocker.";
        }
        // Like "home", this group key has no note.
        if ("google_apps".equals(key)) return null;
        // The keyboard bullet has no single package; it asks the user to pick one of three listed
        // package names, each on its own indented line.
        if ("miscellaneous".equals(key)) {
            return "• **System Framework** (system) — secure screenshots, accessibility hiding, Hide Developer Options and FPS\n"
                    + "• **System UI** (com.android.systemui) — faster screenshots\n"
                    + "• **Settings** (com.android.settings) — refresh rate slider\n"
                    + "• **Gboard** (com.google.android.inputmethod.latin) — keyboard bar\n"
                    + "• **FUTO Keyboard** — select your installed version:\n"
                    + "  org.futo.inputmethod.latin\n"
                    + "  org.futo.inputmethod.latin.playstore\n"
                    + "  org.futo.inputmethod.latin.unstable\n\n"
                    + "Hide Developer Options works globally; no individual app scopes needed.";
        }
        // Any key not matched above has no scope note.
        return null;
    }
}
