package nortera.com;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nortera.com.protocol.FieldBase;
import nortera.com.protocol.FormatError;
import nortera.com.protocol.ParserError;

/**
 * Represents a data format used for encoding and decoding protocol messages.
 * Each format defines a sequence of fields with optional headers or codec identifiers.
 */
public class Format {
    private String name;
    private List<FieldBase> inputFields;
    private List<FieldBase> outputFields;
    private String header;
    private Integer codec;
    private boolean crc;
    private Integer crcSize;

    /**
     * Creates a new Format.
     *
     * @param name    Format name.
     * @param format  Map containing the format definition (headers, fields, crc, etc.).
     * @param server  Defines input/output orientation: null for symmetric, true for server, false for client.
     * @throws FormatError if the format definition is invalid.
     */
    public Format(String name, Map<String, Object> format, Boolean server) throws FormatError {
        this.name = name;
        inputFields = new ArrayList<>();
        outputFields = new ArrayList<>();
        header = (String) format.get("header");
        // Accepts a number or a numeric string, e.g. 5 or "5".
        Object codecObj = format.get("codec");
        codec = (codecObj == null) ? null : (codecObj instanceof Number)
                ? ((Number) codecObj).intValue() : Integer.parseInt(codecObj.toString());
        // An absent "crc" key, or any non-Boolean value, leaves CRC on. For example, "crc": "no"
        // still counts as true.
        Object crcVal = format.getOrDefault("crc", true);
        crc = (crcVal instanceof Boolean) ? (Boolean) crcVal : Boolean.TRUE;
        crcSize = (Integer) format.get("crc_size");
        String inputMode;
        String outputMode;
        // The two sides mirror each other. With server true, input is read from the "client"
        // section and output from the "server" section. With false these swap, and with null both
        // use "fields".
        if (server == null) {
            inputMode = "fields";
            outputMode = "fields";
        } else {
            inputMode = server ? "client" : "server";
            outputMode = server ? "server" : "client";
        }
        Object inputFieldsObj = format.get(inputMode);
        Object outputFieldsObj = format.get(outputMode);

        // Field order follows the supplied map's iteration order. decode consumes bytes in that
        // order, so the byte layout depends on it.
        if (inputFieldsObj instanceof Map) {
            Map<String, Map<String, Object>> inputMap = castMapOfMaps(inputFieldsObj);
            for (Map.Entry<String, Map<String, Object>> entry : inputMap.entrySet()) {
                String fieldName = entry.getKey();
                Map<String, Object> fieldCfg = entry.getValue();
                // Fields without a "type" are rejected here with the field and format names.
                if (!fieldCfg.containsKey("type")) {
                    throw new FormatError("Not found type in field " + fieldName + " of format " + name);
                }
                String fieldType = (String) fieldCfg.get("type");
                FieldBase field = FieldMap.FIELD_MAP.get(fieldType).apply(fieldName, fieldCfg);
                inputFields.add(field);
            }
        }

        if (outputFieldsObj instanceof Map) {
            Map<String, Map<String, Object>> outputMap = castMapOfMaps(outputFieldsObj);
            for (Map.Entry<String, Map<String, Object>> entry : outputMap.entrySet()) {
                String fieldName = entry.getKey();
                Map<String, Object> fieldCfg = entry.getValue();
                if (!fieldCfg.containsKey("type")) {
                    throw new FormatError("Not found type in field " + fieldName + " of format " + name);
                }
                String fieldType = (String) fieldCfg.get("type");
                FieldBase field = FieldMap.FIELD_MAP.get(fieldType).apply(fieldName, fieldCfg);
                outputFields.add(field);
            }
        }
    }

    /**
     * Helper to cast a generic object into a Map of Map<String,Object> (unchecked).
     */
    private Map<String, Map<String, Object>> castMapOfMaps(Object obj) {
        // Only the outer object is cast here. A wrong inner shape surfaces later, when an entry is
        // read as Map<String,Object>.
        @SuppressWarnings("unchecked")
        Map<String, Map<String, Object>> res = (Map<String, Map<String, Object>>) obj;
        return res;
    }

