/*
 * Stores a date and time in six packed-decimal bytes, day, month, year minus 2000, hour, minute
 * and second, each two-digit number written as hex digits. Six zero bytes stand for null in both
 * directions.
 */
package nortera.com.protocol;

import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class FieldDateTime extends FieldBase {
	public FieldDateTime(Object key, Map<String, Object> js) {
		super(key, js);
		bytes = 6;
	}

	@Override
	public String toString() {
		return "DateTimeField<key: " + key + ">";
	}

	@Override
	public byte[] toBinary(Object val) {
		if (val == null) {
			return new byte[]{0, 0, 0, 0, 0, 0};
		}

		LocalDateTime dateTime;
		// Strings must follow yyyy-MM-dd HH:mm:ss; any other value is cast to LocalDateTime.
		if (val instanceof String) {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss");
			dateTime = LocalDateTime.parse((String) val, formatter);
		} else {
			dateTime = (LocalDateTime) val;
		}

		// E.g. 2024-03-15 09:05:30 becomes 15 03 24 09 05 30 in hex, one byte per two-digit part.
		return new byte[]{(byte) toNible(dateTime.getDayOfMonth()), (byte) toNible(dateTime.getMonthValue()), (byte) toNible(dateTime.getYear() - 2000),
				(byte) toNible(dateTime.getHour()), (byte) toNible(dateTime.getMinute()), (byte) toNible(dateTime.getSecond())};
	}

	@Override
	public Object fromBinary(byte[] binary) throws ParserError {
		// Ensure the binary array has enough bytes
		ensureLength(binary);

		// Day, month, year + 2000, hour, minute, second
		int day = getNible(new byte[]{binary[0]});
		int month = getNible(new byte[]{binary[1]});
		// The year byte is an offset from 2000, so 0x24 gives 2024.
		int year = getNible(new byte[]{binary[2]}) + 2000;
		int hour = getNible(new byte[]{binary[3]});
		int minute = getNible(new byte[]{binary[4]});
		int second = getNible(new byte[]{binary[5]});

		// If all components are zero, return null
		if (day == 0 && month == 0 && year == 2000 && hour == 0 && minute == 0 && second == 0) {
			return null;
		}

		// Create and return the LocalDateTime object
		return LocalDateTime.of(year, month, day, hour, minute, second);
	}
}
