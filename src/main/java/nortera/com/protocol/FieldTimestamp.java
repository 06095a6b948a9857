package nortera.com.protocol;

import java.time.Instant;
import java.time.LocalDateTime;
import java.time.ZoneOffset;
import java.util.Map;

/**
 * Campo de marca de tiempo con precisión en segundos y decimales configurables
 */
public class FieldTimestamp extends FieldBase {
    /**
     * Number of decimal digits of seconds kept in the encoded integer; defaults to 6.
     */
    private int decimals;

    public FieldTimestamp(Object key, Map<String, Object> js) {
        super(key, js);


        // "bytes" defaults to 8, which holds present-day dates at 6 decimals, and "decimals" to 6.
        // Both may come as numbers or numeric strings; other text fails in parseInt.
        Object bytesObj = js.getOrDefault("bytes", 8);
        Object decimalsObj = js.getOrDefault("decimals", 6);

        this.bytes = bytesObj instanceof Number ?
                ((Number)bytesObj).intValue() :
                Integer.parseInt(bytesObj.toString());

        this.decimals = decimalsObj instanceof Number ?
                ((Number)decimalsObj).intValue() :
                Integer.parseInt(decimalsObj.toString());
    }

    @Override
    public byte[] toBinary(Object val) {
        // Manejo de valores nulos
        if (val == null) {
            // The field's width of zero bytes decodes back to null in fromBinary.
            return new byte[bytes];
        }

        long timestampSeconds;
        int nanoAdjustment = 0;

        if (val instanceof LocalDateTime) {
            LocalDateTime dateTime = (LocalDateTime) val;
            // The local date-time is read as UTC, with no zone conversion.
            timestampSeconds = dateTime.toEpochSecond(ZoneOffset.UTC);
            nanoAdjustment = dateTime.getNano();
        } else if (val instanceof String) {
            // Text must be an ISO local date-time or parsing throws.
            LocalDateTime dateTime = LocalDateTime.parse((String) val);
            timestampSeconds = dateTime.toEpochSecond(ZoneOffset.UTC);
            nanoAdjustment = dateTime.getNano();
        } else {
            throw new IllegalArgumentException("Valor no soportado para TimestampField: " + val.getClass());
        }

        // Ajuste a milisegundos
        int milliseconds = nanoAdjustment / 1_000_000;
        // Truncates to whole milliseconds, e.g. 123456789 ns becomes 123000000. With 6 decimals,
        // 100 s plus 250 ms encodes as 100250000.
        nanoAdjustment = milliseconds * 1_000_000;

        // Cálculo final
        long scaledValue = (long)(timestampSeconds * Math.pow(10, decimals)
                + (nanoAdjustment / Math.pow(10, 9 - decimals)));

        // Conversion a bytes
        byte[] result = new byte[bytes];
        // Big-endian; bits beyond the field width are dropped.
        for(int i = bytes-1; i >= 0; i--) {
            result[i] = (byte)(scaledValue & 0xFF);
            scaledValue >>= 8;
        }
        return result;
    }

    @Override
    public Object fromBinary(byte[] binary) {
        long value = 0;
        for (byte b : binary) {
            // Big-endian, the reverse of toBinary.
            value = (value << 8) | (b & 0xFF);
        }
        if (value == 0) return null;

        // Separación parte entera y decimal
        long scale = (long) Math.pow(10, decimals);
        long seconds = value / scale;
        // Whole-number arithmetic, so no low digit is lost on the way to nanoseconds.
        int nanoAdjustment = (int) (value % scale * 1_000_000_000L / scale);

        // Ajuste a milisegundos (3 decimales = precisión de 1ms)
        nanoAdjustment = (nanoAdjustment / 1_000_000) * 1_000_000;

        // Read back as UTC, mirroring toBinary.
        return LocalDateTime.ofInstant(
                Instant.ofEpochSecond(seconds, nanoAdjustment),
                ZoneOffset.UTC
        );
    }
}
