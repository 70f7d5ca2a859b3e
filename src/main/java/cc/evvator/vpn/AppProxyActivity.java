/*
 * Screen for editing the per-app routing stored in AppProxy. onCreate loads the saved state and a
 * label-sorted list of installed apps other than this one, then build creates the view tree.
 * populate redraws the checkboxes from that list on each search or filter change. Controls edit
 * the shared prefs object directly and call save, which persists it and lets update refresh the
 * count and the reconnect button. Import and export go through document picker results or fallback
 * text dialogs, and a successful import replaces prefs and rebuilds the screen.
 */
package cc.evvator.vpn;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Switch;
import android.widget.TextView;
import android.widget.Toast;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Locale;
import java.util.TreeSet;

public final class AppProxyActivity extends Activity {
    private static final int GREEN = 0xFF123629;
    /**
     * Request codes for the document pickers; onActivityResult ignores any other code.
     */
    private static final int IMPORT = 30;
    private static final int EXPORT = 31;
    /**
     * Filled and sorted once in onCreate; populate only filters it, so apps installed while the
     * screen is open do not appear.
     */
    private final ArrayList<App> apps = new ArrayList<>();
    private AppProxy prefs;
    private EditText search;
    private LinearLayout list;
    private TextView count;
    private Button reconnect;
    /**
     * Kept in this activity's own preferences, apart from the "settings" file that AppProxy uses.
     */
    private boolean hideSystem;
    private boolean tv;

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        tv = TvUi.isTelevision(this);
        prefs = AppProxy.load(this);
        hideSystem = getPreferences(MODE_PRIVATE).getBoolean("hideSystem", true);
        for (var application : getPackageManager().getInstalledApplications(0)) {
            if (!application.packageName.equals(getPackageName())) {
                apps.add(new App(application.loadLabel(getPackageManager()), application));
            }
        }
        // Lower-casing with Locale.ROOT makes the order ignore case, so "apple" and "Banana" sort
        // before "cherry".
        apps.sort(Comparator.comparing(application -> application.name.toLowerCase(Locale.ROOT)));
        build();
    }

    /**
     * Also called again after an import; setContentView then replaces the old tree, and the fields
     * below point at the new views.
     */
    private void build() {
        var root = column();
        root.setBackgroundColor(0xFF061B13);
        root.setPadding(dp(18), dp(12), dp(18), dp(12));
        var top = button("‹  Прокси по приложениям", this::finish);
        root.addView(top);
        var body = new LinearLayout(this);
        // On TV the controls take one third of the width and the app column two thirds, from
        // weights 1 and 2; on a phone both stack inside one scroll view.
        body.setOrientation(tv ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(body, new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        var controls = column();
        // The column holding search and list.
        LinearLayout appColumn;
        if (tv) {
            body.addView(scroll(controls), new LinearLayout.LayoutParams(0, MATCH_PARENT, 1));
            appColumn = column();
            body.addView(appColumn, new LinearLayout.LayoutParams(0, MATCH_PARENT, 2));
            appColumn.setPadding(dp(16), 0, 0, 0);
        } else {
            appColumn = column();
            var stack = column();
            body.addView(scroll(stack), new LinearLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT));
            stack.addView(controls);
            stack.addView(appColumn);
        }

        var enabled = new Switch(this);
        enabled.setText("Включить прокси по приложениям");
        // The saved state is set before the listeners are attached further down, so showing it
        // does not trigger a save.
        enabled.setChecked(prefs.enabled);
        style(enabled);
        controls.addView(enabled);
        // Radio ids: 1 = bypass, 2 = only through the tunnel
        var mode = new RadioGroup(this);
        var bypass = radio("Обход", 1);
        var only = radio("Только через туннель", 2);
        mode.addView(bypass);
        mode.addView(only);
        mode.check(prefs.only ? 2 : 1);
        controls.addView(mode);
        enabled.setOnCheckedChangeListener((__, value) -> {
            prefs.enabled = value;
            save();
        });
        mode.setOnCheckedChangeListener((__, value) -> {
            prefs.only = value == 2;
            save();
        });
        // This repeats the empty-selection check from AppProxy.apply, so the user gets a toast
        // instead of a reconfigure that would fail. The button is hidden after sending until
        // update shows it again.
        reconnect = button("Переподключить", () -> {
            if (prefs.enabled && prefs.only && prefs.installed(this).isEmpty()) {
                warnEmptySelection();
                return;
            }
            startService(new Intent(this, EvvatorVpnService.class).setAction(EvvatorVpnService.RECONFIGURE));
            reconnect.setVisibility(View.GONE);
        });
        controls.addView(reconnect);
        var buttons = new LinearLayout(this);
        buttons.addView(button("Импорт", () -> file(false)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        buttons.addView(button("Экспорт", () -> file(true)), new LinearLayout.LayoutParams(0, WRAP_CONTENT, 1));
        controls.addView(buttons);

        search = new EditText(this);
        search.setSingleLine(true);
        search.setTextColor(0xFFF0FFF6);
        search.setHint("Поиск приложений");
        if (tv) TvUi.focus(search, GREEN);
        appColumn.addView(search);
        var hidden = new Switch(this);
        hidden.setText("Скрыть системные приложения");
        hidden.setChecked(hideSystem);
        style(hidden);
        appColumn.addView(hidden);
        count = new TextView(this);
        count.setTextColor(0xFFC7E4D3);
        count.setTextSize(17);
        appColumn.addView(count);
        list = column();
        // Only on TV does the list get its own scroll view; on a phone the outer scroll view
        // already covers it.
        if (tv) appColumn.addView(scroll(list), new LinearLayout.LayoutParams(MATCH_PARENT, 0, 1));
        else appColumn.addView(list);

        hidden.setOnCheckedChangeListener((__, value) -> {
            hideSystem = value;
            getPreferences(MODE_PRIVATE).edit().putBoolean("hideSystem", value).apply();
            populate();
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                populate();
            }
            public void afterTextChanged(Editable s) {}
        });
        setContentView(root);
        // Both run after every field they read has been created above.
        populate();
        update();
    }

    /**
     * A blank query matches everything because contains("") is true; " Edit " becomes "edit" and
     * matches a label or package id that contains it in any case.
     */
    private void populate() {
        var query = search.getText().toString().trim().toLowerCase(Locale.ROOT);
        list.removeAllViews();
        for (var application : apps) {
            if (hideSystem && application.system) continue;
            if (!application.name.toLowerCase(Locale.ROOT).contains(query)
                    && !application.id.toLowerCase(Locale.ROOT).contains(query)) continue;
            var checkbox = new CheckBox(this);
            checkbox.setText(application.name + "\n" + application.id);
            // The box is ticked before its listener is set, so drawing the list does not save
            // anything.
            checkbox.setChecked(prefs.packages.contains(application.id));
            style(checkbox);
            checkbox.setOnCheckedChangeListener((__, selected) -> {
                if (selected) prefs.packages.add(application.id);
                else prefs.packages.remove(application.id);
                save();
            });
            list.addView(checkbox);
        }
    }

    /**
     * update still runs when saving fails, so the screen reflects the in-memory state.
     */
    private void save() {
        try { prefs.save(this); } catch (Exception e) { toast("Не удалось сохранить настройки"); }
        update();
    }

    private void update() {
        // The count includes saved ids that are not installed, and the warning appears only in
        // enabled only mode when none of them is installed.
        var missing = prefs.enabled && prefs.only && prefs.installed(this).isEmpty();
        count.setText("Выбрано приложений: " + prefs.packages.size()
                + (missing ? "\nВыбери хотя бы одно установленное приложение" : ""));
        reconnect.setVisibility(EvvatorVpnService.appProxyChanged(this) ? View.VISIBLE : View.GONE);
        // The button stays disabled while the service reports busy.
        reconnect.setEnabled(!EvvatorVpnService.busy);
    }

    private void warnEmptySelection() {
        toast("Выбери хотя бы одно установленное приложение");
    }

    /**
     * Export suggests a file name and a JSON type; import accepts any type, since decode checks
     * the content.
     */
    private void file(boolean export) {
        var intent = new Intent(export ? Intent.ACTION_CREATE_DOCUMENT : Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType(export ? "application/json" : "*/*");
        if (export) intent.putExtra(Intent.EXTRA_TITLE, "EVVATOR-apps.json");
        try {
            startActivityForResult(intent, export ? EXPORT : IMPORT);
        } catch (ActivityNotFoundException e) {
            // With no document picker available, import falls back to a paste box and export to
            // read-only selectable text.
            if (!export) {
                var input = new EditText(this);
                input.setHint("Вставь JSON настроек");
                new AlertDialog.Builder(this).setTitle("Импорт").setView(input)
                        .setNegativeButton("Отмена", null)
                        .setPositiveButton("Импорт", (__, ___) -> importText(input.getText().toString()))
                        .show();
            } else {
                try {
                    var output = new EditText(this);
                    output.setText(prefs.encode());
                    output.setKeyListener(null);
                    output.setTextIsSelectable(true);
                    new AlertDialog.Builder(this).setTitle("Экспорт · файловый менеджер недоступен")
                            .setView(output).setPositiveButton("Закрыть", null).show();
                } catch (Exception ignored) {
                    toast("Не удалось экспортировать");
                }
            }
        }
    }

    @Override
    protected void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        if (request != IMPORT && request != EXPORT) return;
        // Cancelled pickers or results without a URI leave everything unchanged.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        var uri = data.getData();
        try {
            if (request == IMPORT) {
                var text = new String(
                        Profiles.read(getContentResolver().openInputStream(uri)),
                        StandardCharsets.UTF_8
                );
                importText(text);
            } else {
                // The stream is closed by try-with-resources; any exception from it ends in the
                // single toast below.
                try (var output = getContentResolver().openOutputStream(uri)) {
                    output.write(prefs.encode().getBytes(StandardCharsets.UTF_8));
                    toast("Настройки сохранены в файл");
                }
            }
        } catch (Exception ignored) {
            toast("Не удалось прочитать или записать файл");
        }
    }

    /**
     * Other processing stops if decode throws, leaving prefs unchanged. Otherwise this app's own
     * id is dropped and missing ids are kept in prefs but listed in a dialog. With {a.x, b.y}
     * imported and only a.x installed, both are saved and the dialog shows b.y.
     */
    private void importText(String text) {
        try {
            var imported = AppProxy.decode(text);
            imported.packages.remove(getPackageName());
            var missing = new TreeSet<>(imported.packages);
            missing.removeAll(imported.installed(this));
            prefs = imported;
            save();
            // The screen is rebuilt so the switches, radio buttons and checkboxes show the
            // imported state.
            build();
            if (!missing.isEmpty()) new AlertDialog.Builder(this)
                    .setTitle("На устройстве отсутствуют")
                    .setMessage(String.join("\n", missing))
                    .setPositiveButton("OK", null)
                    .show();
            else toast("Настройки импортированы");
        } catch (Exception ignored) {
            toast("Файл настроек EVVATOR не распознан");
        }
    }

    private ScrollView scroll(View view) {
        var result = new ScrollView(this);
        result.addView(view);
        return result;
    }

    private RadioButton radio(String text, int id) {
        var button = new RadioButton(this);
        button.setId(id);
        button.setText(text);
        style(button);
        return button;
    }

    private Button button(String text, Runnable click) {
        var button = new Button(this);
        button.setText(text);
        button.setAllCaps(false);
        style(button);
        button.setOnClickListener(__ -> click.run());
        return button;
    }

    private void style(TextView view) {
        view.setTextColor(0xFFF0FFF6);
        view.setTextSize(tv ? 20 : 16);
        view.setMinHeight(dp(48));
        view.setPadding(dp(10), dp(5), dp(10), dp(5));
        if (tv) TvUi.focus(view, GREEN);
    }

    private LinearLayout column() {
        var view = new LinearLayout(this);
        view.setOrientation(LinearLayout.VERTICAL);
        return view;
    }

    private int dp(int value) {
        // Converts density-independent units to pixels, rounding to nearest: at density 1.5, dp(5)
        // is 7.5 and becomes 8.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    private void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * The FLAG_SYSTEM bit marks an app as system, and populate hides those apps while hideSystem
     * is set.
     */
    private record App(String name, String id, boolean system) {
        App(CharSequence name, ApplicationInfo info) {
            this(name.toString(), info.packageName, (info.flags & ApplicationInfo.FLAG_SYSTEM) != 0);
        }
    }
}
