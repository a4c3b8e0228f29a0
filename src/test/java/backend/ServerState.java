package backend;

/**
 * What the job tests read of the backend stand-in's state. Portal's data classes are
 * package-private, so readers here hand out plain values.
 */
public class ServerState {

    /** Whether a live group or chat item with this text exists on the server. */
    public static boolean hasItem(BackendServer server, String text) {
        for (Portal.Item it : server.getPortal().items) {
            if (!it.deleted && text.equals(it.text)) return true;
        }
        return false;
    }

    /** The bible passage ("JHN 3,16") attached to the live item with this text, or null. */
    public static String bibleSourceOf(BackendServer server, String text) {
        for (Portal.Item it : server.getPortal().items) {
            if (!it.deleted && text.equals(it.text) && it.attachment("bible") != null) {
                return it.attachment("bible").data.optString("source");
            }
        }
        return null;
    }
}
