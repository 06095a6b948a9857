/*
 * Writes non-negative whole numbers as unsigned big-endian integers of the configured byte width
 * and reads them back, with zero standing for null.
 */
package nortera.com.protocol;

import java.util.Map;

/**
 * Class to cope with ID datatype.
 */
public class FieldId extends FieldBase {
	public FieldId(Object key, Map<String, Object> js) {
		super(key, js);
	}

	@Override
	public byte[] toBinary(Object val) {
		if (val == null) {
			val = 0;
		}

		long maxValue = (long) Math.pow(256, bytes) - 1;
		// Values above the width's maximum are clamped, e.g. with 2 bytes 70000 becomes 65535,
		// written FF FF.
		long longVal = Math.min(((Number) val).longValue(), maxValue);

		if (longVal < 0) {
			throw new IllegalArgumentException("Negative values not allowed");
		}

		byte[] byteArray = new byte[bytes];
		for (int i = 0; i < bytes; i++) {
			byteArray[bytes - i - 1] = (byte) (longVal & 0xFF);
			longVal >>= 8;
		}

		return byteArray;
	}

	@Override
	public Object fromBinary(byte[] binary) {
		try {
			ensureLength(binary);
		} catch (ParserError e) {
			// A short buffer is reported as IllegalArgumentException rather than ParserError.
			throw new IllegalArgumentException(e.getMessage());
		}

		Number value = bytesToLong(binary);

		// Results that fit in an int come back as Integer, larger ones as Long.
		if (value instanceof Long && value.longValue() >= Integer.MIN_VALUE && value.longValue() <= Integer.MAX_VALUE) {
			return (value.intValue() == 0) ? null : value.intValue();
		} else {
			return (value.longValue() == 0) ? null : value.longValue();
		}
	}

	private Number bytesToLong(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}
		return value;
	}
}
