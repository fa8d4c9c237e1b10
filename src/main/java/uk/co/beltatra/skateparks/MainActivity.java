/*
 * Shows a searchable list of UK skate parks. The list is read once from a bundled tab-separated
 * catalogue and can be filtered by nation or sorted by distance from the device. onCreate builds
 * every view in code. Each refresh then passes the query, the nation choice and the current fix to
 * ParkIndex.find, and ParkAdapter draws the hits it returns. Find nearest checks location
 * permission, then locate collects fixes into candidate until a fix is accurate enough, a settle
 * delay passes or a timeout fires. finishLocation then stores current and clears the filters.
 * Tapping a row opens a detail dialog with links to maps.
 */
package uk.co.beltatra.skateparks;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public final class MainActivity extends Activity {
    private static final int CREAM = 0xFFF7F6EF, WHITE = 0xFFFFFFFF, DARK = 0xFF1A2118;
    private static final int STRONG = 0xFF375302, MUTED = 0xFF4B5748, LINE = 0xFFDEDFD3;
    private static final int GREEN = 0xFFD7FA76;
    /**
     * Index 0 means no filter: refresh passes an empty nation for it and passes the name itself
     * for any other entry.
     */
    private static final String[] NATIONS = {"All UK", "England", "Scotland", "Wales", "Northern Ireland"};
    /**
     * Request code used to recognise the answer in onRequestPermissionsResult.
     */
    private static final int LOC_REQUEST = 63;
    /**
     * Filled once by loadParks and emptied entirely if any part of the catalogue fails.
     */
    private final List<ParkIndex.Park> parks = new ArrayList<>();
    /**
     * Replaced on every refresh; the adapter and row clicks index into whichever list is current.
     */
    private List<ParkIndex.Hit> hits = new ArrayList<>();
    private EditText search; private Spinner nation; private ListView list; private ParkAdapter adapter;
    private TextView summary, empty, clearLocation; private Button nearest;
    private LocationManager manager; private LocationListener listener;
    /**
     * current is the fix used for distances; candidate is the best fix collected during a search
     * still in progress.
     */
    private Location current, candidate; private String dataDate = "";
    private boolean catalogueError;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Held as fields so that stopLocation can cancel these exact instances with removeCallbacks.
     * timeout finishes even with a null candidate, which shows the failure dialog; settle only
     * finishes when a fix exists.
     */
    private final Runnable timeout = () -> finishLocation(candidate);
    private final Runnable settle = () -> { if (candidate != null) finishLocation(candidate); };

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        loadParks(); manager = (LocationManager) getSystemService(LOCATION_SERVICE);
        LinearLayout root = column(); root.setBackgroundColor(CREAM);
        // From API 35 the window draws edge to edge. The root pads itself by the system bars, or
        // by the keyboard when that is taller, so the content stays above the keyboard. The dark
        // background fills the padded bar areas.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            getWindow().setDecorFitsSystemWindows(false);
            root.setOnApplyWindowInsetsListener((v, insets) -> {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars() | WindowInsets.Type.displayCutout());
                Insets keyboard = insets.getInsets(WindowInsets.Type.ime());
                v.setPadding(bars.left, bars.top, bars.right, Math.max(bars.bottom, keyboard.bottom));
                v.setBackgroundColor(DARK);
                return insets;
            });
        }
        LinearLayout header = row(); header.setGravity(Gravity.CENTER_VERTICAL);
        header.setPadding(dp(18), dp(9), dp(12), dp(10)); header.setBackgroundColor(DARK);
        LinearLayout heading = column();
        TextView eyebrow = label("KESTREL  /  SKATE DIRECTORY", 11, GREEN, true); eyebrow.setLetterSpacing(.10f);
        heading.addView(eyebrow);
        TextView title = label("UK Skate Parks", 27, WHITE, true);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) title.setAccessibilityHeading(true);
        heading.addView(title);
        header.addView(heading, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        Button about = button("About", DARK, GREEN, 0xFF596449);
        about.setOnClickListener(v -> about()); header.addView(about); root.addView(header);
        LinearLayout panel = column(); panel.setPadding(dp(16), dp(12), dp(16), 0);
        panel.setBackgroundColor(CREAM); root.addView(panel, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));

        nearest = button("Find nearest", GREEN, DARK, 0xFFB7D66A);
        nearest.setOnClickListener(v -> requestNearest());
        // Without a catalogue there is nothing to sort, so the button stays disabled; stopLocation
        // keeps this rule when it re-enables the button.
        if (catalogueError) nearest.setEnabled(false);
        panel.addView(nearest, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        search = new EditText(this); search.setHint("Search by park or town");
        search.setContentDescription("Search by park or town"); search.setSingleLine(true);
        search.setTextSize(16); search.setTextColor(DARK); search.setHintTextColor(MUTED);
        search.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_WORDS);
        search.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        search.setPadding(dp(12), dp(8), dp(12), dp(8)); search.setMinHeight(dp(48));
        search.setBackground(shape(WHITE, LINE, 11));
        LinearLayout.LayoutParams searchP = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        searchP.topMargin = dp(9); panel.addView(search, searchP);
        // The search action only hides the keyboard, because the list already filters as the user
        // types.
        search.setOnEditorActionListener((v, id, event) -> {
            if (id == EditorInfo.IME_ACTION_SEARCH) { closeKeyboard(); return true; }
            return false;
        });
        search.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int a, int b, int c) {}
            // The watcher is attached before the summary, list and adapter exist. The adapter is
            // created last of these, so a non-null adapter shows that refresh can safely touch
            // them all.
            public void onTextChanged(CharSequence s, int a, int b, int c) { if (adapter != null) refresh(true); }
            public void afterTextChanged(Editable s) {} });

        LinearLayout filters = row(); filters.setGravity(Gravity.CENTER_VERTICAL);
        nation = new Spinner(this); nation.setContentDescription("Filter by UK nation");
        nation.setMinimumHeight(dp(48));
        ArrayAdapter<String> choices = new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, NATIONS);
        choices.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nation.setAdapter(choices); filters.addView(nation, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        clearLocation = button("Clear location", CREAM, STRONG, LINE);
        clearLocation.setVisibility(View.GONE); clearLocation.setOnClickListener(v -> { current = null; refresh(true); });
        filters.addView(clearLocation); panel.addView(filters);
        summary = label("", 13, MUTED, true); summary.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        summary.setPadding(0, 0, 0, dp(8)); panel.addView(summary);
        empty = label("", 16, MUTED, false); empty.setPadding(dp(10), dp(20), dp(10), dp(20));
        empty.setVisibility(View.GONE); panel.addView(empty);
        list = new ListView(this); list.setClipToPadding(false); list.setPadding(0, 0, 0, dp(12));
        list.setDivider(null); list.setSelector(android.R.color.transparent);
        adapter = new ParkAdapter(); list.setAdapter(adapter);
        // The clicked position indexes hits directly because the list has no header rows.
        list.setOnItemClickListener((p, v, position, id) -> showPark(hits.get(position)));
        panel.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
        nation.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            public void onItemSelected(AdapterView<?> p, View v, int position, long id) { refresh(true); }
            public void onNothingSelected(AdapterView<?> p) {} });
        // Focus goes to the panel so the search field does not start focused and raise the
        // keyboard.
        panel.setFocusableInTouchMode(true); setContentView(root); panel.requestFocus();
        // Restoring the query fires the text watcher, which refreshes with the saved filter;
        // refresh(false) below then covers the case of no saved state.
        if (state != null) {
            search.setText(state.getString("query", "")); nation.setSelection(state.getInt("nation", 0));
        }
        refresh(false);
    }

    @Override protected void onSaveInstanceState(Bundle s) {
        s.putString("query", search.getText().toString()); s.putInt("nation", nation.getSelectedItemPosition());
        super.onSaveInstanceState(s);
    }

    /**
     * Reads the asset in UTF-8. The first line must be "# " followed by the snapshot date shown in
     * About. Every later line must split into exactly 12 tab-separated fields. The limit -1 keeps
     * trailing empty fields, so a row ending in blank columns still counts 12. Any failure sets
     * catalogueError and empties parks, so the app never shows a partial catalogue.
     */
    private void loadParks() {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(
                getAssets().open("parks.tsv"), StandardCharsets.UTF_8))) {
            String header = reader.readLine();
            if (header == null || !header.startsWith("# "))
                throw new IllegalStateException("Catalogue header");
            dataDate = header.substring(2);
            String line;
            while ((line = reader.readLine()) != null) {
                String[] fields = line.split("\t", -1);
                if (fields.length != 12)
                    throw new IllegalStateException("Catalogue row");
                parks.add(new ParkIndex.Park(fields));
            }
            if (parks.isEmpty()) throw new IllegalStateException("Catalogue empty");
        } catch (Exception error) {
            catalogueError = true; parks.clear();
        }
    }

    /**
     * The status line is chosen in order: a missing catalogue, a search in progress, a known
     * location, then the plain count. For 1234 hits and no location it reads "1,234 parks  ·
     * A–Z". Locale.UK supplies the comma grouping.
     */
    private void refresh(boolean resetScroll) {
        int choice = nation.getSelectedItemPosition();
        hits = ParkIndex.find(parks, search.getText().toString(),
                choice > 0 ? NATIONS[choice] : "",
                current == null ? null : current.getLatitude(),
                current == null ? null : current.getLongitude());
        String found = String.format(Locale.UK, "%,d %s", hits.size(), hits.size() == 1 ? "park" : "parks");
        String status = catalogueError ? "Directory unavailable"
                : listener != null ? "Finding your location…"
                : (current != null ? found + "  ·  Nearest first  ·  Straight-line distance"
                : found + "  ·  A–Z");
        summary.setText(status);
        // Clear location appears only while a fix is held and no search is running.
        clearLocation.setVisibility(current != null && listener == null ? View.VISIBLE : View.GONE);
        boolean shown = !hits.isEmpty();
        list.setVisibility(shown ? View.VISIBLE : View.GONE);
        empty.setVisibility(shown ? View.GONE : View.VISIBLE);
        empty.setText(catalogueError
                ? "The directory could not be opened. Reinstall the app from Kestrel."
                : "No parks match. Try another name or town, or choose All UK.");
        adapter.notifyDataSetChanged();
        // Moves the list back to the top after a filter change so the new first match is visible.
        if (resetScroll && shown) list.setSelection(0);
    }

    private boolean allowed(String permission) {
        return checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED;
    }

    private void requestNearest() {
        closeKeyboard();
        // Either precise or approximate permission is enough to search; locate later chooses its
        // providers according to which one was granted.
        if (allowed(Manifest.permission.ACCESS_COARSE_LOCATION)
                || allowed(Manifest.permission.ACCESS_FINE_LOCATION)) locate();
        else requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, LOC_REQUEST);
    }

    /**
     * The result is checked with allowed rather than read from grants, so granting either
     * permission counts. An empty grants array means the request was interrupted, so nothing is
     * shown.
     */
    @Override public void onRequestPermissionsResult(int code, String[] permissions, int[] grants) {
        super.onRequestPermissionsResult(code, permissions, grants);
        if (code != LOC_REQUEST || grants.length == 0) return;
        if (allowed(Manifest.permission.ACCESS_COARSE_LOCATION)
                || allowed(Manifest.permission.ACCESS_FINE_LOCATION)) locate();
        else {
            AlertDialog.Builder builder = new AlertDialog.Builder(this)
                    .setTitle("Location wasn’t shared")
                    .setMessage("You can still browse or search by town. To sort by distance, allow location while using the app.")
                    .setPositiveButton("Keep browsing", null);
            // When the system no longer asks to show a rationale after a denial, a further request
            // may not appear at all, so a shortcut to the app's settings page is added.
            if (!shouldShowRequestPermissionRationale(Manifest.permission.ACCESS_COARSE_LOCATION)) {
                builder.setNeutralButton("App settings", (d, w) -> open(new Intent(
                        Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:" + getPackageName()))));
            }
            builder.show();
        }
    }

    /**
     * Returns at once while a search is running, so repeated taps never register a second
     * listener. Without precise permission the GPS provider is skipped. Each enabled provider
     * first offers its last known fix to consider and is then asked for updates every second.
     */
    private void locate() {
        if (listener != null || manager == null) return;
        boolean precise = allowed(Manifest.permission.ACCESS_FINE_LOCATION);
        candidate = null; listener = new LocationListener() {
            @Override public void onLocationChanged(Location location) {
                // Callbacks from a listener that stopLocation has already replaced or cleared are
                // ignored.
                if (listener != this || !fresh(location)) return;
                boolean first = candidate == null; consider(location);
                // An approximate-only search accepts the first fresh fix. A precise search
                // finishes once accuracy is 150 metres or better. For example, a 400 m fix starts
                // a 3.5 second wait; if a 40 m fix arrives in that time it finishes at once, and
                // otherwise settle finishes with the 400 m fix.
                if (!precise || candidate.hasAccuracy() && candidate.getAccuracy() <= 150) {
                    finishLocation(candidate);
                } else if (first) {
                    // Give a more accurate fix a moment to arrive before settling; the wait starts
                    // with the first fix and later fixes do not restart it
                    handler.postDelayed(settle, 3500);
                }
            }
            @Override public void onProviderEnabled(String p) {}
            @Override public void onProviderDisabled(String p) {}
            @Override public void onStatusChanged(String p, int s, Bundle e) {} };
        // Stays false when every provider is disabled or throws. The user is then asked to turn
        // location on instead of waiting for the timeout.
        boolean active = false;
        String[] providers = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S
                ? new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER,
                LocationManager.FUSED_PROVIDER}
                : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER};
        for (String provider : providers) {
            if (provider.equals(LocationManager.GPS_PROVIDER) && !precise) continue;
            try {
                if (manager.isProviderEnabled(provider)) {
                    consider(manager.getLastKnownLocation(provider));
                    manager.requestLocationUpdates(provider, 1000, 0, listener, Looper.getMainLooper());
                    active = true;
                }
            } catch (IllegalArgumentException | SecurityException ignored) {}
        }
        // A cached fix that is already good enough ends the search before any update arrives.
        if (candidate != null && (!precise || candidate.hasAccuracy() && candidate.getAccuracy() <= 150)) {
            finishLocation(candidate); return;
        }
        if (!active) {
            stopLocation();
            new AlertDialog.Builder(this).setTitle("Turn on device location")
                    .setMessage("Enable location to find the nearest park, or search by town.")
                    .setPositiveButton("Location settings", (d, w) -> open(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)))
                    .setNegativeButton("Keep browsing", null).show();
            return;
        }
        nearest.setText("Finding your location…"); nearest.setEnabled(false);
        refresh(false);
        // A usable but imprecise cached fix gets the same 3.5 second settle wait; the 18 second
        // timeout limits the whole search.
        if (candidate != null) handler.postDelayed(settle, 3500);
        handler.postDelayed(timeout, 18000);
    }

    // A usable fix has finite coordinates and is at most 90 seconds old
    private static boolean fresh(Location l) {
        if (l == null || !Double.isFinite(l.getLatitude()) || !Double.isFinite(l.getLongitude())) return false;
        // Uses elapsed realtime rather than wall-clock time, so changes to the clock do not affect
        // the age. A negative age, meaning a fix stamped after now, is rejected along with
        // anything older than 90 seconds.
        long age = SystemClock.elapsedRealtimeNanos() - l.getElapsedRealtimeNanos();
        return age >= 0 && age <= 90_000_000_000L;
    }

    /**
     * Takes the new fix when none is held, when only the new one reports accuracy, when it is at
     * least as accurate, or when it is more than 30 seconds newer. For example, a 60 m fix is
     * replaced by a 200 m fix that arrives 40 seconds later.
     */
    private void consider(Location l) {
        if (!fresh(l)) return;
        if (candidate == null
                || (!candidate.hasAccuracy() && l.hasAccuracy())
                || (l.hasAccuracy() && l.getAccuracy() <= candidate.getAccuracy())
                || l.getElapsedRealtimeNanos() - candidate.getElapsedRealtimeNanos() > 30_000_000_000L)
            candidate = l;
    }

    /**
     * Acts only while a listener is registered, so whichever of the update callback, settle or
     * timeout comes first wins and the others do nothing.
     */
    private void finishLocation(Location l) {
        if (listener == null) return;
        stopLocation();
        if (l == null) {
            refresh(false);
            new AlertDialog.Builder(this).setTitle("Couldn’t get your location")
                    .setMessage("Try again outdoors or search for a park or town.")
                    .setPositiveButton("OK", null).show();
        } else {
            // current is set before the filters are cleared, so the refreshes fired by the text
            // watcher and the spinner already sort by distance across all nations.
            current = l; search.setText(""); nation.setSelection(0); refresh(true);
        }
    }

    private void stopLocation() {
        if (listener != null) { manager.removeUpdates(listener); listener = null; }
        // Clears candidate so the next search starts from nothing, and cancels both delayed
        // callbacks.
        handler.removeCallbacks(timeout); handler.removeCallbacks(settle); candidate = null;
        nearest.setText("Find nearest"); nearest.setEnabled(!catalogueError);
    }

    @Override protected void onStop() {
        super.onStop();
        // Stops location updates when the screen is no longer visible. The refresh replaces the
        // "Finding your location…" status; any fix held before the search began is kept.
        if (listener != null) { stopLocation(); refresh(false); }
    }

    private void showPark(ParkIndex.Hit hit) {
        ParkIndex.Park p = hit.park;
        ScrollView scroll = new ScrollView(this); LinearLayout box = column();
        box.setPadding(dp(22), dp(4), dp(22), dp(10)); scroll.addView(box);
        box.addView(label(p.town.isEmpty() ? p.nation : p.town + "  ·  " + p.nation, 16, MUTED, true));
        // A NaN distance means the hit carries no distance, so the line is left out.
        if (!Double.isNaN(hit.miles)) detail(box, "Distance", distance(hit.miles) + " in a straight line");
        detail(box, "Address", p.address); detail(box, "Setting", p.setting);
        detail(box, "Access", p.access); detail(box, "Entry fee", p.fee);
        detail(box, "Surface", p.surface); detail(box, "Hours as mapped", p.hours);
        detail(box, "Coordinates", coordinates(p));
        TextView notice = label("Check access, opening times and conditions before travelling.", 14, MUTED, false);
        notice.setPadding(0, dp(14), 0, dp(10)); box.addView(notice);
        Button source = button("View OpenStreetMap entry", CREAM, STRONG, LINE);
        // Builds the link from p.id alone, so the id field must already contain the path of the
        // map object.
        source.setOnClickListener(v -> openUrl("https://www.openstreetmap.org/" + p.id));
        box.addView(source);
        new AlertDialog.Builder(this).setTitle(p.name).setView(scroll).setNegativeButton("Close", null)
                .setPositiveButton("Directions", (d, w) -> openUrl("https://www.google.com/maps/dir/?api=1&destination=" + coordinates(p)))
                .setNeutralButton("Map pin", (d, w) -> map(p)).show();
    }

    private void detail(LinearLayout box, String label, String value) {
        // Skips blank catalogue fields so the dialog shows only known facts.
        if (value.isEmpty()) return;
        TextView row = label(label + "  ·  " + value, 15, DARK, false);
        row.setPadding(0, dp(8), 0, 0); box.addView(row);
    }

    private void about() {
        new AlertDialog.Builder(this).setTitle("About UK Skate Parks")
                .setMessage(String.format(Locale.UK, "%,d mapped parks in England, Scotland, Wales and Northern Ireland. Directory snapshot: %s. Missing or changed parks may not be reflected.\n\nBrowsing and distance calculations work offline. Location is optional, used only on this device and never saved by the app. Maps and directions open another app or your browser.\n\nPark data © OpenStreetMap contributors (ODbL). Nearby place names: GeoNames (CC BY 4.0).", parks.size(), dataDate))
                .setNegativeButton("Close", null)
                .setPositiveButton("Data and credits", (d, w) -> openUrl("https://kestrel.example/android-apps/#data"))
                .show();
    }

    /**
     * Tries a geo URI with the park name as the pin label. If no app handles it, a browser map at
     * zoom 17 centred on the park opens instead.
     */
    private void map(ParkIndex.Park park) {
        String at = coordinates(park);
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("geo:" + at + "?q=" + Uri.encode(at + "(" + park.name + ")"))));
        } catch (ActivityNotFoundException missing) {
            openUrl("https://www.openstreetmap.org/?mlat=" + park.lat + "&mlon=" + park.lon + "#map=17/" + park.lat + "/" + park.lon);
        }
    }

    /**
     * Locale.ROOT forces a dot as the decimal separator whatever the device language, which URLs
     * need. For example, 51.5 and -0.1 become "51.500000,-0.100000".
     */
    private static String coordinates(ParkIndex.Park p) {
        return String.format(Locale.ROOT, "%.6f,%.6f", p.lat, p.lon);
    }

    private void openUrl(String url) { open(new Intent(Intent.ACTION_VIEW, Uri.parse(url))); }
    /**
     * If no app can handle the intent, a toast is shown instead of the activity crashing.
     */
    private void open(Intent intent) {
        try { startActivity(intent); } catch (ActivityNotFoundException missing) {
            Toast.makeText(this, "No app can open this link.", Toast.LENGTH_LONG).show();
        }
    }

    private void closeKeyboard() {
        InputMethodManager keyboard = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        keyboard.hideSoftInputFromWindow(search.getWindowToken(), 0); search.clearFocus();
    }

    // Distances from a coarse or imprecise fix are marked as approximate
    private String distance(double miles) {
        // The estimate mark is decided when the text is drawn, from the current permission and fix
        // accuracy.
        String estimate = current != null && (!allowed(Manifest.permission.ACCESS_FINE_LOCATION) || !current.hasAccuracy() || current.getAccuracy() > 150) ? "≈ " : "";
        // For example, 0.05 gives "< 0.1 mi", 3.456 gives "3.5 mi" and 12.6 gives "13 mi". Each
        // gains the "≈ " prefix when approximate.
        return estimate + (miles < .1 ? "< 0.1 mi" : String.format(Locale.UK, miles < 10 ? "%.1f mi" : "%.0f mi", miles));
    }

    /**
     * Converts density-independent units to pixels, rounded; at density 2.75, 18 dp becomes 50 px.
     */
    private int dp(float value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    private LinearLayout column() { LinearLayout out = new LinearLayout(this); out.setOrientation(LinearLayout.VERTICAL); return out; }
    private LinearLayout row() { return new LinearLayout(this); }
    private TextView label(String value, int size, int colour, boolean bold) {
        TextView out = new TextView(this); out.setText(value); out.setTextSize(size); out.setTextColor(colour);
        if (bold) out.setTypeface(Typeface.create("sans-serif", Typeface.BOLD)); return out;
    }
    private GradientDrawable shape(int fill, int stroke, int radius) {
        GradientDrawable out = new GradientDrawable(); out.setColor(fill); out.setCornerRadius(dp(radius));
        // A stroke colour of 0 means no outline.
        if (stroke != 0) out.setStroke(dp(1), stroke); return out;
    }
    private Button button(String value, int fill, int colour, int stroke) {
        Button out = new Button(this); out.setText(value); out.setTextSize(15); out.setTextColor(colour);
        out.setAllCaps(false); out.setTypeface(Typeface.create("sans-serif", Typeface.BOLD));
        // Both minimum heights are set because TextView and View keep separate minimums; 48 dp
        // keeps the touch target tall enough. Resetting the minimum widths stops short labels from
        // being widened.
        out.setMinHeight(dp(48)); out.setMinimumHeight(dp(48));
        out.setMinWidth(0); out.setMinimumWidth(0);
        out.setPadding(dp(13), dp(8), dp(13), dp(8));
        // The ripple draws a translucent dark touch highlight over the rounded fill.
        out.setBackground(new RippleDrawable(ColorStateList.valueOf(0x30000000), shape(fill, stroke, 11), null));
        return out;
    }

    private class ParkAdapter extends BaseAdapter {
        public int getCount() { return hits.size(); }
        public Object getItem(int index) { return hits.get(index); }
        /**
         * Positions double as ids because the hits list is rebuilt on each refresh and holds no
         * stable ids.
         */
        public long getItemId(int index) { return index; }
        @Override public View getView(int index, View recycled, ViewGroup parent) {
            // Recycled rows are reused only when they are ParkRow instances; anything else gets a
            // fresh row.
            ParkRow row = recycled instanceof ParkRow ? (ParkRow) recycled : new ParkRow();
            ParkIndex.Hit hit = hits.get(index); ParkIndex.Park p = hit.park;
            // When a location is held, the first row is marked as the closest match with a badge
            // and a tinted card.
            boolean best = current != null && index == 0;
            row.name.setText(p.name);
            row.place.setText((p.town.isEmpty() ? "" : p.town + "  ·  ") + p.nation +
                    (p.setting.isEmpty() ? "" : "  ·  " + p.setting));
            // Rows with no distance show a larger chevron in its place.
            row.distance.setText(Double.isNaN(hit.miles) ? "›" : distance(hit.miles));
            row.distance.setTextSize(Double.isNaN(hit.miles) ? 23 : 15);
            row.badge.setVisibility(best ? View.VISIBLE : View.GONE);
            row.card.setBackground(new RippleDrawable(ColorStateList.valueOf(0x24000000),
                    shape(best ? 0xFFEEF6D8 : WHITE, best ? 0xFFB9C799 : LINE, 12), null));
            return row;
        }
    }

    /**
     * A bottom-padded wrapper around a card that holds the badge, name and place text on the left
     * and the distance on the right; the adapter fills these fields for each hit.
     */
    private final class ParkRow extends LinearLayout {
        final LinearLayout card; final TextView badge, name, place, distance;
        ParkRow() {
            super(MainActivity.this); setPadding(0, 0, 0, dp(8));
            card = row(); card.setGravity(Gravity.CENTER_VERTICAL);
            card.setPadding(dp(13), dp(10), dp(12), dp(10));
            card.setMinimumHeight(dp(63));
            LinearLayout text = column(); badge = label("CLOSEST MATCH", 10, STRONG, true);
            badge.setLetterSpacing(.07f); text.addView(badge);
            name = label("", 17, DARK, true); text.addView(name);
            place = label("", 13, MUTED, false); text.addView(place);
            card.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            distance = label("", 15, STRONG, true); distance.setPadding(dp(9), 0, 0, 0);
            card.addView(distance); addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
    }
}
