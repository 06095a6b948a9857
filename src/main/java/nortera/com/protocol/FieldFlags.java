package nortera.com.protocol;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Class to cope with FLAGS datatype.
 */
public class FieldFlags extends FieldBase {
	private int length;

	/**
	 * Constructor for FlagsField.
	 *
	 * @param key Key
	 * @param js  JSON object with field data
	 */
	public FieldFlags(String key, Map<String, Object> js) {
		super(key, js);
		// The key lists the flag names separated by commas, e.g. "a,b,c" gives three flags in one
		// byte.
		this.keys = key.split(",");
		this.length = keys.length;
		this.bytes = (int) Math.ceil(length / 8.0);
	}

	/**
	 * Encode a dictionary of values as a binary buffer.
	 *
	 * @param data Dictionary to encode
	 * @return Binary buffer
	 */
	@Override
	public byte[] encode(Map<String, Object> data) {
		// The whole map is passed because a flags field reads several keys rather than one.
		return toBinary(data);
	}

	/**
	 * Convert a dictionary value to binary.
	 *
	 * @param val Dictionary value
	 * @return Binary buffer
	 */
	@Override
	public byte[] toBinary(Object val) {
		if (!(val instanceof Map)) {
			throw new IllegalArgumentException("Expected a Map<String, Boolean> in FlagsField.");
		}

		Map<String, Object> data = (Map<String, Object>) val;
		StringBuilder bits = new StringBuilder();

		// Left padding to a whole byte puts the last key in the lowest bit: 3 keys give 5 zeros,
		// then 3 bits.
		int padding = 8 - (keys.length % 8);
		if (padding < 8) {
			bits.append("0".repeat(padding));
		}

		for (String k : keys) {
			Object value = data.get(k);
			if (value == null) {
				// Every listed key must be present in the map.
				throw new IllegalArgumentException("Error in field FlagsField<" + key + ">, a boolean is expected but 'null' is received");
			}
			bits.append(((Boolean) value) ? "1" : "0");
		}

		// toByteArray can add a sign byte or drop leading zero bytes, so the result is resized to
		// exactly bytes below. E.g. 8 keys with the first true give 00 80, trimmed to 80.
		BigInteger binary = new BigInteger(bits.toString(), 2);
		byte[] result = binary.toByteArray();

		if (result.length < bytes) {
			byte[] padded = new byte[bytes];
			System.arraycopy(result, 0, padded, bytes - result.length, result.length);
			return padded;
		} else if (result.length > bytes) {
			return Arrays.copyOfRange(result, result.length - bytes, result.length);
		}

		return result;
	}

	/**
	 * Parse a binary buffer and return the value.
	 *
	 * @param binary Binary buffer
	 * @return Value
	 */
	@Override
	public Object fromBinary(byte[] binary) {
		// copyOf pads or cuts the input to exactly bytes before reading.
		BigInteger numero = new BigInteger(1, Arrays.copyOf(binary, bytes));
		String bits = numero.toString(2);
		List<Boolean> flags = new ArrayList<>();

		// Leading zeros so that there are always at least keys.length flags
		for (int i = 0; i < keys.length; i++) {
			// toString(2) loses leading zeros, so false entries are put in front and the last
			// keys.length entries are taken.
			flags.add(false);
		}
		for (char b : bits.toCharArray()) {
			flags.add(b == '1');
		}
		// LinkedHashMap keeps the flags in key order.
		Map<String, Boolean> val = new LinkedHashMap<>();
		int order = flags.size() - keys.length;
		for (String k : keys) {
			val.put(k, flags.get(order));
			order++;
		}
		return val;
	}

	private int bytesToInt(byte[] bytes) {
		int result = 0;
		for (int i = 0; i < bytes.length; i++) {
			result = (result << 8) + (bytes[i] & 0xFF);
		}
		return result;
	}

	private byte[] intToBytes(int value, int byteSize) {
		byte[] result = new byte[byteSize];
		for (int i = byteSize - 1; i >= 0; i--) {
			result[i] = (byte) (value & 0xFF);
			value >>= 8;
		}
		return result;
	}
}
