package nortera.com;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import nortera.com.protocol.FormatError;

/**
 * Singleton loader responsible for caching and managing instances of {@link Protocol}.
 * It ensures protocols are loaded only once and reused efficiently.
 */
public class ProtobinLoader {

      /**
       * Created lazily inside getInstance. That method is synchronized on the class, which guards
       * both this field and the cache.
       */
      private static ProtobinLoader instance;

    private final Map<String, Protocol> protocols = new HashMap<>();

    /**
     * Private constructor to enforce singleton behavior.
     */
    private ProtobinLoader() {
        // prevent external instantiation
    }

    /**
     * Returns the cached {@link Protocol} for the given path and mode,
     * creating the singleton loader first if it does not exist yet.
     *
     * @param path   the path to the protocol definition file
     * @param server whether the protocol is intended for server-side use
     * @return the corresponding {@link Protocol} instance, or null if loading fails
     */
    public static synchronized Protocol getInstance(String path, Boolean server) {
        // Returns the Protocol, not the loader. Any loading exception is printed and becomes null,
        // so callers must check for null. A failed load is not cached, so the next call tries
        // again.
        if (instance == null) {
            instance = new ProtobinLoader();
        }
        try {
            return instance.getProtocol(path, server);
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Loads a protocol from file if it has not been loaded previously,
     * or returns the cached instance otherwise.
     *
     * @param path   the path to the protocol definition file
     * @param server whether the protocol should be loaded in server mode
     * @return a {@link Protocol} instance corresponding to the given path and mode
     * @throws IOException if the protocol file cannot be read
     * @throws FormatError if the protocol format is invalid
     */
    private Protocol getProtocol(String path, Boolean server) throws IOException, FormatError{
        // The key joins path and mode. For example, "p.yaml|true", "p.yaml|false" and "p.yaml|"
        // for null each get their own Protocol. Paths are not normalised, so "./p.yaml" and
        // "p.yaml" are separate entries.
        String key = path + '|' + (server == null ? "" : server);
        if (!protocols.containsKey(key)) {
            System.out.println("load protocol "+ path +" "+server);
            // js is null, so the Protocol reads the definition from the path.
            protocols.put(key, new Protocol(server, path, null));
        }
        return protocols.get(key);
    }
}
