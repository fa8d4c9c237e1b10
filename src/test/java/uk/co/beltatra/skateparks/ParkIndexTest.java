/*
 * Exercises ParkIndex's static helpers directly on a four-park list built in place. It checks text
 * normalisation, the query and nation filter, and sorting by distance when a point is given.
 */
package uk.co.beltatra.skateparks;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class ParkIndexTest {
    /**
     * Leeds Bowl has an empty town and every longitude is 0, so distances from (53, 0) depend on
     * latitude alone.
     */
    private static final List<ParkIndex.Park> PARKS = Arrays.asList(
            park("Café Park", "Swansea", "Wales", "54"),
            park("Leeds Park", "Leeds", "England", "53"),
            park("Glasgow Bowl", "Glasgow", "Scotland", "55"),
            park("Leeds Bowl", "", "England", "53"));

    @Test public void normalizedDropsCaseAccentsAndPunctuation() {
        assertEquals("st etienne park", ParkIndex.normalized("  St. Étienne-Park! "));
    }

    @Test public void nationMatchesExactly() {
        assertEquals(Arrays.asList("Leeds Park", "Leeds Bowl"), names(ParkIndex.find(PARKS, "leeds", "England", null, null)));
        // Lower-case "england" matches nothing, so the nation is compared with case intact.
        assertEquals(Arrays.asList(), names(ParkIndex.find(PARKS, "", "england", null, null)));
    }

    @Test public void aPointSortsByDistanceAndNoPointKeepsOrder() {
        List<ParkIndex.Hit> near = ParkIndex.find(PARKS, "", "", 53.0, 0.0);
        // The two Leeds parks tie at 0 miles and keep their input order. Café Park is one degree
        // of latitude away, about 69.09 miles.
        assertEquals(Arrays.asList("Leeds Park", "Leeds Bowl", "Café Park", "Glasgow Bowl"), names(near));
        assertEquals(69.09, near.get(2).miles, 0.01);
        // With no longitude no sort happens: input order stays and miles is NaN.
        List<ParkIndex.Hit> unplaced = ParkIndex.find(PARKS, "", "", 53.0, null);
        assertEquals(4, names(unplaced).size());
        assertEquals("Café Park", unplaced.get(0).park.name);
        assertTrue(Double.isNaN(unplaced.get(0).miles));
    }

    private static ParkIndex.Park park(String name, String town, String nation, String lat) {
        // Builds the twelve-field row the Park constructor reads; only name, town, nation and
        // latitude vary.
        return new ParkIndex.Park(new String[]{"node/1", name, town, nation, lat, "0", "", "", "", "", "", ""});
    }

    private static List<String> names(List<ParkIndex.Hit> hits) {
        List<String> out = new ArrayList<>();
        for (ParkIndex.Hit hit : hits) out.add(hit.park.name);
        return out;
    }
}
