package nortera.com;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.snksoft.crc.CRC;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.yaml.snakeyaml.Yaml;

import nortera.com.protocol.FormatError;
import nortera.com.protocol.InputError;
import nortera.com.protocol.ParserError;

/**
 * Represents a protocol definition for binary message encoding and decoding.
 * A Protocol contains one or more data formats (frames), each with optional
 * CRC validation, headers, and metadata.
 * <p>
 * This class also manages message validation, CRC computation, encoding,
 * decoding, and direct codec/header resolution.
 */
public class Protocol {
    private CRC crc16;
    private String crcByteOrder;
    /**
     * Width in bytes of the trailing CRC. It stays 2 unless the "crc" section sets "size".
     */
    private int crcSize = 2;
    /**
     * Width in bytes of the big-endian length prefix. It is read only when a "crc" section exists.
     */
    private Integer length;
    private Boolean fakePrefix;
    private final Boolean server;
    private final Map<String, String> headers;
    private final Map<String, Format> formats = new HashMap<>();
    private final HashMap<Object, Object> codecs = new HashMap<>();

    /**
     * Creates a new Protocol instance.
     *
     * @param server Defines input/output orientation: null for symmetric, true for server, false for client.
     * @param file   Path to a JSON or YAML protocol definition file. Optional if {@code js} is provided.
     * @param js     A preloaded map of the protocol configuration. Used if {@code file} is null.
     * @throws FormatError if the configuration is invalid or cannot be loaded.
     */
    public Protocol(Boolean server, String file, Map<String, Object> js) {
        // A file takes precedence over js, and the extension check ignores case. Every failure,
        // including a read error, surfaces as FormatError carrying only the message.
        this.server = server;
        headers = new HashMap<>();
        try {
            if (file != null) {
                if (file.toLowerCase().endsWith(".json")) {
                    js = loadFromJson(file);
                    loadFormat(js);
                } else if (file.toLowerCase().endsWith(".yaml") || file.toLowerCase().endsWith(".yml")) {
                    js = loadFromYaml(file);
                    loadFormat(js);
                } else {
                    throw new FormatError("Unsupported file format. Please use a .json or .yaml file.");
                }
            } else {
                if (js == null) {
                    throw new FormatError("No configuration found (js is null)");
                }
                loadFormat(js);
            }
        } catch (IOException | FormatError ex) {
            throw new FormatError(ex.getMessage());
        }
    }

    /**
     * Loads a JSON resource into a map structure.
     */
    private Map<String, Object> loadFromJson(String json) throws IOException {
        return loadJson(json);
    }

    /**
     * Reads a JSON file into a map structure.
     */
    public Map<String, Object> loadJson(String filePath) throws IOException {
        ObjectMapper objectMapper = new ObjectMapper();
        Path absolutePath = Paths.get(filePath).toAbsolutePath();
        File jsonFile = absolutePath.toFile();
        // The filesystem path is tried first. Otherwise the same string is looked up as a
        // classpath resource.
        if (jsonFile.exists()) {
            return objectMapper.readValue(jsonFile, new TypeReference<Map<String, Object>>() {
            });
        } else {
            InputStream is = getClass().getClassLoader().getResourceAsStream(filePath);
            if (is == null) {
                throw new IOException("Archivo JSON no encontrado: " + filePath);
            }
            return objectMapper.readValue(is, new TypeReference<Map<String, Object>>() {
            });
        }
    }

    /**
     * Loads a YAML resource into a map structure.
     */
    private Map<String, Object> loadFromYaml(String yamlFile) throws IOException {
        Yaml yamlParser = new Yaml();
        Path absolutePath = Paths.get(yamlFile).toAbsolutePath();
        File file = absolutePath.toFile();
        if (file.exists()) {
            try (InputStream is = new FileInputStream(file)) {
                return yamlParser.load(is);
            }
        } else {
            try (InputStream is = getClass().getClassLoader().getResourceAsStream(yamlFile)) {
                if (is == null) {
                    throw new IOException("Archivo YAML no encontrado: " + yamlFile);
                }
                return yamlParser.load(is);
            }
        }
    }

