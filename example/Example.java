/*
 * Loads a protocol definition through ProtobinLoader and, for a position and a status message,
 * encodes each map into bytes, prints them as space-separated hex and decodes them again. No
 * format name is given to decode, so the printed format is the one it detected. Each value's Java
 * type must suit its field's decoder.
 */
import java.util.HexFormat;
import java.util.Map;

import nortera.com.DecodeHeaderResult;
import nortera.com.ProtobinLoader;
import nortera.com.Protocol;

/**
 * Encodes one message of each format of example/device.yaml and decodes it back.
 */
public class Example {
    /**
     * Runs the example on the definition whose path is the first argument.
     */
    public static void main(String[] args) {
        // The null second argument selects the loader's default mode; ProtocolTest shows that null
        // and true give separate cached instances.
        Protocol protocol = ProtobinLoader.getInstance(args[0], null);
        Map<String, Map<String, Object>> messages = Map.of(
                "position", Map.of("lat", 40.4168, "lon", -3.7038f),
                "status", Map.of("id", 258, "temp", -5, "name", "gate", "door", true, "alarm", false));
        // A fixed array keeps the output order stable, since iterating over Map.of has no defined
        // order.
        for (String name : new String[]{"position", "status"}) {
            byte[] bytes = protocol.encode(messages.get(name), name);
            System.out.println(name + " sent: " + HexFormat.ofDelimiter(" ").formatHex(bytes));
            // The format is found from the header or codec alone.
            DecodeHeaderResult result = protocol.decode(bytes, null);
            System.out.println("  decoded: " + result.getFormat() + " " + result.getData());
        }
    }
}
