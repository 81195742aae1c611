package plmstub;

import jakarta.json.bind.JsonbBuilder;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the PLM server: an in-memory server loaded from the JSON data file that the system
 * property "plm.data" names. It opens sessions for its users and keeps the relations that they
 * commit.
 */
public final class PlmServer {

    public static final String DATA_PROPERTY = "plm.data";

    private static PlmServer server;

    private final String dataFile;
    final PlmData data;
    final List<PlmData.Relation> relations;

    private PlmServer(String dataFile) {
        if (dataFile == null) {
            throw new IllegalStateException("No PLM data file: set the system property " + DATA_PROPERTY);
        }
        try (var jsonb = JsonbBuilder.create(); var reader = Files.newBufferedReader(Path.of(dataFile))) {
            this.data = jsonb.fromJson(reader, PlmData.class);
        } catch (Exception e) {
            throw new IllegalStateException("Cannot load the PLM data file " + dataFile, e);
        }
        this.dataFile = dataFile;
        this.relations = new CopyOnWriteArrayList<>(data.relations());
    }

    /**
     * The server of the data file that the property names now; it is loaded again when the
     * property names another file.
     */
    public static synchronized PlmServer get() {
        var dataFile = System.getProperty(DATA_PROPERTY);
        if (server == null || !server.dataFile.equals(dataFile)) {
            server = new PlmServer(dataFile);
        }
        return server;
    }

    /**
     * Opens a session for a known user; any other is refused.
     */
    public PlmSession openSession(String user) {
        if (!data.users().contains(user)) {
            throw new SecurityException("Unknown user: " + user);
        }
        return new PlmSession(this, user);
    }
}
