package nortera.com;

import java.util.Map;

/**
 * Holds the result of decoding a header, including the matched format and its parsed data.
 */
public class DecodeHeaderResult {
    /**
     * Both fields are set only by the constructor, and the map is kept as the same reference that
     * was passed in.
     */
    Format format;
    Map<String, Object> data;

    public DecodeHeaderResult(Format format, Map<String, Object> data) {
        this.format = format;
        this.data = data;
    }

    /**
     * Returns the format object associated with this decoded header.
     */
    public Format getFormat() {
        return format;
    }

    /**
     * Returns the parsed data map from decoding the header.
     */
    public Map<String, Object> getData() {
        return data;
    }
}
