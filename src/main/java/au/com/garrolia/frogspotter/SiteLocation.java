/*
 * Holds one survey site's id, name, photo reference and position in final fields set once by the
 * constructor, so an instance never changes after it is built.
 */
package au.com.garrolia.frogspotter;

/**
 * A survey site known to the survey service.
 */
public class SiteLocation {
    private final int id;
    private final String name;
    private final String photo;
    /**
     * Decimal degrees with south negative; the site database's nearby search compares these
     * against a box around a point.
     */
    private final double latitude;
    private final double longitude;

    public SiteLocation(int id, String name, String photo, double latitude, double longitude) {
        this.id = id;
        this.name = name;
        this.photo = photo;
        this.latitude = latitude;
        this.longitude = longitude;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }
}
