/*
 * Encodes whole numbers as fixed-width big-endian bytes, with the width taken from bytes, and
 * decodes them back. Values above the width's maximum are clamped, and decoding gives an Integer
 * when the result fits in an int and a Long otherwise.
 */
package nortera.com.protocol;

import java.util.Map;

public class FieldUnsigned extends FieldBase {
    public FieldUnsigned(Object key, Map<String, Object> js) {
        super(key, js);
    }

    @Override
    public byte[] toBinary(Object val) {
        if (val == null) {
            throw new IllegalArgumentException("Null values not allowed");
        }

        // Any value that is not a Number is encoded as zero.
        long value = val instanceof Number ? ((Number)val).longValue() : 0L;
        long maximo = (long)Math.pow(256, bytes.intValue()) - 1;

        // Limitar al máximo representable y rechazar negativos
        value = Math.min(value, maximo);
        // Negative values are unchanged by the clamp above, so they are caught here.
        if (value < 0) throw new IllegalArgumentException("Negative values not allowed");

        return longToBytes(value);
    }

    private byte[] longToBytes(long value) {
        byte[] byteArray = new byte[bytes];
        for (int i = 0; i < bytes; i++) {
            // The lowest byte goes last, which gives big-endian order.
            byteArray[bytes - 1 - i] = (byte)(value & 0xFF);
            value >>= 8;
        }
        return byteArray;
    }

    @Override
    public Object fromBinary(byte[] binary) throws ParserError {
        Number value = bytesToLong(binary);

        // Devolver Integer si el valor cabe en un int
        if (value instanceof Long && value.longValue() >= Integer.MIN_VALUE &&
                value.longValue() <= Integer.MAX_VALUE) {
            // Four bytes FF FF FF FF decode to 4294967295, which is above Integer.MAX_VALUE, so
            // that value comes back as a Long.
            return value.intValue();
        }
        return value.longValue();
    }

    private Number bytesToLong(byte[] bytes) {
        long value = 0;
        for (int i = 0; i < bytes.length; i++) {
            value = (value << 8) | (bytes[i] & 0xFF);
        }
        return value;
    }
}
