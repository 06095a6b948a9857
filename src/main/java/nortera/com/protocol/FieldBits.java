/*
 * Packs a list of booleans into bytes, right-aligned after leading zero padding. With a configured
 * "length" the field has a fixed width of ceil(length/8) bytes; with length 0 it is variable and a
 * count byte precedes the bits. split picks the mode, and decode takes the bit count from either
 * the configuration or that count byte.
 */
package nortera.com.protocol;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Class to cope with BITS datatype.
 */
public class FieldBits extends FieldBase {
	private int length;

	public FieldBits(Object key, Map<String, Object> js) {
		super(key, js);
		length = (Integer) js.getOrDefault("length", 0);
		// E.g. length 10 gives 2 bytes; length 0 gives 0, which lets ensureLength pass any buffer.
		bytes = (int) Math.ceil(length / 8.0);
	}

	@Override
	public Object[] decode(byte[] binary) throws ParserError {
		ensureLength(binary);
		byte[][] splitResult = split(binary);
		byte[] a = splitResult[0];
		byte[] b = splitResult[1];

		// A third element from split marks fixed mode; otherwise the bit count is the prefix byte
		// of the original buffer.
		int length = (splitResult.length == 3) ? this.length : binary[0] & 0xFF;

		List<Boolean> val = fromBinaryBits(a, length);

		return new Object[]{val, b};
	}

	@Override
	public byte[][] split(byte[] binary) {
		byte[] a;
		byte[] b;

		if (this.length > 0) {
			a = new byte[bytes];
			b = new byte[binary.length - bytes];
			System.arraycopy(binary, 0, a, 0, bytes);
			System.arraycopy(binary, bytes, b, 0, binary.length - bytes);
			return new byte[][]{a, b, new byte[]{(byte) this.length}};
		} else {
			int length = binary[0] & 0xFF;
			int bytesNeeded = (int) Math.ceil(length / 8.0);

			a = new byte[bytesNeeded];
			b = new byte[binary.length - bytesNeeded - 1];
			System.arraycopy(binary, 1, a, 0, bytesNeeded);
			System.arraycopy(binary, 1 + bytesNeeded, b, 0, binary.length - bytesNeeded - 1);
			return new byte[][]{a, b};
		}
	}

	private List<Boolean> fromBinaryBits(byte[] binary, int length) {
		BigInteger numero = new BigInteger(1, binary);
		String bitString = numero.toString(2);
		// toString(2) drops leading zeros, so pad back before taking the last length bits,
		// which also drops the byte-alignment padding.
		while (bitString.length() < length) {
			bitString = "0" + bitString;
		}
		List<Boolean> result = new ArrayList<>();
		for (char bit : bitString.toCharArray()) {
			result.add(bit == '1');
		}
		// Keeps the last length bits, e.g. byte 0x05 with length 3 gives "101", that is [true,
		// false, true].
		return result.subList(result.size() - length, result.size());
	}

	@Override
	public Object fromBinary(byte[] binary) throws ParserError {
		return null;
	}

	@Override
	public byte[] toBinary(Object val) {
		List<Boolean> booleanList = (List<Boolean>) val;

		if (booleanList.isEmpty()) {
			// An empty list becomes one zero byte, which variable mode reads as a count of zero.
			return new byte[]{0};
		}

		StringBuilder bits = new StringBuilder();
		if (booleanList.size() % 8 != 0) {
			// Left padding to a multiple of 8 right-aligns the bits, so [true, false, true]
			// becomes 00000101.
			bits.append("0".repeat(8 - (booleanList.size() % 8)));
		}

		for (Boolean b : booleanList) {
			bits.append(b ? '1' : '0');
		}

		int bitLength = bits.length();
		int byteCount = bitLength / 8;
		byte[] result = new byte[byteCount];

		for (int i = 0; i < byteCount; i++) {
			result[i] = (byte) Integer.parseInt(bits.substring(8 * i, 8 * (i + 1)), 2);
		}

		if (this.length == 0) {
			byte[] withLength = new byte[byteCount + 1];
			// Variable mode prefixes the bit count, so the example above is written 03 05.
			withLength[0] = (byte) booleanList.size();
			System.arraycopy(result, 0, withLength, 1, byteCount);
			return withLength;
		} else {
			return result;
		}
	}
}
