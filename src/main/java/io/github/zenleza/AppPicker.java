/*
 * Builds and shows a multi-select dialog of launcher apps with a search pill, a scrolling list of
 * checkable rows and a live selected count in the title. show turns the app objects into Entry
 * records, deduplicated by identity key, and sorts them. It keeps a filtered list, shown, that a
 * BaseAdapter draws through reusable Row views. The Entry.on flags are the one selection state:
 * row clicks change them, and both the title counter and the Save button read them. Filtering only
 * rebuilds shown, so hidden entries keep their selection. Each adapter is registered in a weak map
 * from display until dismissal, so refreshIcons can rebind every open row and reload its icon.
 */
package io.github.zenleza;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.ColorStateList;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

final class AppPicker {
    /** Open pickers, so their rows can be refreshed. */
    private static final Map<BaseAdapter, Boolean> openAdapters =
            new WeakHashMap<>();

    /** Redraw every open picker row so its icon is reloaded. */
    static void refreshIcons() {
        // Iterates a snapshot of the keys, so the loop is not disturbed if the map changes while
        // it runs, for example when weakly held entries are cleared.
        for (BaseAdapter adapter : new ArrayList<>(openAdapters.keySet())) {
            adapter.notifyDataSetChanged();
        }
    }

    /** Save callback; returns true when the caller stored the new selection. */
    interface Save {
        /**
         * Returning false makes the picker show a toast and stay open with the selection intact;
         * returning true lets it hide the keyboard and dismiss.
         */
        boolean save(List<String> selected);
    }

    private AppPicker() {
    }