    /**
     * Loads the internal format definitions from a parsed map.
     *
     * @param js The map containing protocol and format definitions.
     * @throws FormatError if the definition is invalid.
     */
    private void loadFormat(Map<String, Object> js) throws FormatError {
        // "length" is read only alongside "crc", so checkCrc needs both in the definition.
        if (js.containsKey("crc")) {
            Map<String, Object> crcMap = castToMap(js.get("crc"));
            configCrc(crcMap);
            length = (Integer) js.get("length");
        }
        // encode tests only whether this key is present, not its value.
        fakePrefix = (Boolean) js.get("fake_prefix");
        Map<String, Object> formatMap = castToMap(js.get("formats"));
        for (String format_name : formatMap.keySet()) {
            Map<String, Object> format = castToMap(formatMap.get(format_name));
            String header = (String) format.get("header");
            // Headers must be unique across formats. Duplicate codecs are not checked: a later
            // format simply replaces the earlier entry in codecs.
            if (header != null && headers.containsKey(header)) {
                throw new FormatError("Header " + header + " already in use");
            }
            Format fmt = new Format(format_name, format, server);
            formats.put(format_name, fmt);
            if (format.containsKey("header")) {
                headers.put(header, format_name);
            }
            if (format.containsKey("codec")) {
                codecs.put(fmt.getCodec(), format_name);
            }
        }
    }

    /**
     * Casts an object to a {@code Map<String,Object>} (unchecked).
     */
    private Map<String, Object> castToMap(Object obj) {
        @SuppressWarnings("unchecked")
        Map<String, Object> casted = (Map<String, Object>) obj;
        return casted;
    }

    /**
     * Encodes a map of field values into a binary message according to the given format.
     *
     * @param data        Field values to encode.
     * @param formatKey   Name of the format to use.
     * @return Encoded binary array.
     */
    public byte[] encode(Map<String, Object> data, String formatKey) {
        if (!formats.containsKey(formatKey)) {
            throw new InputError(formatKey + " is not an available format. Available: " + formats.keySet());
        }
        Format format = formats.get(formatKey);
        byte[] binary = format.encode(data);
        // Text-header formats with fake_prefix set get header+fields+CRC, with no length prefix.
        // Here the CRC also covers the header bytes.
        if (this.fakePrefix != null && format.getHeader() != null) {
            byte[] crcBytes = getCrc(binary, format.getCrcSize());
            return concat(binary, crcBytes);
        }
        if (format.isCrc() && this.crc16 != null) {
            // Framed layout is [length][body][crc]. A 5-byte body with length 2 gives the prefix
            // 00 05. A null format CRC size falls back to crcSize.
            byte[] lengthBytes = toBytesBigEndian(binary.length, this.length);
            byte[] crcBytes = getCrc(binary, format.getCrcSize());
            return concat(lengthBytes, concat(binary, crcBytes));
        }
        return binary;
    }

