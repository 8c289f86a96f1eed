/*
 * Packs ints into a growing byte sequence where a leading tag byte picks how many bytes follow, so
 * small values take one byte and larger ones two, three or five. Unsigned and signed values use
 * different tag ranges, so a reader must call readUnsigned or readSigned in the same order as the
 * matching write calls. Writes append to the buffer. Reads take their position from a caller-held
 * Cursor, and each read advances it past the bytes it consumed.
 */
package unnamed;

public final class CompressedIntVector {

    /**
     * Holds the encoded bytes; its count is the number written so far, and toByteArray and size
     * report only that many.
     */
    private ByteBuffer buffer;

    public CompressedIntVector(int capacity) {
        this.buffer = new ByteBuffer(capacity);
    }

    /** Wraps received bytes for reading. */
    public CompressedIntVector(byte[] data) {
        // Each received byte is appended in order, so count ends equal to data.length and reads
        // begin wherever the caller's Cursor points.
        this(data.length);
        for (int i = 0; i < data.length; i++) {
            buffer.put(data[i]);
        }
    }

    /** The bytes written so far. */
    public final byte[] toByteArray() {
        // Copies only the first count bytes, so spare capacity in the buffer is not returned.
        byte[] data = new byte[buffer.count];
        for (int i = 0; i < data.length; i++) {
            data[i] = buffer.get(i);
        }
        return data;
    }

    // Tag 0xED prefixes a 2-byte value, 0xEE a 4-byte value; tags from 0xEF carry 12 bits with the next byte.
    final public int readUnsigned(Cursor cursor) throws IndexOutOfBoundsException, IllegalArgumentException {
        if (cursor == null) {
            throw new IllegalArgumentException("null cursor are not valid for CompressedIntVector.at");
        }
        // The byte arrives as a signed Java byte; for negatives, tag & 127 | 128 gives the same
        // 128..255 value as tag & 0xFF, and every following byte gets the same fix.
        int tag = buffer.get(cursor.position++), value;
        if (tag < 0) {
            tag = tag & 127 | 128;
        }
        // Tags 237 and 238 are caught by the cases. In the default branch a tag below 237 is the
        // value itself, and a higher tag is the 12-bit form: 1000 is written as 0xF2 0xFB, and 237
        // + (2 << 8) + 251 = 1000.
        switch (tag) {
            default:
                if (tag < 237) {
                    value = tag;
                } else {
                    value = 237 + ((tag & 0xf) << 8);
                    tag = buffer.get(cursor.position++);
                    if (tag < 0) {
                        tag = tag & 0x7F | 0x80;
                    }
                    value += tag;
                }
                break;
            // Two bytes follow, high first, as writeUnsigned emits for 4333..65535.
            case 237:
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value = tag << 8;
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value |= tag;
                break;
            // Four bytes follow, high first, rebuilding the whole int that writeUnsigned writes
            // for values above 65535.
            case 238:
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value = tag << 24;
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value |= tag << 16;
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value |= tag << 8;
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value |= tag;
                break;
        }
        return value;
    }

    // Tag 0xDD prefixes a 2-byte value, 0xDE a 4-byte value; 0xE0-0xEF and 0xF0-0xFF carry 12 bits with the next byte.
    final public int readSigned(Cursor cursor) throws IndexOutOfBoundsException, IllegalArgumentException {
        if (cursor == null) {
            throw new IllegalArgumentException("null cursor are not valid for CompressedIntVector.at");
        }
        int tag = buffer.get(cursor.position++), value;
        if (tag < 0) {
            tag = tag & 127 | 128;
        }
        // Tag ranges: 0..110 are the value, 111..220 give -1..-110 as 110 - tag, 221 and 222 start
        // the 2- and 4-byte forms, 224..239 add 111 to a 12-bit magnitude, and 240..255 subtract
        // it from -111.
        switch (tag) {
            default:
                if (tag >= 240) {
                    int next = buffer.get(cursor.position++);
                    if (next < 0) {
                        next = next & 0x7F | 0x80;
                    }
                    // Example: -500 is written as 0xF1 0x85, and -111 - (1 << 8) - 133 = -500.
                    value = -111 - ((tag & 0xf) << 8) - next;
                } else {
                    if (tag >= 224) {
                        int next = buffer.get(cursor.position++);
                        if (next < 0) {
                            next = next & 0x7F | 0x80;
                        }
                        // Example: 1000 is written as 0xE3 0x79, and 111 + 121 + (3 << 8) = 1000.
                        value = 111 + next + ((tag & 0xf) << 8);
                    } else {
                        if (tag >= 111) {
                            value = 110 - tag;
                        } else {
                            value = tag;
                        }
                    }
                }
                break;
            case 221:
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value = tag << 8;
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value |= tag;
                // The cast sign-extends bit 15, which is how the 2-byte form carries both
                // 4207..32767 and -32768..-4207 from writeSigned.
                value = (short) value;
                break;
            case 222:
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value = tag << 24;
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value |= tag << 16;
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value |= tag << 8;
                tag = buffer.get(cursor.position++);
                if (tag < 0) {
                    tag = tag & 0x7F | 0x80;
                }
                value |= tag;
                break;
        }
        return value;
    }


