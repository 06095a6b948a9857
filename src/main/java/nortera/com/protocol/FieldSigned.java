package nortera.com.protocol;

import java.util.Map;

/**
 * Class to cope with SIGNED datatype.
 */
public class FieldSigned extends FieldBase {
	public FieldSigned(Object key, Map<String, Object> js) {
		super(key, js);
	}

	@Override
	public byte[] toBinary(Object val) {
		if (val == null) {
			val = 0;
		}

		long value = (val instanceof Number) ? ((Number) val).longValue() : 0;

		// Two's-complement range for the width, e.g. 2 bytes give -32768..32767. Values outside
		// are clamped, and non-numbers become 0.
		long maximo = (bytes >= 8) ? Long.MAX_VALUE : (1L << (8 * bytes - 1)) - 1;
		long minimo = -maximo - 1;

		value = Math.max(Math.min(value, maximo), minimo);

		return longToBytes(value);
	}

	@Override
	public Object fromBinary(byte[] binary) throws ParserError {
		Number value = bytesToLong(binary);

		// The value is an Integer when it fits and a Long otherwise.
		if (value instanceof Long && (Long) value >= Integer.MIN_VALUE && (Long) value <= Integer.MAX_VALUE) {
			return value.intValue();
		} else {
			return value;
		}
	}

	private byte[] longToBytes(long value) {
		byte[] byteArray = new byte[bytes];

		for (int i = 0; i < bytes; i++) {
			// Big-endian low-order bytes of the two's-complement value.
			byteArray[bytes - 1 - i] = (byte) (value & 0xFF);
			value >>= 8;
		}

		return byteArray;
	}

	private Number bytesToLong(byte[] bytes) {
		long value = 0;
		for (int i = 0; i < bytes.length; i++) {
			value = (value << 8) | (bytes[i] & 0xFF);
		}

		// If the top bit of the first byte is set, subtract 2^(8n), e.g. FF FE gives 65534-65536 =
		// -2.
		// Eight bytes already fill the long, so their sign is in place.
		if ((bytes[0] & 0x80) != 0 && bytes.length < 8) {
			value -= 1L << (bytes.length * 8);
		}

		return value;
	}
}
