/*
 * Round-trips the formats "all" and "nulls" of fields.yaml through encode and decode and compares
 * the decoded map with what was sent. One test fills every field kind, including 200-element
 * lists. The other sends a single value to check the total width and the value each missing field
 * decodes to.
 */
package nortera.com;

import static org.junit.jupiter.api.Assertions.*;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

/**
 * Every field type encodes and decodes back through one format.
 */
class FieldTypesTest {
    /**
     * The bare name is found on the classpath, as ProtocolTest also shows.
     */
    private final Protocol p = new Protocol(null, "fields.yaml", null);

    @Test
    void everyTypeRoundTrips() {
        List<Map<String, Object>> items = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            // Alternating flags make a reordered or misaligned element fail the comparison.
            items.add(Map.of("n", i, "flag", i % 2 == 0));
        }
        Map<String, Object> data = new HashMap<>();
        data.put("items", items);
        data.put("fixed", List.of(true, false, false, false, false, false, false, false, false, true));
        List<Boolean> flags = new ArrayList<>();
        for (int i = 0; i < 200; i++) {
            flags.add(i % 3 == 0);
        }
        data.put("var", flags);
        data.put("ok", true);
        data.put("ch", "\u20ac\u20ac");
        data.put("d", LocalDate.of(2024, 3, 15));
        data.put("dt", LocalDateTime.of(2085, 12, 31, 23, 59, 58));
        data.put("ident", 513);
        data.put("a", true);
        data.put("b", false);
        data.put("c", true);
        // Passed as a Double, so the field must decode a Double for equals to hold, which
        // FieldFloat does only with 8 bytes.
        data.put("lat", 40.4168);
        // Passed as a Float because a 4-byte FieldFloat decodes to Float, and a Float never equals
        // a Double.
        data.put("lon", -3.7038f);
        data.put("s", -2);
        data.put("big", -1);
        data.put("name", "hello");
        data.put("code", "ab");
        data.put("t", LocalTime.of(9, 45));
        // One million nanoseconds is exactly one millisecond, and the equality shows that it
        // survives encoding.
        data.put("ts", LocalDateTime.of(2026, 12, 16, 10, 30, 15, 1_000_000));
        data.put("u", 42);
        // Two 3-byte characters don't fit in 5 bytes, so the char keeps one.
        Map<String, Object> expected = new HashMap<>(data);
        expected.put("ch", "\u20ac");
        assertEquals(expected, p.decode(p.encode(data, "all"), "all").getData());
    }

    @Test
    void nullValuesKeepTheFieldWidth() {
        Map<String, Object> expected = new HashMap<>();
        for (String key : new String[]{"ok", "ch", "d", "dt", "ident", "t", "ts"}) {
            expected.put(key, null);
        }
        // FieldFloat writes a missing value as 0, so it comes back as 0.0f rather than null.
        expected.put("lon", 0.0f);
        expected.put("s", 0);
        expected.put("name", "");
        expected.put("code", "");
        expected.put("u", 42);
        Map<String, Object> data = new HashMap<>();
        data.put("u", 42);
        byte[] bytes = p.encode(data, "nulls");
        // bool 1, char 4, date 3, datetime 6, id 2, float 4, signed 2, string 1 and 3, time 2, timestamp 8,
        // unsigned 1
        assertEquals(37, bytes.length);
        assertEquals(expected, p.decode(bytes, "nulls").getData());
    }
}
