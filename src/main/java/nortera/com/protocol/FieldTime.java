/*
 * Stores a time of day as two packed-decimal bytes, hour then minute, e.g. 09:45 as 0x09 0x45.
 */
package nortera.com.protocol;

import java.time.LocalTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

/**
 * Class to decode a TIME field value.
 */
public class FieldTime extends FieldBase {
	public FieldTime(Object key, Map<String, Object> js) {
		super(key, js);
		this.bytes = 2;
	}

	@Override
	public byte[] toBinary(Object val) {
		if (val == null) {
			return new byte[]{0, 0};
		}

		LocalTime time;
		if (val instanceof String) {
			// Strings must follow HH:mm; values that are neither String nor LocalTime are
			// rejected.
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("HH:mm");
			time = LocalTime.parse((String) val, formatter);
		} else if (val instanceof LocalTime) {
			time = (LocalTime) val;
		} else {
			throw new IllegalArgumentException("El valor debe ser un String o LocalTime");
		}

		return new byte[]{(byte) toNible(time.getHour()), (byte) toNible(time.getMinute())};
	}

	@Override
	public LocalTime fromBinary(byte[] binary) {
		// Unlike ensureLength, a short buffer raises IllegalArgumentException.
		if (binary.length < bytes) {
			throw new IllegalArgumentException("El arreglo binario es demasiado corto.");
		}

		int hour = getNible(new byte[]{binary[0]});
		int minute = getNible(new byte[]{binary[1]});

		// Two zero bytes are the null marker, so 00:00 also decodes to null.
		if (hour == 0 && minute == 0) {
			return null;
		}

		return LocalTime.of(hour, minute);
	}
}
