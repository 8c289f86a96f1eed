package unnamed;

/**
 * A recent place: the text that finds it again, its title, its point, a note (the image that
 * marks it on the map) and a flag, as RecentStore keeps them.
 */
public final class Place {
    public String text;
    public String title;
    public GeoPoint point;
    public String note;
    public boolean flag;

    public Place(String text, String title, GeoPoint point, String note, boolean flag) {
        this.text = text;
        this.title = title;
        this.point = point;
        this.note = note;
        this.flag = flag;
    }
}
