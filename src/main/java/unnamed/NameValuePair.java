package unnamed;

/**
 * A request parameter. Pairs with the same name and value are equal.
 */
public final class NameValuePair {
    public String name;
    public String value;

    public NameValuePair(String name, String value) {
        this.name = name;
        this.value = value;
    }

    public boolean equals(Object o) {
        if (!(o instanceof NameValuePair)) {
            return false;
        }
        NameValuePair p = (NameValuePair) o;
        return name.equals(p.name) && value.equals(p.value);
    }

    public int hashCode() {
        return name.hashCode() * 31 + value.hashCode();
    }
}
