package plmstub;

import java.util.List;
import java.util.Map;

/**
 * Stand-in for the PLM server: the content of its data file (users, lifecycle states, type
 * hierarchy, objects, relations and documents by name), bound with JSON-B.
 */
public record PlmData(List<String> users, Lifecycle lifecycle, Map<String, String> types, List<PlmObject> objects,
                      List<Relation> relations, Map<String, String> documents) {

    /**
     * The names of the states that count as released, frozen and in work.
     */
    public record Lifecycle(String released, String frozen, String inWork) {
    }

    /**
     * A product or an MfgItem. Notifications are messages by severity.
     */
    public record PlmObject(String id, String type, String title, String revision, String state,
                            Map<String, String> attributes, Map<String, String> notifications) {

        public PlmObject {
            attributes = attributes == null ? Map.of() : attributes;
            notifications = notifications == null ? Map.of() : notifications;
        }
    }

    /**
     * A link of a kind (Instance parent to child, Scope MfgItem to product, Implement, MadeFrom
     * with a unit) from one object to another. An instance may list the configurations it belongs
     * to; with none it belongs to all.
     */
    public record Relation(String id, String kind, String from, String to, String unit, List<String> configurations) {

        public Relation {
            configurations = configurations == null ? List.of() : configurations;
        }
    }
}
