/*
 * Drives MainActivity under Robolectric and checks what the user sees. Each test calls start() for
 * a fresh activity, then acts through helpers that search the live view tree for visible text,
 * click it and idle the main looper so posted work runs before the assertions. Location is faked
 * by granting permissions on the shadow application and pushing fixes through the shadow
 * LocationManager. Started intents, dialogs and toasts are read back from Robolectric shadows, and
 * list items are ParkIndex.Hit objects, so names and nations come straight from the adapter.
 */
package uk.co.beltatra.skateparks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowArscAssetManager14;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    /**
     * Replaced by start() in every test and by recreate() in the recreation test; activity must be
     * refreshed from it whenever the instance changes.
     */
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    /**
     * The status line and first and last names prove the bundled catalogue loads all 13 parks,
     * sorted by name.
     */
    @Test public void listsTheCatalogueAToZ() {
        start();
        assertShows("13 parks  ·  A–Z");
        assertEquals("Aberdeen Beach Skatepark", name(0));
        assertEquals("Swansea Skatepark", name(12));
    }

    /**
     * Four catalogues run through the shadowed asset: a duplicated row with no "#" line, a row
     * with one field too many, a non-numeric latitude, and a "#" line with no rows. Each must show
     * the unavailable message and disable Find nearest.
     */
    @Test @Config(shadows = BrokenCatalogue.class) public void brokenCatalogueIsUnavailable() {
        String row = "way/1\tPark\tTown\tWales\t51.5\t-3.2\t\t\t\t\t\t";
        for (String catalogue : new String[]{row + "\n" + row, "# 2026\n" + row + "\tmore",
                "# 2026\n" + row.replace("51.5", "north"), "# 2026\n"}) {
            // Static and read by the shadow at open time, so it must be set before start() builds
            // the activity.
            BrokenCatalogue.text = catalogue;
            start();
            assertShows("Directory unavailable");
            assertShows("The directory could not be opened.");
            assertFalse(find(root(), "Find nearest").isEnabled());
        }
    }

    /**
     * The query "DWR  carmarthen" still finds Carmarthen, so the double space and case do not
     * block a match. The two-town query shows that words must all match one park. The search key
     * only drops focus and leaves the text as typed.
     */
    @Test public void searchFiltersAsTheUserTypes() {
        start();
        EditText search = view(EditText.class);
        search.setText("DWR  carmarthen");
        assertShows("1 park  ·  A–Z");
        assertEquals("Carmarthen Skatepark", name(0));
        search.setText("carmarthen glasgow");
        assertShows("No parks match.");
        search.requestFocus();
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        assertFalse(search.hasFocus());
        assertEquals("carmarthen glasgow", search.getText().toString());
    }

    @Test public void nationFilterLimitsTheList() {
        start();
        // Spinner position 4 is the Northern Ireland entry; all three hits are checked by their
        // nation field.
        choose(4);
        assertShows("3 parks  ·  A–Z");
        for (int i = 0; i < 3; i++) assertEquals("Northern Ireland", hit(i).park.nation);
    }

    /**
     * Starts with a query and a nation filter so the test can show that a fix clears the query,
     * lists all 13 parks nearest first, and tags only the top row.
     */
    @Test public void findNearestSortsEveryNationByDistance() {
        start();
        view(EditText.class).setText("glasgow");
        choose(2);
        // The point lies 1.4 mi from Cardiff Bay Skatepark, which is the distance shown in the
        // first row.
        locate(Manifest.permission.ACCESS_FINE_LOCATION, 51.4816, -3.1791, 20);
        assertShows("13 parks  ·  Nearest first  ·  Straight-line distance");
        assertEquals("", view(EditText.class).getText().toString());
        assertEquals("Cardiff Bay Skatepark", name(0));
        assertNotNull(find(row(0), "CLOSEST MATCH"));
        assertEquals("1.4 mi", distance(0));
        assertNull(find(row(1), "CLOSEST MATCH"));
    }

    @Test public void impreciseFixSettlesAndIsMarkedApproximate() {
        start();
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(root(), "Find nearest");
        // A 400 m fix does not list parks at once; the screen keeps waiting.
        simulate(55.8642, -4.2518, 400);
        assertShows("Finding your location…");
        // A later fix no better than 150 m does not restart the 3.5 second wait.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        simulate(55.8642, -4.2518, 300);
        // 2000 ms plus 1500 ms adds up to the 3.5 s wait counted from the first fix, after which
        // the list shows, with its distances prefixed "≈ ".
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        assertEquals("Kelvingrove Skatepark", name(0));
        assertTrue(distance(0).startsWith("≈ "));
    }

    /**
     * The first denial, with no rationale pending, offers an App settings button that opens this
     * package's details screen. Once the coarse permission reports a rationale, the same denial
     * shows the dialog without that button.
     */
    @Test public void refusedPermissionOffersAppSettingsWithoutRationale() {
        start();
        click(root(), "Find nearest");
        // Request code 63 is read back and reused below, so the fake results reach the same
        // handler a real permission prompt would.
        assertEquals(63, shadowOf(activity).getLastRequestedPermission().requestCode);
        int[] denied = {PackageManager.PERMISSION_DENIED};
        activity.onRequestPermissionsResult(63, new String[0], denied);
        click(dialog("Location wasn’t shared"), "App settings");
        Intent settings = shadowOf(activity).getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        assertEquals("package:uk.co.beltatra.skateparks", settings.getDataString());
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(
                Manifest.permission.ACCESS_COARSE_LOCATION, true);
        activity.onRequestPermissionsResult(63, new String[0], denied);
        assertNull(find(dialog("Location wasn’t shared"), "App settings"));
    }

    /**
     * With device location off, Find nearest asks for the location settings screen and stays
     * enabled, so the user can try again.
     */
    @Test public void locationOffAsksToTurnItOn() {
        start();
        shadowOf(manager()).setLocationEnabled(false);
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(root(), "Find nearest");
        click(dialog("Turn on device location"), "Location settings");
        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        assertTrue(find(root(), "Find nearest").isEnabled());
    }

    @Test public void noFixWithinEighteenSecondsFails() {
        start();
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(root(), "Find nearest");
        // Idling 18 seconds with no fix must show the failure dialog, keep the A–Z list, and leave
        // no listener registered.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(18));
        assertNotNull(dialog("Couldn’t get your location"));
        assertShows("13 parks  ·  A–Z");
        assertTrue(shadowOf(manager()).getLocationUpdateListeners().isEmpty());
    }

    @Test public void stoppingTheScreenStopsLocationUpdates() {
        start();
        shadowOf(application()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        click(root(), "Find nearest");
        assertFalse(shadowOf(manager()).getLocationUpdateListeners().isEmpty());
        // pause() then stop() must unregister every listener and fall back to the A–Z list.
        controller.pause().stop();
        assertTrue(shadowOf(manager()).getLocationUpdateListeners().isEmpty());
        assertShows("13 parks  ·  A–Z");
    }

    @Test public void clearLocationReturnsToAToZ() {
        start();
        locate(Manifest.permission.ACCESS_FINE_LOCATION, 51.4816, -3.1791, 20);
        click(root(), "Clear location");
        assertShows("13 parks  ·  A–Z");
        assertEquals("Aberdeen Beach Skatepark", name(0));
        assertNull(find(row(0), "CLOSEST MATCH"));
        // find() skips views that are not visible, so a hidden button also passes this null check.
        assertNull(find(root(), "Clear location"));
    }

    @Test public void parkDetailsShowFactsAndOpenLinks() {
        start();
        // The fix puts Belfast Ormeau first, 1.0 mi away, and its details dialog lacks an hours
        // line.
        locate(Manifest.permission.ACCESS_FINE_LOCATION, 54.5973, -5.9301, 20);
        assertEquals("Belfast Ormeau Skatepark", name(0));
        View details = details(0);
        assertNotNull(find(details, "Distance  ·  1.0 mi in a straight line"));
        assertNotNull(find(details, "Address  ·  Ormeau Park, Belfast"));
        assertNull(find(details, "Hours as mapped"));
        click(details, "View OpenStreetMap entry");
        assertEquals("https://www.openstreetmap.org/way/155482230", opened());
        // Each link reopens the dialog through details(0), since each click starts an activity and
        // may dismiss it.
        click(details(0), "Directions");
        assertEquals("https://www.google.com/maps/dir/?api=1&destination=54.585000,-5.917000", opened());
        click(details(0), "Map pin");
        assertTrue(opened().startsWith("geo:54.585000,-5.917000?q="));

        // checkActivities(true) makes startActivity fail when nothing resolves the intent, so
        // Directions shows the toast. After a browser registers for https, Map pin falls back to
        // the OpenStreetMap web page instead of the geo: link.
        shadowOf(application()).checkActivities(true);
        click(details(0), "Directions");
        assertEquals("No app can open this link.", ShadowToast.getTextOfLatestToast());
        ComponentName browser = new ComponentName("org.example.browser", "org.example.browser.Browser");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT); web.addDataScheme("https");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(browser, web);
        click(details(0), "Map pin");
        assertEquals("https://www.openstreetmap.org/?mlat=54.585&mlon=-5.917#map=17/54.585/-5.917", opened());
    }

    @Test public void aboutCountsParksAndLinksToCredits() {
        start();
        click(root(), "About");
        View about = dialog("About UK Skate Parks");
        assertNotNull(find(about, "13 mapped parks"));
        assertNotNull(find(about, "Directory snapshot: 2026-11-30."));
        click(about, "Data and credits");
        assertEquals("https://kestrel.example/android-apps/#data", opened());
    }

    /**
     * Nation position 3 plus query "car" gives two parks. After recreate() the looper is idled so
     * the restored spinner and text have refiltered before the checks.
     */
    @Test public void queryAndNationSurviveRecreation() {
        start();
        choose(3);
        view(EditText.class).setText("car");
        activity = controller.recreate().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("car", view(EditText.class).getText().toString());
        assertEquals(3, view(Spinner.class).getSelectedItemPosition());
        assertShows("2 parks  ·  A–Z");
    }

    /** Serves the catalogue text set by the test in place of the bundled asset. */
    @Implements(AssetManager.class)
    public static class BrokenCatalogue extends ShadowArscAssetManager14 {
        static String text;

        /**
         * Ignores the requested name, so every asset opened during the test yields the same text.
         */
        @Implementation public InputStream open(String name) {
            return new ByteArrayInputStream(text.getBytes(StandardCharsets.UTF_8));
        }
    }

    private void start() {
        // setup() takes the activity through create, start, resume and visible, so views are laid
        // out and listeners are live.
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static Application application() { return RuntimeEnvironment.getApplication(); }
    private LocationManager manager() { return (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE); }
    private View root() { return activity.findViewById(android.R.id.content); }

    private <T extends View> T view(Class<T> type) { return first(root(), type); }

    /**
     * Depth-first, returning the first view of the type in child order, or null when there is
     * none.
     */
    private static <T extends View> T first(View view, Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = first(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        return null;
    }

    /** The first visible text under view that contains part, or null. */
    private static TextView find(View view, String part) {
        if (view.getVisibility() != View.VISIBLE) return null;
        // Matches on a substring, so a label may be checked without the rest of its text.
        if (view instanceof TextView && ((TextView) view).getText().toString().contains(part)) return (TextView) view;
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = find(((ViewGroup) view).getChildAt(i), part);
                if (found != null) return found;
            }
        return null;
    }

    private void assertShows(String part) { assertNotNull(part, find(root(), part)); }

    private static void click(View view, String label) {
        // A null from find() throws here before the click, so a missing label fails the test.
        assertTrue(label, find(view, label).performClick());
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Only the most recent AlertDialog is checked, so this must follow the action that opened the
     * expected dialog.
     */
    private static View dialog(String title) {
        AlertDialog latest = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(title, shadowOf(latest).getTitle().toString());
        return latest.getWindow().getDecorView();
    }

    private void choose(int position) {
        view(Spinner.class).setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private ParkIndex.Hit hit(int index) { return (ParkIndex.Hit) view(ListView.class).getItemAtPosition(index); }
    private String name(int index) { return hit(index).park.name; }

    private View row(int index) {
        ListView list = view(ListView.class);
        return list.getAdapter().getView(index, null, list);
    }

    private String distance(int index) {
        // Relies on the row layout: first child is the card, and the card's second child holds the
        // distance text.
        ViewGroup card = (ViewGroup) ((ViewGroup) row(index)).getChildAt(0);
        return ((TextView) card.getChildAt(1)).getText().toString();
    }

    private View details(int index) {
        ListView list = view(ListView.class);
        // Clicking the row makes the activity open a dialog titled with the park's name, which is
        // returned for searching.
        list.performItemClick(row(index), index, index);
        shadowOf(Looper.getMainLooper()).idle();
        return dialog(name(index));
    }

    /**
     * Each call removes one intent from the shadow's queue of started activities, so calls must
     * match clicks one for one.
     */
    private String opened() { return shadowOf(activity).getNextStartedActivity().getDataString(); }

    private void simulate(double lat, double lon, float accuracy) {
        // The same fix goes to both providers so it reaches whichever ones the activity listens
        // to. The current wall-clock and elapsed times make the fix look fresh.
        for (String provider : new String[]{LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER}) {
            Location fix = new Location(provider);
            fix.setLatitude(lat); fix.setLongitude(lon); fix.setAccuracy(accuracy);
            fix.setTime(System.currentTimeMillis()); fix.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
            shadowOf(manager()).simulateLocation(fix);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void locate(String permission, double lat, double lon, float accuracy) {
        shadowOf(application()).grantPermissions(permission);
        click(root(), "Find nearest");
        simulate(lat, lon, accuracy);
    }
}
