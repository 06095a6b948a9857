/*
 * Stores a three-state boolean in one byte, false as 0, true as 1 and null as 2; decoding turns
 * any byte other than 0 or 1 into null.
 */
package nortera.com.protocol;

import java.util.Map;

public class FieldBool extends FieldBase {
	public FieldBool(Object key, Map<String, Object> js) {
		super(key, js);
		bytes = 1;
	}

	@Override
	public Object fromBinary(byte[] binary) {
		int val = binary[0] & 0xFF;
		if (val == 0) {
			return false;
		} else if (val == 1) {
			return true;
		} else {
			return null;
		}
	}

	@Override
	public byte[] toBinary(Object val) {
		if (val == null) {
			val = 2;
		} else {
			val = (boolean) val ? 1 : 0;
		}
		return new byte[]{(byte) (int) val};
	}
}
