/*
 * Maps a region code to a spot on the map with a linear projection of latitude and longitude. The
 * coordinates come from a static table that is filled once and only read afterwards. Unknown codes
 * get a fixed anchor. Each call returns a new array.
 */
package unnamed;

import java.util.HashMap;

/** Where a region sits on the connect tab's world map, as {xRatio, yRatio} of the bitmap. */
public final class RegionCoords {
    /**
     * Values are {latitude, longitude} in degrees, with north and east positive; coordsOf reads
     * index 1 as x and index 0 as y.
     */
    private static final HashMap<String, float[]> LAT_LON = new HashMap<>();

    static {
        // Latitude and longitude of each region's main city.
        LAT_LON.put("AE", new float[]{24.5f, 54.4f});
        LAT_LON.put("AR", new float[]{-34.6f, -58.4f});
        LAT_LON.put("AT", new float[]{48.2f, 16.4f});
        LAT_LON.put("AU", new float[]{-33.9f, 151.2f});
        LAT_LON.put("BE", new float[]{50.8f, 4.4f});
        LAT_LON.put("BG", new float[]{42.7f, 23.3f});
        LAT_LON.put("BR", new float[]{-23.5f, -46.6f});
        LAT_LON.put("CA", new float[]{43.7f, -79.4f});
        LAT_LON.put("CH", new float[]{47.4f, 8.5f});
        LAT_LON.put("CL", new float[]{-33.4f, -70.7f});
        LAT_LON.put("CZ", new float[]{50.1f, 14.4f});
        LAT_LON.put("DE", new float[]{50.1f, 8.7f});
        LAT_LON.put("DK", new float[]{55.7f, 12.6f});
        LAT_LON.put("EE", new float[]{59.4f, 24.7f});
        LAT_LON.put("ES", new float[]{40.4f, -3.7f});
        LAT_LON.put("FI", new float[]{60.2f, 24.9f});
        LAT_LON.put("FR", new float[]{48.9f, 2.4f});
        LAT_LON.put("GB", new float[]{51.5f, -0.1f});
        LAT_LON.put("HU", new float[]{47.5f, 19.0f});
        LAT_LON.put("ID", new float[]{-6.2f, 106.8f});
        LAT_LON.put("IE", new float[]{53.3f, -6.3f});
        LAT_LON.put("IL", new float[]{32.1f, 34.8f});
        LAT_LON.put("IN", new float[]{19.1f, 72.9f});
        LAT_LON.put("IR", new float[]{35.7f, 51.4f});
        LAT_LON.put("IS", new float[]{64.1f, -21.9f});
        LAT_LON.put("IT", new float[]{45.5f, 9.2f});
        LAT_LON.put("KE", new float[]{-1.3f, 36.8f});
        LAT_LON.put("KR", new float[]{37.6f, 127.0f});
        LAT_LON.put("LT", new float[]{54.7f, 25.3f});
        LAT_LON.put("LV", new float[]{56.9f, 24.1f});
        LAT_LON.put("MX", new float[]{19.4f, -99.1f});
        LAT_LON.put("NL", new float[]{52.4f, 4.9f});
        LAT_LON.put("NO", new float[]{59.9f, 10.8f});
        LAT_LON.put("PL", new float[]{52.2f, 21.0f});
        LAT_LON.put("RO", new float[]{44.4f, 26.1f});
        LAT_LON.put("RS", new float[]{44.8f, 20.5f});
        LAT_LON.put("RU", new float[]{55.8f, 37.6f});
        LAT_LON.put("SE", new float[]{59.3f, 18.1f});
        LAT_LON.put("SK", new float[]{48.1f, 17.1f});
        LAT_LON.put("TW", new float[]{25.0f, 121.6f});
        LAT_LON.put("VN", new float[]{21.0f, 105.8f});
        LAT_LON.put("ZA", new float[]{-26.2f, 28.0f});
    }

    private RegionCoords() {
    }

    /**
     * Never null; unknown codes get the map's default anchor. The scale matches the anchors the
     * connect tab hard-codes (JP 0.83/0.43, US 0.22/0.43, HK 0.76/0.56, SG 0.75/0.67).
     */
    public static float[] coordsOf(String code) {
        // Upper-casing with Locale.ROOT makes "de" match "DE" and stops the device locale from
        // changing the letters.
        float[] latLon = code == null ? null : LAT_LON.get(code.toUpperCase(java.util.Locale.ROOT));
        if (latLon == null) return new float[]{0.73f, 0.53f};
        // Longitude maps linearly: 0 degrees sits at 0.475 and each degree adds 1/393. DE at 8.7
        // gives 0.475 + 0.022 = 0.497.
        float x = 0.475f + latLon[1] / 393f;
        // Latitude is inverted so north is up: 0 degrees sits at 0.68 and each degree moves up
        // 1/140. DE at 50.1 gives 0.68 − 0.358 = 0.322.
        float y = 0.68f - latLon[0] / 140f;
        // Both ratios are clamped to [0, 1] so the point stays on the bitmap. AR at latitude −34.6
        // gives y 0.68 + 0.247 = 0.927, still inside the range.
        return new float[]{Math.max(0f, Math.min(1f, x)), Math.max(0f, Math.min(1f, y))};
    }
}
