/*
 * Encodes and decodes a list of records, each record being one map of values laid out by the same
 * sequence of sub-field codecs. The wire form is a one-byte element count followed by each
 * element's sub-fields back to back. decode stores the count in the length field and then calls
 * fromBinary, which reads that stored count, so fromBinary depends on decode having run first on
 * the buffer.
 */
package nortera.com.protocol;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nortera.com.FieldMap;

/**
 * Class to cope with ARRAY datatype.
 */
public class FieldArray extends FieldBase {
	/**
	 * Element count from the last decode, read by fromBinary.
	 */
	private int length;
	private final ArrayList<FieldBase> fields = new ArrayList<>();

	public FieldArray(Object key, Map<String, Object> js) {
		super(key, js);
		// Each entry of "array" names a sub-field and its definition; an unknown "type" stops
		// construction with IllegalArgumentException.
		Map<String, Map<String, Object>> array = (Map) js.get("array");
		for (Map.Entry<String, Map<String, Object>> entry : array.entrySet()) {
			String fieldKey = entry.getKey();
			Map<String, Object> fieldInfo = entry.getValue();
			String fieldType = (String) fieldInfo.get("type");
			if (!FieldMap.FIELD_MAP.containsKey(fieldType)) {
				throw new IllegalArgumentException("Invalid protobin type " + fieldType);
			}
			fields.add(FieldMap.FIELD_MAP.get(fieldType).apply(fieldKey, fieldInfo));
		}
	}

	@Override
	public Object[] decode(byte[] binary) throws ParserError {
		length = binary[0] & 0xFF;
		binary = Arrays.copyOfRange(binary, 1, binary.length);

		// fromBinary already returns the list and the remaining bytes.
		return fromBinary(binary);
	}

	@Override
	public byte[] toBinary(Object val) {
		ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
		int length = ((List<?>) val).size();
		byteStream.write((byte) length);

		for (int i = 0; i < length; i++) {
			Map<String, Object> item = (Map<String, Object>) ((List<?>) val).get(i);
			for (FieldBase f : fields) {
				byte[] encoded = f.encode(item);
				byteStream.write(encoded, 0, encoded.length);
			}
		}

		return byteStream.toByteArray();
	}

	/**
	 * Call the method fromBinary on each field.
	 *
	 * @param binary Binary data
	 * @return Values for all fields in the group
	 * @throws ParserError If there's a parsing error
	 */
	@Override
	public Object[] fromBinary(byte[] binary) throws ParserError {
		List<Map<String, Object>> lista = new ArrayList<>();
		for (int i = 0; i < this.length; i++) {
			Map<String, Object> data = new HashMap<>();
			for (FieldBase f : fields) {
				// Each sub-field consumes its own bytes and hands back the rest, so binary shrinks
				// as the loop goes.
				Object[] result = f.decode(binary);
				Object val = result[0];
				binary = (byte[]) result[1];
				// Fields with keys, such as flags, return a map of several values, which are
				// copied into the record one by one.
				if (f.getKeys() != null) {
					String[] keys = f.getKeys();
					Map<String, Object> valMap = (Map<String, Object>) val;
					for (String k : keys) {
						data.put(k, valMap.get(k));
					}
				} else {
					data.put(f.getKey(), val);
				}
			}
			lista.add(data);
		}

		return new Object[]{lista, binary};
	}
}
