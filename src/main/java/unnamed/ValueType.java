/*
 * A closed set of value-type constants. The private constructor limits them to these nine
 * instances, so they can be compared by reference.
 */
package unnamed;

public final class ValueType {
    public static final ValueType BOOLEAN_VALUE = new ValueType("BOOLEAN_VALUE");
    public static final ValueType INTEGER = new ValueType("INTEGER");
    public static final ValueType FLOAT = new ValueType("FLOAT");
    public static final ValueType STRING = new ValueType("STRING");
    public static final ValueType DATE = new ValueType("DATE");
    public static final ValueType TIME = new ValueType("TIME");
    public static final ValueType DATETIME = new ValueType("DATETIME");
    public static final ValueType ENUM = new ValueType("ENUM");
    public static final ValueType UNKNOWN_VALUE = new ValueType("UNKNOWN_VALUE");

    /**
     * Public and mutable, so identity, not this text, is what reliably tells the constants apart.
     */
    public String label;

    private ValueType(String label) {
        this.label = label;
    }
}