    /**
     * Shows a multi-selection picker over the given apps. Previously selected
     * apps are listed first, then the rest in drawer order; a search bar filters
     * by title or key, and the selection is handed to {@code save} once it has
     * at least {@code minimum} apps.
     */
    static void show(final Activity activity, final String title,
            List<Object> apps, Set<String> current, final int minimum, final Save save) {
        // all holds every entry in display order and is the list the counter and Save read; a
        // duplicate key keeps only its first app, and an app with a null key is dropped.
        final List<Entry> all = new ArrayList<>();
        final HashSet<String> seen = new HashSet<>();
        for (Object app : apps) {
            final String key = LauncherFeatures.identity(app);
            if (key == null || !seen.add(key)) {
                continue;
            }
            all.add(new Entry(key, String.valueOf(LauncherFeatures.get(app, "title")),
                    app, current.contains(key)));
        }

        // Previously selected apps always come first; for example, a preselected app named Zoo
        // sorts above an unselected Alarm, and only within each group does DrawerOrder decide.
        Collections.sort(all, new Comparator<Entry>() {
            public int compare(Entry left, Entry right) {
                if (left.was != right.was) {
                    return left.was ? -1 : 1;
                }
                return DrawerOrder.comparePicker(
                        left.name, left.key, right.name, right.key);
            }
        });
        // Starts as a copy of all; it holds the same Entry objects, so toggling a shown row
        // updates the entry that all and Save see.
        final List<Entry> shown = new ArrayList<>(all);

        final boolean dark = FrostedSurface.dark(activity);
        final int ink = textColor(activity);
        LinearLayout root = new LinearLayout(activity);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(0, dp(activity, 4), 0, 0);

        LinearLayout pill = new LinearLayout(activity);
        pill.setOrientation(LinearLayout.HORIZONTAL);
        pill.setGravity(Gravity.CENTER_VERTICAL);
        final GradientDrawable pillBg = new GradientDrawable();
        pillBg.setCornerRadius(dp(activity, 26));
        pillBg.setColor(dark ? 0x26FFFFFF : 0x14000000);
        final int accent = accent(activity);
        // Unfocused stroke color; the focus listener swaps it for the accent color at 2dp and
        // restores this at 1dp.
        final int idle = dark ? 0x33FFFFFF : 0x1F000000;
        pillBg.setStroke(dp(activity, 1), idle);
        pill.setBackground(pillBg);

        ImageView searchIcon = new ImageView(activity);
        LauncherGlyph searchGlyph = new LauncherGlyph(activity, 11);
        searchGlyph.setTintList(ColorStateList.valueOf(ink));
        searchIcon.setImageDrawable(searchGlyph);
        LinearLayout.LayoutParams iconParams = new LinearLayout.LayoutParams(
                dp(activity, 22), dp(activity, 22));
        iconParams.leftMargin = dp(activity, 16);
        iconParams.rightMargin = dp(activity, 10);
        pill.addView(searchIcon, iconParams);

        final EditText field = new EditText(activity);
        field.setBackground(null);
        field.setSingleLine(true);
        field.setHint("Search apps");
        field.setTextSize(16);
        field.setTextColor(ink);
        // Keeps the RGB of the text color and replaces only its alpha, so the hint is a
        // translucent version of the text; the empty-list label uses the same trick.
        field.setHintTextColor((ink & 0x00FFFFFF) | 0x8C000000);
        // NO_EXTRACT_UI stops a fullscreen extract editor from covering the dialog; the search
        // action key is handled below by only hiding the keyboard.
        field.setImeOptions(EditorInfo.IME_ACTION_SEARCH
                | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        field.setPadding(0, 0, 0, 0);
        MenuFont.apply(field);
        // Zero width with weight 1 gives the field all the space left between the search icon and
        // the clear button.
        pill.addView(field, new LinearLayout.LayoutParams(
                0, -1, 1f));

        final ImageView clear = new ImageView(activity);
        LauncherGlyph clearGlyph = new LauncherGlyph(activity, 12);
        clearGlyph.setTintList(ColorStateList.valueOf(ink));
        clear.setImageDrawable(clearGlyph);
        clear.setPadding(dp(activity, 12), dp(activity, 12),
                dp(activity, 12), dp(activity, 12));
        clear.setContentDescription("Clear search");
        // Stays hidden until the query is non-empty; afterTextChanged toggles it on every edit.
        clear.setVisibility(View.GONE);
        pill.addView(clear, new LinearLayout.LayoutParams(
                dp(activity, 44), dp(activity, 44)));

        LinearLayout.LayoutParams pillParams = new LinearLayout.LayoutParams(
                -1, dp(activity, 52));
        pillParams.leftMargin = pillParams.rightMargin = dp(activity, 20);
        pillParams.bottomMargin = dp(activity, 8);
        root.addView(pill, pillParams);

        field.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            public void onFocusChange(View view, boolean focused) {
                pillBg.setStroke(dp(activity, focused ? 2 : 1),
                        focused ? accent : idle);
            }
        });
        // Tapping anywhere on the pill focuses the field and asks for the keyboard explicitly,
        // because the window is set to keep soft input hidden when the dialog opens.
        pill.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                field.requestFocus();
                keyboard(field, true);
            }
        });

        FrameLayout listHolder = new FrameLayout(activity);
        final ListView listView = new ListView(activity);
        listView.setDivider(null);
        listView.setVerticalScrollBarEnabled(true);
        listView.setClipToPadding(false);
        listView.setPadding(0, 0, 0, dp(activity, 8));
        final TextView empty = new TextView(activity);
        empty.setGravity(Gravity.CENTER);
        empty.setTextSize(15);
        empty.setTextColor((ink & 0x00FFFFFF) | 0x99000000);
        listHolder.addView(listView, new FrameLayout.LayoutParams(-1, -1));
        listHolder.addView(empty, new FrameLayout.LayoutParams(-1, -1));
        // The list swaps to this label when the adapter has no rows; its text is empty unless a
        // query is active, so an empty app list shows a blank area.
        listView.setEmptyView(empty);
        // Allows 60dp per app with a floor of three rows, capped at 45% of screen height; for
        // example, if 60dp is 150px, 10 apps want 1500px, and on a 2400px-tall screen the 1080px
        // cap wins. It uses all.size(), so the height does not shrink while filtering.
        int listHeight = Math.min(dp(activity, 60) * Math.max(3, all.size()),
                (int) (activity.getResources().getDisplayMetrics().heightPixels * 0.45f));
        root.addView(listHolder, new LinearLayout.LayoutParams(-1, listHeight));

        final BaseAdapter adapter = new BaseAdapter() {
            public int getCount() {
                return shown.size();
            }

            public Object getItem(int position) {
                return shown.get(position);
            }

            public long getItemId(int position) {
                return position;
            }

            // A recycled view is reused only if it is a Row; bind reloads the icon every time a
            // row is drawn, which is what refreshIcons relies on.
            public View getView(int position, View convert, ViewGroup parent) {
                Row row = convert instanceof Row ? (Row) convert
                        : new Row(activity, ink);
                row.bind(shown.get(position));
                return row;
            }
        };
        listView.setAdapter(adapter);

        // Both buttons get null listeners here; the Save behavior is attached later to the button
        // itself, so a failed check does not dismiss the dialog as a builder listener would.
        final AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(title).setView(root)
                .setNegativeButton("Cancel", null)
                .setPositiveButton("Save", null)
                .create();

        // Counts over all rather than shown, so selections hidden by the filter still count; for
        // example, three checked apps give the title "Apps  ·  3 selected", and zero shows the
        // bare title.
        final Runnable count = new Runnable() {
            public void run() {
                int selected = 0;
                for (Entry entry : all) {
                    if (entry.on) {
                        selected++;
                    }
                }
                dialog.setTitle(selected == 0 ? title
                        : title + "  ·  " + selected + " selected");
            }
        };

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            public void onItemClick(AdapterView<?> parent, View view,
                    int position, long id) {
                // position indexes shown, the same list the adapter draws, so it stays right while
                // a filter is active.
                Entry entry = shown.get(position);
                entry.on = !entry.on;
                ((Row) view).bind(entry);
                count.run();
            }
        });

        field.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void afterTextChanged(Editable editable) {
                // The query is normalized by the same searchText used for the name half of
                // Entry.match, so it is matched as a substring of either the name or the lowercase
                // key.
                String query = LauncherFeatures.searchText(
                        editable.toString().trim());
                clear.setVisibility(query.length() == 0 ? View.GONE : View.VISIBLE);
                shown.clear();
                for (Entry entry : all) {
                    if (query.length() == 0 || entry.match.contains(query)) {
                        shown.add(entry);
                    }
                }
                empty.setText(query.length() == 0 ? ""
                        : "No apps match “" + editable.toString().trim() + "”");
                adapter.notifyDataSetChanged();
                // Scrolls back to the top after every filter change.
                listView.setSelection(0);
            }
        });

        field.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Any editor action, including the search key, only hides the keyboard; returning
                // true consumes it.
                keyboard(field, false);
                return true;
            }
        });
        clear.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                // Setting empty text goes through afterTextChanged, which restores the full list
                // and hides this button.
                field.setText("");
            }
        });

        if (dialog.getWindow() != null) {
            // ADJUST_RESIZE shrinks the dialog above the keyboard, and STATE_ALWAYS_HIDDEN keeps
            // the keyboard closed until the pill is tapped.
            dialog.getWindow().setSoftInputMode(
                    WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        }
        FrostedSurface.show(dialog);
        // The adapter is registered only once the dialog is displayed and is unregistered on any
        // dismissal, whether by Cancel, back or Save.
        openAdapters.put(adapter, Boolean.TRUE);
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            public void onDismiss(DialogInterface d) {
                openAdapters.remove(adapter);
            }
        });
        // Sets the first title so that preselected apps are counted before any tap.
        count.run();

        // AlertDialog only exposes its buttons once shown, so this must follow
        // FrostedSurface.show. A listener set directly on the button does not auto-dismiss, which
        // lets validation keep the dialog open.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View view) {
                        // Keys are collected in the order of all, with previous picks first and
                        // then drawer order, not in the order they were tapped.
                        List<String> chosen = new ArrayList<>();
                        for (Entry entry : all) {
                            if (entry.on) {
                                chosen.add(entry.key);
                            }
                        }
                        // For example, with minimum 2 and one app checked, a toast is shown and
                        // the dialog stays open.
                        if (chosen.size() < minimum) {
                            Toast.makeText(activity,
                                    "Select at least " + minimum + " apps for a folder",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        if (!save.save(chosen)) {
                            Toast.makeText(activity, "Could not save the folder",
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        // The keyboard is hidden while the field is still attached to its window,
                        // since hiding needs its window token.
                        keyboard(field, false);
                        dialog.dismiss();
                    }
                });
    }

    /**
     * Makes two attempts by reflection. First it applies LauncherIcon for the app's key and calls
     * newIcon(1, context) on the app. If that throws or yields no Drawable, it calls
     * newIcon(context, 1, null) on the app's bitmap field. Every Throwable is swallowed, and null
     * comes back when both fail, which leaves the row's ImageView empty.
     */
    static Drawable iconOf(Object app, Context context) {
        try {
            String key = LauncherFeatures.identity(app);
            if (key != null) {
                LauncherIcon.apply(app, key);
            }
            Object icon = LauncherFeatures.call(app, "newIcon", 1, context);
            if (icon instanceof Drawable) {
                return (Drawable) icon;
            }
        } catch (Throwable ignored) {
        }
        try {
            Object icon = LauncherFeatures.call(LauncherFeatures.get(app, "bitmap"),
                    "newIcon", context, 1, null);
            if (icon instanceof Drawable) {
                return (Drawable) icon;
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * One pickable app. was is the initial selection and is fixed for sorting, while on is the
     * live selection toggled by taps. match joins the normalized name and lowercase key with a
     * newline, so a query cannot match across the boundary between them.
     */
    static final class Entry {
        final String key;
        final String name;
        final String match;
        final Object app;
        final boolean was;
        boolean on;

        Entry(String key, String name, Object app, boolean on) {
            this.key = key;
            this.name = name;
            this.app = app;
            this.on = on;
            this.was = on;
            this.match = LauncherFeatures.searchText(name) + "\n"
                    + key.toLowerCase(Locale.ROOT);
        }
    }

    /**
     * A list row of icon, single-line ellipsized name and checkbox. It uses the theme's selectable
     * background for touch feedback when the theme resolves one.
     */
    static final class Row extends LinearLayout {
        final ImageView icon;
        final TextView name;
        final CheckBox check;

        Row(Context context, int ink) {
            super(context);
            setOrientation(HORIZONTAL);
            setGravity(Gravity.CENTER_VERTICAL);
            setMinimumHeight(dp(context, 60));
            setPadding(dp(context, 24), 0, dp(context, 16), 0);
            TypedValue value = new TypedValue();
            if (context.getTheme().resolveAttribute(
                    android.R.attr.selectableItemBackground, value, true)
                    && value.resourceId != 0) {
                setBackgroundResource(value.resourceId);
            }

            icon = new ImageView(context);
            addView(icon, new LinearLayout.LayoutParams(
                    dp(context, 40), dp(context, 40)));
            name = new TextView(context);
            name.setTextSize(16);
            name.setTextColor(ink);
            name.setSingleLine(true);
            name.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    0, -2, 1f);
            params.leftMargin = dp(context, 16);
            params.rightMargin = dp(context, 8);
            addView(name, params);
            check = new CheckBox(context);
            // The checkbox neither takes clicks nor focus, so taps reach the ListView item
            // listener that toggles the Entry.
            check.setClickable(false);
            check.setFocusable(false);
            addView(check, new LinearLayout.LayoutParams(-2, -2));
        }

        void bind(Entry entry) {
            name.setText(entry.name);
            check.setChecked(entry.on);
            // Spoken text gains ", selected" for checked apps, since the checkbox itself is not
            // interactive.
            setContentDescription(entry.name + (entry.on ? ", selected" : ""));
            icon.setImageDrawable(iconOf(entry.app, getContext()));
        }
    }

    /**
     * Shows or hides the soft keyboard for the view; it does nothing if the input method service
     * is unavailable.
     */
    static void keyboard(View view, boolean show) {
        InputMethodManager manager = (InputMethodManager) view.getContext()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        if (manager == null) {
            return;
        }
        if (show) {
            manager.showSoftInput(view, 0);
        } else {
            manager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * Uses the theme's primary text color. If the attribute does not resolve, or resolving its
     * color resource throws, it falls back to a fixed light or dark ink chosen by
     * FrostedSurface.dark.
     */
    static int textColor(Context context) {
        TypedValue value = new TypedValue();
        try {
            if (context.getTheme().resolveAttribute(android.R.attr.textColorPrimary,
                    value, true)) {
                return context.getResources().getColorStateList(value.resourceId,
                        context.getTheme()).getDefaultColor();
            }
        } catch (Throwable ignored) {
        }
        return FrostedSurface.dark(context) ? 0xFFEEE9F1 : 0xFF202027;
    }

    static int accent(Context context) {
        TypedValue value = new TypedValue();
        try {
            if (context.getTheme().resolveAttribute(android.R.attr.colorAccent,
                    value, true)) {
                // The attribute may be a color resource or an inline color: a resource id is
                // looked up, otherwise the raw data is the color itself.
                return value.resourceId != 0
                        ? context.getResources().getColor(value.resourceId, context.getTheme())
                        : value.data;
            }
        } catch (Throwable ignored) {
        }
        return FrostedSurface.dark(context) ? 0xFFA8C7FA : 0xFF0B57D0;
    }

    static int dp(Context context, float dp) {
        return FrostedSurface.dp(context, dp);
    }
}
