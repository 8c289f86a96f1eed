package unnamed;

/**
 * Element attributes: the low 15 bits are the code, 0 meaning none; a named element's code is
 * its name id plus one.
 */
public final class AttributeCodec {

    public static int code(short attribute) {
        return attribute & 0x7FFF;
    }

    public static short encode(int nameId) {
        return (short) (nameId + 1);
    }
}
