package nortera.com.protocol;

import java.util.Arrays;
import java.util.Map;

/**
 * Base class to plot fields.
 */
public abstract class FieldBase {
	protected String[] keys;
	protected Integer bytes;
	protected Object key;
	protected Fields.FieldEnum type;

	/**
	 * "bytes" may be a number or a numeric string; anything else leaves it null, which split
	 * treats as variable length.
	 */
	public FieldBase(Object key, Map<String, Object> js) {
		this.key = key;
		this.type = Fields.FieldEnum.valueOf(js.get("type").toString().toUpperCase());
		Object tmp = js.get("bytes");
		if (tmp != null) {
			if (tmp instanceof Number) {
				bytes = ((Number) tmp).intValue();
			} else {
				try {
					bytes = Integer.parseInt(tmp.toString());
				} catch (NumberFormatException e) {
					bytes = null;
				}
			}
		} else {
			bytes = null;
		}
	}

	/**
	 * Encode a dictionary of values as a binary buffer.
	 *
	 * @param data Dictionary to encode
	 * @return Binary buffer
	 */
	public byte[] encode(Map<String, Object> data) {
		Object val = data.get(getKey());
		return toBinary(val);
	}

	/**
	 * Decode a dictionary of values from a binary buffer.
	 *
	 * @param binary Binary buffer
	 * @return Dictionary of values and the remaining binary buffer
	 * @throws ParserError If there's a parsing error
	 */
	public Object[] decode(byte[] binary) throws ParserError {
		// The length check runs before split, so a short fixed-width buffer fails with ParserError
		// before any copying.
		ensureLength(binary);
		byte[][] split = split(binary);
		byte[] a = split[0];
		byte[] b = split[1];
		Object val = fromBinary(a);
		return new Object[]{val, b};
	}

	/**
	 * Parse a binary buffer and return the value.
	 *
	 * @param binary Binary buffer
	 * @return Value
	 * @throws ParserError If there's a parsing error
	 */
	abstract public Object fromBinary(byte[] binary) throws ParserError;

	/**
	 * Convert a value to binary.
	 *
	 * @param val Value
	 * @return Binary buffer
	 */
	abstract public byte[] toBinary(Object val);

	/**
	 * Ensure the binary buffer has enough data to read the field.
	 *
	 * @param binary Binary buffer
	 * @throws ParserError If there's a parsing error
	 */
	protected void ensureLength(byte[] binary) throws ParserError {
		if (bytes != null && binary.length < bytes) {
			throw new ParserError("Binary has not enough data");
		}
	}

	/**
	 * Split a binary buffer in two parts.
	 * The method is a trick to have a common interface for both fixed-length and variable-length fields.
	 *
	 * @param binary Binary buffer
	 * @return Two parts of the binary buffer
	 */
	public byte[][] split(byte[] binary) {
		// A null or non-positive width means one unsigned prefix byte gives the payload length
		// (0-255), e.g. 03 41 42 43 99 splits into 41 42 43 and 99.
		if (bytes == null || bytes <= 0) {
			int len = binary[0] & 0xFF;
			byte[] first = Arrays.copyOfRange(binary, 1, 1 + len);
			byte[] second = Arrays.copyOfRange(binary, 1 + len, binary.length);
			return new byte[][]{first, second};
		} else {
			// Fixed width has no prefix: the first bytes bytes are the value, and the rest is left
			// for the next field.
			byte[] first = Arrays.copyOfRange(binary, 0, bytes);
			byte[] second = Arrays.copyOfRange(binary, bytes, binary.length);
			return new byte[][]{first, second};
		}
	}

	/**
	 * Convert a two-digit hex number (0x00-0xFF) to an integer (00-99).
	 *
	 * @param n Hex number
	 * @return Integer
	 */
	public int toInt(int n) {
		// BCD decode, e.g. 0x25 (37) gives 2*10+5 = 25.
		int lo = n % 16;
		int hi = n / 16;
		return hi * 10 + lo;
	}

	/**
	 * Convert a two-digit hex number (0x00-0xFF) to an integer (00-99).
	 *
	 * @param binary Binary buffer containing the hex nible
	 * @return Integer
	 */
	public int getNible(byte[] binary) {
		// Same BCD decode on the first byte only, e.g. 0x59 gives 59.
		int hexa = binary[0] & 0xFF;
		int lo = hexa % 16;
		int hi = hexa / 16;
		return hi * 10 + lo;
	}

	/**
	 * Convert an integer (00-99) to a two-digit hex number (0x00-0xFF).
	 *
	 * @param n Integer
	 * @return Hex number
	 */
	public int toNible(int n) {
		// BCD encode, meaningful for 0-99, e.g. 47 gives 4*16+7 = 0x47.
		int tens = n / 10;
		int units = n % 10;
		return tens * 16 + units;
	}

	public String getKey() {
		return (String) key;
	}

	/**
	 * Null unless a subclass sets keys; FieldArray checks this to choose between getKey and
	 * merging several keys.
	 */
	public String[] getKeys() {
		return keys;
	}
}