    /**
     * Returns a string representation of the format.
     *
     * @return String describing the format name and header or codec.
     */
    public String toString(){
        if (this.header != null){
            return "Format: "+this.name+" <"+this.header+">";
        }
        if (codec != null){
            return "Format: "+this.name+" <"+this.codec+">";
        }
        return "Format: "+this.name;
    }

    /**
     * Encodes a map of values into a binary message using this format.
     *
     * @param data Data to encode.
     * @return Encoded binary representation.
     */
    public byte[] encode(Map<String, Object> data) {
        // A header takes precedence over a codec. Header "GPS" gives the bytes 'G','P','S','=',
        // using the platform default charset. A codec keeps only its low 8 bits: 300 becomes 0x2C.
        byte[] headerBytes = new byte[0];
        if (header != null) {
            byte[] h = header.getBytes();
            byte[] eq = "=".getBytes();
            headerBytes = new byte[h.length + eq.length];
            System.arraycopy(h, 0, headerBytes, 0, h.length);
            System.arraycopy(eq, 0, headerBytes, h.length, eq.length);
        } else if (codec != null) {
            headerBytes = new byte[]{ (byte) (codec & 0xFF) };
        }

        int totalFieldsBytes = 0;
        List<byte[]> fieldBytesList = new ArrayList<>();
        for (FieldBase f : outputFields) {
            byte[] fieldData = f.encode(data);
            fieldBytesList.add(fieldData);
            totalFieldsBytes += fieldData.length;
        }

        // The output is the header followed by each output field in list order. Length prefix and
        // CRC are added by Protocol.encode, not here.
        byte[] result = new byte[headerBytes.length + totalFieldsBytes];
        int offset = 0;
        System.arraycopy(headerBytes, 0, result, offset, headerBytes.length);
        offset += headerBytes.length;
        for (byte[] fb : fieldBytesList) {
            System.arraycopy(fb, 0, result, offset, fb.length);
            offset += fb.length;
        }
        return result;
    }

    /**
     * Decodes a binary message according to this format.
     *
     * @param binary Binary message to decode.
     * @return Map containing the decoded field values.
     * @throws ParserError if decoding fails.
     */
    public Map<String, Object> decode(byte[] binary) throws ParserError{
        Map<String, Object> data = new HashMap<>();
        for (FieldBase field : inputFields) {
            // Each field returns {value, rest}. The rest is passed to the next field, so every
            // field reads from the front of what its predecessors left.
            Object[] decodedResult = field.decode(binary);
            Object val = decodedResult[0];
            binary = (byte[]) decodedResult[1];
            // A field with several keys returns a map, and only those keys are copied into the
            // flat result. A later field writing the same key overwrites the earlier value.
            if (field.getKeys() != null) {
                String[] keys = field.getKeys();
                Map<String, Object> valMap = (Map<String, Object>) val;
                for (String k : keys) {
                    data.put(k, valMap.get(k));
                }
            } else {
                data.put(field.getKey(), val);
            }
        }
        return data;
    }

    /**
     * Returns true if this format includes CRC validation.
     */
    public boolean isCrc() {
        return crc;
    }

    /**
     * Returns the CRC size in bytes.
     */
    public Integer getCrcSize() {
        // Null when "crc_size" is absent. Protocol.getCrc then falls back to the protocol-wide
        // size.
        return crcSize;
    }

    /**
     * Returns the header string, if defined.
     */
    public String getHeader() {
        return header;
    }

    /**
     * Returns the codec identifier, if defined.
     */
    public Integer getCodec() {
        return codec;
    }

    /**
     * Returns the name of this format.
     */
    public String getName(){
        return name;
    }
}