    /**
     * Concatenates two byte arrays.
     */
    private byte[] concat(byte[] a, byte[] b) {
        byte[] result = new byte[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }

    /**
     * Converts an integer to a big-endian byte array of the given length.
     */
    private byte[] toBytesBigEndian(long value, int length) {
        // Keeps only the low `length` bytes. 261 with length 2 gives 01 05, and with length 1
        // gives 05.
        byte[] result = new byte[length];
        for (int i = 0; i < length; i++) {
            result[length - 1 - i] = (byte) (value >>> (8 * i));
        }
        return result;
    }

    /**
     * Returns the format associated with a given header.
     *
     * @param header Header bytes.
     * @return The {@link Format} instance matching the header, or null if not found.
     */
    public Format getFormat(byte[] header) {
        // Decodes with the platform default charset. An unknown header yields null rather than an
        // exception.
        String headerStr = new String(header);
        String formatKey = headers.get(headerStr);
        return formats.get(formatKey);
    }

    /**
     * Returns the format associated with a given codec value.
     *
     * @param h Codec bytes.
     * @return The {@link Format} instance matching the codec.
     * @throws FormatError if no format matches the codec.
     */
    public Format getCodec(byte[] h) throws FormatError {
        // Folds the bytes big-endian: {0x01, 0x02} gives 258. getHeader always passes a single
        // byte.
        int val = 0;
        for (byte b : h) {
            val = (val << 8) | (b & 0xFF);
        }
        if (!codecs.containsKey(val)) {
            throw new FormatError("No format found for codec: " + val);
        }
        String formatName = (String) codecs.get(val);
        return formats.get(formatName);
    }

    /**
     * Finds the index of the first occurrence of a specific byte in an array.
     *
     * @param array The byte array to search.
     * @param value The byte value to locate.
     * @return The index of {@code value}, or -1 if not found.
     */
    private int indexOf(byte[] array, byte value) {
        for (int i = 0; i < array.length; i++) {
            if (array[i] == value) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Decodes a binary message into a structured map using the given format.
     *
     * @param binary Raw binary message to decode.
     * @param formatKey Name of the format to use, or null to detect automatically.
     * @return A {@link DecodeHeaderResult} containing the format and the decoded data.
     */
    public DecodeHeaderResult decode(byte[] binary, String formatKey) {
        try {
            Format format;
            byte[] remaining;
            // Auto-detection always goes through the CRC rules in getHeader. A named format is
            // CRC-checked only if it uses CRC and a CRC is configured. ParserError, FormatError
            // included, and CRCError produce null.
            if (formatKey == null) {
                HeaderResult hr = getHeader(binary);
                format = hr.format;
                remaining = hr.remaining;
            } else {
                if (!formats.containsKey(formatKey)) {
                    throw new FormatError("Codec/Format not found: " + formatKey);
                }
                format = formats.get(formatKey);
                if (format.isCrc() && this.crc16 != null) {
                    remaining = checkCrc(binary);
                } else {
                    remaining = binary;
                }
            }
            Map<String, Object> data = format.decode(remaining);
            return new DecodeHeaderResult(format, data);
        } catch (ParserError | CRCError e) {
            System.err.println("Error during decode: " + e.getMessage());
            return null;
        }
    }

    /**
     * Identifies the appropriate format from a binary message header.
     *
     * @param binary Binary message.
     * @return A {@link HeaderResult} with the matched format and remaining data.
     * @throws FormatError if the header is invalid or unsupported.
     * @throws CRCError    if the message checksum is invalid.
     */
    private HeaderResult getHeader(byte[] binary) throws FormatError, CRCError {
        Format format;
        byte[] h;
        // An '=' at index 4 or lower marks a text header of at most 4 bytes, e.g. "GPS=" gives n =
        // 3. That body is decoded without a CRC check.
        int n = indexOf(binary, (byte) '=');
        if (n == -1) {
            // No '=' anywhere means a framed codec message. Once the length and CRC are stripped,
            // the first byte is the codec.
            binary = checkCrc(binary);
            h = Arrays.copyOfRange(binary, 0, 1);
            binary = Arrays.copyOfRange(binary, 1, binary.length);
            format = getCodec(h);
        } else {
            // An '=' beyond index 4 can be a byte inside a framed body. After stripping the frame,
            // the search is repeated. If '=' is still absent or too far, the first byte is a
            // codec; otherwise the clean body is split as a header message.
            if (n > 4) {
                binary = checkCrc(binary);
                n = indexOf(binary, (byte) '=');
                if (n > 4 || n == -1) {
                    h = Arrays.copyOfRange(binary, 0, 1);
                    binary = Arrays.copyOfRange(binary, 1, binary.length);
                    Format codecFormat = getCodec(h);
                    return new HeaderResult(codecFormat, binary);
                }
            }
            h = Arrays.copyOfRange(binary, 0, n);
            binary = Arrays.copyOfRange(binary, n + 1, binary.length);
            format = getFormat(h);
            if (format == null) {
                throw new FormatError("No format found for header: " + new String(h));
            }
        }
        return new HeaderResult(format, binary);
    }

    /**
     * Internal structure holding the detected format and the remaining binary data.
     */
    private static class HeaderResult {
        public Format format;
        public byte[] remaining;

        public HeaderResult(Format f, byte[] r) {
            this.format = f;
            this.remaining = r;
        }
    }

    /**
     * Validates and strips the CRC bytes from a binary message.
     *
     * @param binary Message with CRC bytes appended.
     * @return Message without CRC.
     * @throws CRCError if CRC validation fails.
     * @throws FormatError if configuration is missing or invalid.
     */
    public byte[] checkCrc(byte[] binary) {
        if (length == null) {
            throw new FormatError("No 'length' defined for CRC check.");
        }
        // The length prefix is always big-endian, whatever byte_order says. With length 2, the
        // bytes 00 03 AA BB CC c1 c2 give a body of AA BB CC and a CRC of c1 c2. Bytes after the
        // CRC are ignored.
        byte[] lenBytes = Arrays.copyOfRange(binary, 0, length);
        int len = bytesToInt(lenBytes, true);
        // Rejects a declared body that would run past the end of the buffer.
        if (len < 0 || len > binary.length - length) {
            throw new CRCError("Invalid message length: " + len);
        }
        byte[] cleanBinary = Arrays.copyOfRange(binary, length, length + len);
        byte[] crcPart = Arrays.copyOfRange(binary, length + len, length + len + crcSize);
        // The CRC is big-endian only for byte_order "big"; any other value reads it little-endian.
        int crcValue = bytesToInt(crcPart, "big".equals(crcByteOrder));
        long computed = crc16.calculateCRC(cleanBinary);
        if (crcPart.length == 0) {
            throw new CRCError("There is no CRC");
        }
        if (crcValue != (int) computed) {
            throw new CRCError("CRC does not match: " + crcValue + " != " + Arrays.toString(getCrc(cleanBinary, null)));
        }
        return cleanBinary;
    }

    /**
     * Configures the CRC parameters from a map.
     *
     * @param js CRC configuration map (polynomial, initial value, reverse, size, etc.).
     */
    private void configCrc(Map<String, Object> js) {
        try {
            String polyHex = (String) js.get("poly");
            String initHex = (String) js.get("init");
            boolean reverse = (Boolean) js.get("reverse");
            // Integer.decode accepts "0x1021", "#1021" or decimal strings.
            int poly = Integer.decode(polyHex);
            int init = Integer.decode(initHex);
            this.crcByteOrder = (String) js.get("byte_order");
            // The width is fixed at 16 bits. "reverse" sets both input and output reflection, and
            // the final XOR is 0. A missing "poly", "init" or "reverse" ends up as a FormatError.
            CRC.Parameters params = new CRC.Parameters(16, poly, init, reverse, reverse, 0L);
            this.crc16 = new CRC(params);
            if (js.containsKey("size")) {
                this.crcSize = (Integer) js.get("size");
            }
        } catch (Exception e) {
            throw new FormatError("Error configuring CRC: " + e.getMessage());
        }
    }

    /**
     * Computes the CRC checksum of a binary message as a byte array.
     *
     * @param binary Binary message to compute the CRC from.
     * @param crcSizeParam Desired CRC byte size (or null for default).
     * @return CRC checksum bytes.
     */
    public byte[] getCrc(byte[] binary, Integer crcSizeParam) {
        int size = (crcSizeParam == null) ? crcSize : crcSizeParam;
        long crcValue = this.crc16.calculateCRC(binary);
        // Keeps the low `size` bytes. A CRC of 0x1234 with size 2 gives 12 34 in big-endian and 34
        // 12 otherwise.
        return intToBytes((int) crcValue, size, "big".equals(this.crcByteOrder));
    }

    /**
     * Converts an integer to a byte array.
     */
    private static byte[] intToBytes(int value, int numBytes, boolean bigEndian) {
        byte[] result = new byte[numBytes];
        for (int i = 0; i < numBytes; i++) {
            int shift = bigEndian ? 8 * (numBytes - 1 - i) : 8 * i;
            result[i] = (byte) (value >> shift);
        }
        return result;
    }

    /**
     * Converts a byte array to an integer.
     */
    private static int bytesToInt(byte[] bytes, boolean bigEndian) {
        // Meant for at most 4 bytes. {0x01, 0x02} gives 258 big-endian and 513 little-endian.
        int value = 0;
        for (int i = 0; i < bytes.length; i++) {
            int shift = bigEndian ? 8 * (bytes.length - 1 - i) : 8 * i;
            value |= (bytes[i] & 0xFF) << shift;
        }
        return value;
    }
}
