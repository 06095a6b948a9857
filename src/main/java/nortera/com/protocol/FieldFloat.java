/*
 * Encodes and decodes numbers as big-endian IEEE floating point values. A width of 8 bytes gives a
 * double and any other width gives a 4-byte float. The width is settled once in the constructor,
 * and toBinary and fromBinary branch on the same value so that they agree.
 */
package nortera.com.protocol;

import java.nio.ByteBuffer;
import java.util.Map;

/**
 * Class to cope with FLOAT datatype.
 */
public class FieldFloat extends FieldBase {
	public FieldFloat(Object key, Map<String, Object> js) {
		super(key, js);
		// "bytes": 8 holds a double; any other width is a 4-byte float.
		if (bytes == null || bytes != 8) {
			bytes = 4;
		}
	}

	@Override
	public byte[] toBinary(Object val) {
		// Null and non-numbers are written as 0. ByteBuffer is big-endian.
		double value = (val instanceof Number) ? ((Number) val).doubleValue() : 0;
		ByteBuffer buffer = ByteBuffer.allocate(bytes);
		if (bytes == 8) {
			return buffer.putDouble(value).array();
		}
		// The cast to float rounds, so a double such as 40.4168 comes back only approximately.
		return buffer.putFloat((float) value).array();
	}

	@Override
	public Object fromBinary(byte[] binary) {
		// A Double for 8 bytes, a Float for 4.
		ByteBuffer buffer = ByteBuffer.wrap(binary);
		if (bytes == 8) {
			return buffer.getDouble();
		}
		// If binary holds fewer bytes than the width, ByteBuffer throws BufferUnderflowException.
		return buffer.getFloat();
	}
}
