/*
 * Handles fixed-width text of the configured byte count, default 1, encoded as UTF-8 and padded
 * with spaces; an all-zero field stands for null.
 */
package nortera.com.protocol;

import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.util.Map;

/**
 * Class to cope with CHAR datatype.
 */
public class FieldChar extends FieldBase {
	public FieldChar(Object key, Map<String, Object> js) {
		super(key, js);
		Object b = js.get("bytes");
		// Only a numeric "bytes" is used here; anything else falls back to one byte.
		bytes = (b instanceof Number) ? ((Number) b).intValue() : 1;
	}

	@Override
	public Object fromBinary(byte[] binary) {
		if (binary == null || binary.length == 0) {
			return null;
		}

		BigInteger val = new BigInteger(1, binary);

		if (val.equals(BigInteger.ZERO)) {
			return null;
		}

		// Trailing space padding is trimmed away.
		return new String(binary, 0, bytes, StandardCharsets.UTF_8).trim();
	}


	@Override
	public byte[] toBinary(Object val) {
		if (val == null) {
			// The field's width of zero bytes, which fromBinary reads as null.
			return new byte[bytes];
		}

		String str = val.toString();
		byte[] encoded = str.substring(0, Math.min(bytes, str.length())).getBytes(StandardCharsets.UTF_8);

		if (bytes == 1 && encoded.length > 1) {
			throw new IllegalArgumentException(this + " of one byte is not enough to encode a UTF-8 character");
		}

		int i = 0;
		// Drops characters from the end until the UTF-8 bytes fit, e.g. with 3 bytes "ñañ" gives 6
		// bytes, then "ña" gives 3.
		while (encoded.length > bytes) {
			i++;
			int end = Math.max(0, Math.min(bytes, str.length()) - i);
			encoded = str.substring(0, end).getBytes(StandardCharsets.UTF_8);
		}

		byte[] result = new byte[bytes];
		System.arraycopy(encoded, 0, result, 0, encoded.length);

		for (int idx = encoded.length; idx < bytes; idx++) {
			result[idx] = (byte) ' ';
		}

		return result;
	}
}