    final public void writeUnsigned(int value) {
        // Ranges are tested from the largest down, so each value gets the shortest form that fits:
        // 0..236 take one byte, 237..4332 two, 4333..65535 three, and anything larger five.
        if (value > 65535) {
            buffer.put((byte) 0xEE);
            buffer.put((byte) (value >> 24));
            buffer.put((byte) ((value >> 16) & 0xFF));
            buffer.put((byte) ((value >> 8) & 0xFF));
            buffer.put((byte) (value & 0xFF));
        } else if (value > 4332) {
            buffer.put((byte) 0xED);
            buffer.put((byte) (value >> 8));
            buffer.put((byte) (value & 0xFF));
        } else if (value > 236) {
            // Subtracting 237 leaves at most 4095, which is 12 bits, and the top 4 bits go into
            // the low nibble of an 0xF0 tag. Example: 1000 - 237 = 763 = 0x2FB, written as 0xF2
            // 0xFB.
            value -= 237;
            buffer.put((byte) ((value >> 8) | 0xF0));
            buffer.put((byte) (value & 0xFF));
        } else {
            if (value >= 0) {
                buffer.put((byte) value);
            } else {
                // A negative value has no unsigned form, so it raises an exception and nothing is
                // appended.
                throw new RuntimeException("pushUnsigned signed value");
            }
        }
    }


    final public void writeSigned(int value) {
        // Positive values are checked first: above 32767 take five bytes, 4207..32767 three,
        // 111..4206 two (111 + 4095 = 4206), and 0..110 one.
        if (value > Short.MAX_VALUE) {
            buffer.put((byte) 0xDE);
            buffer.put((byte) (value >> 24));
            buffer.put((byte) ((value >> 16) & 0xFF));
            buffer.put((byte) ((value >> 8) & 0xFF));
            buffer.put((byte) (value & 0xFF));
        } else {
            if (value > 4206) {
                buffer.put((byte) 0xDD);
                buffer.put((byte) (value >> 8));
                buffer.put((byte) (value & 0xFF));
            } else {
                if (value > 110) {
                    value -= 111;
                    buffer.put((byte) ((value >> 8) | 0xE0));
                    buffer.put((byte) (value & 0xFF));
                } else {
                    if (value >= 0) {
                        buffer.put((byte) value);
                    } else {
                        if (value >= -110) {
                            // -1..-110 become bytes 111..220, kept apart from the positive
                            // single-byte range and the 221 and 222 tags.
                            buffer.put((byte) (110 - value));
                        } else {
                            if (value >= -4206) {
                                // For -111..-4206 the magnitude minus 111 fits 12 bits. Example:
                                // -500 gives 389 = 0x185, written as 0xF1 0x85.
                                value = -value;
                                value -= 111;
                                buffer.put((byte) ((value >> 8) | 0xF0));
                                buffer.put((byte) (value & 0xFF));
                            } else {
                                // Below -4206, values down to -32768 still fit the sign-extended
                                // 2-byte form, so only smaller ones need five bytes.
                                if (value >= Short.MIN_VALUE) {
                                    buffer.put((byte) 0xDD);
                                    buffer.put((byte) ((short) value >> 8));
                                    buffer.put((byte) (value & 0xFF));
                                } else {
                                    buffer.put((byte) 0xDE);
                                    buffer.put((byte) (value >> 24));
                                    buffer.put((byte) ((value >> 16) & 0xFF));
                                    buffer.put((byte) ((value >> 8) & 0xFF));
                                    buffer.put((byte) (value & 0xFF));
                                }
                            }
                        }
                    }
                }

            }
        }
    }

    final public int size() {
        // The number of bytes written so far, equal to the length of the array toByteArray
        // returns.
        return buffer.count;
    }
}
