/*
 * Stores a date in three packed-decimal bytes, day, month and year minus 2000, each two-digit
 * number written as hex digits; three zero bytes mean null.
 */
package nortera.com.protocol;

import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.Map;

public class FieldDate extends FieldBase {
	public FieldDate(Object key, Map<String, Object> js) {
		super(key, js);
		bytes = 3;
	}

	@Override
	public byte[] toBinary(Object val) {
		if (val == null) {
			return new byte[]{0, 0, 0};
		}

		LocalDate date;
		// Strings must follow yyyy-MM-dd; other values are cast to LocalDate.
		if (val instanceof String) {
			DateTimeFormatter formatter = DateTimeFormatter.ofPattern("yyyy-MM-dd");
			date = LocalDate.parse((String) val, formatter);
		} else {
			date = (LocalDate) val;
		}

		// E.g. 2024-03-15 becomes the bytes 0x15, 0x03, 0x24.
		return new byte[]{(byte) toNible(date.getDayOfMonth()), (byte) toNible(date.getMonthValue()), (byte) toNible(date.getYear() - 2000)};
	}

	@Override
	public Object fromBinary(byte[] binary) throws ParserError {
		// Ensure the binary array has enough bytes
		ensureLength(binary);

		// getNible reverses it: 0x15 gives 1*10+5 = 15.
		int day = getNible(new byte[]{binary[0]});
		int month = getNible(new byte[]{binary[1]});
		int year = getNible(new byte[]{binary[2]}) + 2000;

		if (day == 0 && month == 0 && year == 2000) {
			return null;
		}

		return LocalDate.of(year, month, day);
	}
}
