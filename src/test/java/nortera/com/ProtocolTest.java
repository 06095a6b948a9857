/*
 * Builds Protocol objects from YAML and JSON files, the classpath and plain maps, then checks the
 * exact bytes that encode produces and that decode recovers the data. It also covers loader
 * caching, CRC options, format detection, rejection of damaged input and the error messages given
 * for bad definitions. Most tests share one p.yaml protocol.
 */
package nortera.com;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import nortera.com.protocol.FormatError;
import nortera.com.protocol.InputError;

/**
 * Loading, encoding and decoding of whole definitions through Protocol and ProtobinLoader.
 */
class ProtocolTest {
    private static final Path YAML = Path.of("src/test/resources/p.yaml");
    private final Protocol p = new Protocol(null, "p.yaml", null);

    @Test
    void loadsYamlFromDiskClasspathAndAnyCase(@TempDir Path dir) throws Exception {
        // The upper-case extension checks that the .yaml/.yml test ignores case.
        Path upper = Files.copy(YAML, dir.resolve("p.YML"));
        // These are a disk path relative to the working directory, a classpath name and an
        // absolute temporary path.
        for (String path : new String[]{YAML.toString(), "p.yaml", upper.toString()}) {
            Protocol loaded = new Protocol(null, path, null);
            // 258 needs two bytes, and decode with a null name must find "status" from the bytes
            // alone.
            assertEquals(258, loaded.decode(loaded.encode(Map.of("id", 258), "status"), null).getData().get("id"));
        }
    }

    @Test
    void loadsJsonFromDiskAndClasspath() {
        for (String path : new String[]{"src/test/resources/p.json", "p.json"}) {
            Protocol loaded = new Protocol(null, path, null);
            // Header LOG and '=' followed by 7 as two big-endian bytes, with nothing after them,
            // so login carries no length or CRC.
            assertArrayEquals(new byte[]{'L', 'O', 'G', '=', 0, 7}, loaded.encode(Map.of("id", 7), "login"));
        }
    }

    @Test
    void buildsFromMapWithFakePrefix() {
        Map<String, Object> js = Map.of(
                "crc", Map.of("poly", "0x1021", "init", "0xFFFF", "reverse", false, "byte_order", "big"),
                "length", 2,
                "fake_prefix", true,
                "formats", Map.of("gps", Map.of("header", "GPS", "fields", Map.of("v", Map.of("type", "unsigned", "bytes", 2)))));
        Protocol mapped = new Protocol(null, null, js);
        byte[] bytes = mapped.encode(Map.of("v", 42), "gps");
        // header+fields, then a CRC that covers the header, with no length prefix
        byte[] body = {'G', 'P', 'S', '=', 0, 42};
        assertArrayEquals(body, Arrays.copyOf(bytes, 6));
        // The CRC is recomputed over header and fields and compared with whatever bytes follow
        // them.
        assertArrayEquals(mapped.getCrc(body, null), Arrays.copyOfRange(bytes, 6, bytes.length));
        assertEquals(Map.of("v", 42), mapped.decode(bytes, null).getData());
    }

    @Test
    void loaderCachesPerPathAndModeAndRetriesFailures(@TempDir Path dir) throws Exception {
        Protocol server = ProtobinLoader.getInstance("p.yaml", true);
        assertNotNull(server);
        assertSame(server, ProtobinLoader.getInstance("p.yaml", true));
        // Instances are cached per path and mode, so true and null give different objects.
        assertNotSame(server, ProtobinLoader.getInstance("p.yaml", null));
        String late = dir.resolve("late.yaml").toString();
        // A file that cannot be loaded yields null rather than an exception, and the failure is
        // not cached: the same path loads once the file exists.
        assertNull(ProtobinLoader.getInstance(late, null));
        Files.copy(YAML, Path.of(late));
        assertNotNull(ProtobinLoader.getInstance(late, null));
    }

    @Test
    void encodesHeaderCodecAndFramedFormats() {
        // Only the header is compared; the float bytes that follow are not checked.
        assertArrayEquals(new byte[]{'G', 'P', 'S', '='}, Arrays.copyOf(p.encode(Map.of("lat", 1.0, "lon", 2.0f), "gps"), 4));
        // codec "5" given as a string, framed as [length][codec+fields][CRC]
        assertArrayEquals(new byte[]{0, 3, 5, 1, 2}, Arrays.copyOf(p.encode(Map.of("id", 258), "status"), 5));
        // CRC-16 poly 0x1021, init 0xFFFF over "123456789" is 0x29B1
        byte[] check = p.encode(Map.of("text", "123456789"), "check");
        // The two-byte length 9 is followed by the text with no header or codec and then the CRC
        // high byte first.
        assertArrayEquals(new byte[]{0, 9, '1', '2', '3', '4', '5', '6', '7', '8', '9', 0x29, (byte) 0xB1}, check);
        // An unknown format name throws InputError, whereas undecodable bytes give null.
        assertThrows(InputError.class, () -> p.encode(Map.of(), "nope"));
    }

