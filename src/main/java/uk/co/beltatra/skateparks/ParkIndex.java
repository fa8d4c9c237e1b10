/*
 * Filters skatepark records by free-text terms and an optional nation, optionally ranking matches
 * by distance from a point. Each Park normalizes its search text once, and find normalizes the
 * query the same way so matching is plain substring checks. Without both coordinates, hits carry
 * NaN distances and keep input order.
 */
package uk.co.beltatra.skateparks;

import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

final class ParkIndex {

    static final class Park {
        final String id;
        final String name;
        final String town;
        final String nation;
        final double lat;
        final double lon;
        final String setting;
        final String access;
        final String fee;
        final String surface;
        final String hours;
        final String address;
        final String search;

        /**
         * Expects at least 12 fields in this fixed order; a non-numeric f[4] or f[5] throws
         * NumberFormatException.
         */
        Park(String[] f) {
            id = f[0];
            name = f[1];
            town = f[2];
            nation = f[3];
            lat = Double.parseDouble(f[4]);
            lon = Double.parseDouble(f[5]);
            setting = f[6];
            access = f[7];
            fee = f[8];
            surface = f[9];
            hours = f[10];
            address = f[11];
            // Built once per park so queries only do substring checks; a name of "Café Park"
            // contributes "cafe park".
            search = normalized(name + " " + town + " " + nation + " " + address);
        }
    }

    static final class Hit {
        final Park park;
        final double miles;

        Hit(Park park, double miles) {
            this.park = park;
            this.miles = miles;
        }
    }

    static List<Hit> find(List<Park> parks, String query, String nation, Double lat, Double lon) {
        // A blank query normalizes to "", which splits into one empty term that every park
        // contains, so every park in the nation matches.
        String[] terms = normalized(query).split(" ");
        List<Hit> hits = new ArrayList<>();
        for (Park p : parks) {
            // An empty nation means no filter; otherwise the match is exact and case-sensitive.
            if (!nation.isEmpty() && !p.nation.equals(nation)) continue;
            boolean all = true;
            // Every term must appear somewhere as a substring, so "sk" matches "skate".
            for (String t : terms)
                if (!p.search.contains(t)) {
                    all = false;
                    break;
                }
            if (all)
                hits.add(new Hit(p, lat != null && lon != null ? miles(lat, lon, p.lat, p.lon) : Double.NaN));
        }
        // The sort is stable, so parks at equal distance keep their input order.
        if (lat != null && lon != null) Collections.sort(hits, Comparator.comparingDouble(h -> h.miles));
        return hits;
    }

    static String normalized(String s) {
        // Lowercases, splits accents off with NFD and drops them, then turns each run of other
        // characters into one space; "St. Étienne-Park!" becomes "st etienne park".
        return Normalizer.normalize(s.toLowerCase(Locale.ROOT), Normalizer.Form.NFD)
                .replaceAll("\\p{M}+", "")
                .replaceAll("[^\\p{L}\\p{N}]+", " ")
                .trim();
    }

    // Haversine great-circle distance in miles.
    static double miles(double aLat, double aLon, double bLat, double bLon) {
        double dLat = Math.toRadians(bLat - aLat);
        double dLon = Math.toRadians(bLon - aLon);
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(Math.toRadians(aLat)) * Math.cos(Math.toRadians(bLat)) * Math.sin(dLon / 2) * Math.sin(dLon / 2);
        // Clamping a to [0, 1] stops rounding error from pushing sqrt or asin outside their domain
        // and returning NaN.
        return 3958.7613 * 2 * Math.asin(Math.sqrt(Math.min(1, Math.max(0, a))));
    }
}
