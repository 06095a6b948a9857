package nortera.com.protocol;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Map;

/**
 * Class to cope with STRING datatype.
 */
public class FieldString extends FieldBase {
	private final int lengthSize;

	public FieldString(Object key, Map<String, Object> js) {
		super(key, js);
		// "length_size" is the number of bytes in the length prefix, 1 by default.
		this.lengthSize = js.containsKey("length_size") ? (int) js.get("length_size") : 1;
	}

	@Override
	public String fromBinary(byte[] binary) {
		// The whole slice is decoded as UTF-8; only the zero padding of fixed mode is dropped.
		String str = new String(binary, StandardCharsets.UTF_8);
		return (bytes == null || bytes <= 0) ? str : str.replaceAll("\u0000+$", "");
	}

	@Override
	public byte[][] split(byte[] binary) {
		if (bytes == null || bytes <= 0) {
			// Variable mode uses a big-endian prefix of lengthSize bytes, e.g. with 2 bytes, 00 05
			// is followed by 5 bytes of text.
			byte[] lengthBytes = Arrays.copyOfRange(binary, 0, lengthSize);
			int stringLength = byteArrayToInt(lengthBytes);

			byte[] first = Arrays.copyOfRange(binary, lengthSize, lengthSize + stringLength);
			byte[] second = Arrays.copyOfRange(binary, lengthSize + stringLength, binary.length);
			return new byte[][]{first, second};
		} else {
			byte[] first = Arrays.copyOfRange(binary, 0, bytes);
			byte[] second = Arrays.copyOfRange(binary, bytes, binary.length);
			return new byte[][]{first, second};
		}
	}

	@Override
	public byte[] toBinary(Object val) {
		if (bytes == null || bytes <= 0) {
			byte[] utf;
			if (val == null) {
				// Null is written as length 0 and reads back as an empty string.
				utf = new byte[0];
			} else {
				utf = String.valueOf(val).getBytes(StandardCharsets.UTF_8);
				// The 255-byte limit applies whatever lengthSize is.
				if (utf.length > 255) {
					throw new IllegalArgumentException("String is too long");
				}
			}

			byte[] lengthBytes = intToByteArray(utf.length, lengthSize);
			byte[] result = new byte[lengthBytes.length + utf.length];
			System.arraycopy(lengthBytes, 0, result, 0, lengthBytes.length);
			System.arraycopy(utf, 0, result, lengthBytes.length, utf.length);
			return result;
		} else {
			// Fixed mode cuts or pads with zero bytes the UTF-8 bytes to bytes; null is all zeros.
			byte[] utf = (val == null) ? new byte[0] : String.valueOf(val).getBytes(StandardCharsets.UTF_8);
			return Arrays.copyOf(utf, bytes);
		}
	}

	private byte[] intToByteArray(int value, int length) {
		byte[] result = new byte[length];
		for (int i = length - 1; i >= 0; i--) {
			result[i] = (byte) (value & 0xFF);
			value >>= 8;
		}
		return result;
	}

	private int byteArrayToInt(byte[] bytes) {
		int value = 0;
		for (byte aByte : bytes) {
			value = (value << 8) | (aByte & 0xFF);
		}
		return value;
	}
}