    @Test
    void crcSectionSetsReflectionByteOrderAndSize() {
        Map<String, Object> js = Map.of(
                "crc", Map.of("poly", "0x1021", "init", "0x0000", "reverse", true, "byte_order", "little", "size", 4),
                "length", 1,
                "formats", Map.of("check", Map.of("fields", Map.of("text", Map.of("type", "string", "bytes", 9)))));
        Protocol kermit = new Protocol(null, null, js);
        byte[] bytes = kermit.encode(Map.of("text", "123456789"), "check");
        // reflected CRC-16 with init 0 over "123456789" is 0x2189, written little-endian in 4 bytes
        assertArrayEquals(new byte[]{(byte) 0x89, 0x21, 0, 0}, Arrays.copyOfRange(bytes, 10, 14));
        // Decoding succeeds only if the reflected, little-endian CRC checks out.
        assertEquals("123456789", kermit.decode(bytes, "check").getData().get("text"));
    }

    @Test
    void decodeDetectsTextHeaderFramedHeaderAndCodec() {
        Map<String, Map<String, Object>> messages = Map.of(
                "gps", Map.of("lat", 40.4168, "lon", -3.7038f),
                "pos", Map.of("v", 42),
                "status", Map.of("id", 258));
        // The three formats cover detection by text header, by header inside a framed message and
        // by codec.
        for (Map.Entry<String, Map<String, Object>> m : messages.entrySet()) {
            DecodeHeaderResult r = p.decode(p.encode(m.getValue(), m.getKey()), null);
            assertEquals(m.getKey(), r.getFormat().getName());
            assertEquals(m.getValue(), r.getData());
        }
    }

    @Test
    void decodeByNamedFormatChecksCrc() {
        byte[] bytes = p.encode(Map.of("text", "abcdefghi"), "check");
        DecodeHeaderResult r = p.decode(bytes, "check");
        assertEquals("check", r.getFormat().getName());
        assertEquals(Map.of("text", "abcdefghi"), r.getData());
    }

    @Test
    void rejectsWrongCrcImpossibleLengthAndUnknownHeader() {
        byte[] bytes = p.encode(Map.of("id", 258), "status");
        byte[] badCrc = bytes.clone();
        // Flipping the lowest bit of the last CRC byte makes decode return null instead of
        // throwing.
        badCrc[badCrc.length - 1] ^= 1;
        assertNull(p.decode(badCrc, null));
        byte[] badLength = bytes.clone();
        // A length of 100 claims more bytes than the message holds.
        badLength[1] = 100;
        assertNull(p.decode(badLength, null));
        assertNull(p.decode("ZZZ=1".getBytes(), null));
    }

    @Test
    void serverAndClientSidesMirror() {
        // Both sides load p.json, but the same format name "login" carries different fields
        // depending on the direction.
        Protocol server = new Protocol(true, "p.json", null);
        Protocol client = new Protocol(false, "p.json", null);
        assertEquals(Map.of("ok", true), client.decode(server.encode(Map.of("ok", true), "login"), null).getData());
        assertEquals(Map.of("user", "ana"), server.decode(client.encode(Map.of("user", "ana"), "login"), null).getData());
    }

    @Test
    void reportsDefinitionErrors() {
        // The extension is rejected before any attempt to read the file.
        assertEquals("Unsupported file format. Please use a .json or .yaml file.",
                assertThrows(FormatError.class, () -> new Protocol(null, "p.txt", null)).getMessage());
        assertTrue(assertThrows(FormatError.class, () -> new Protocol(null, "missing.yaml", null))
                .getMessage().contains("missing.yaml"));
        assertEquals("No configuration found (js is null)",
                assertThrows(FormatError.class, () -> new Protocol(null, null, null)).getMessage());
        // A field without "type" is refused, with the field and format named in the message.
        Map<String, Object> untyped = Map.of("formats", Map.of("f", Map.of("fields", Map.of("x", Map.of("bytes", 1)))));
        assertEquals("Not found type in field x of format f",
                assertThrows(FormatError.class, () -> new Protocol(null, null, untyped)).getMessage());
        // Two formats with the same header would make detection ambiguous, so the definition is
        // refused.
        Map<String, Object> twice = Map.of("formats", Map.of("a", Map.of("header", "H"), "b", Map.of("header", "H")));
        assertEquals("Header H already in use",
                assertThrows(FormatError.class, () -> new Protocol(null, null, twice)).getMessage());
    }
}
