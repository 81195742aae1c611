package plmstub;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.stream.Stream;

/**
 * Stand-in for the PLM server: a user's session. New relations are written in an update
 * transaction and reach the server when it is committed.
 */
public final class PlmSession {

    private final PlmServer server;
    private final String user;
    private List<PlmData.Relation> pending;
    private boolean update;

    PlmSession(PlmServer server, String user) {
        this.server = server;
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    public boolean isTransactionActive() {
        return pending != null;
    }

    public void startTransaction(boolean update) {
        this.pending = new ArrayList<>();
        this.update = update;
    }

    public void commit() {
        if (pending == null) {
            throw new IllegalStateException("No transaction to commit");
        }
        server.relations.addAll(pending);
        pending = null;
    }

    public Optional<PlmData.PlmObject> object(String id) {
        return server.data.objects().stream().filter(object -> object.id().equals(id)).findFirst();
    }

    /**
     * The relations of a kind, in the data file's order, then those written in this transaction.
     */
    public Stream<PlmData.Relation> relations(String kind) {
        return Stream.concat(server.relations.stream(), pending == null ? Stream.empty() : pending.stream())
                .filter(relation -> relation.kind().equals(kind));
    }

    public PlmData.Relation createRelation(String kind, String from, String to) {
        if (pending == null || !update) {
            throw new IllegalStateException("Writing needs an update transaction");
        }
        var relation = new PlmData.Relation(UUID.randomUUID().toString(), kind, from, to, null, null);
        pending.add(relation);
        return relation;
    }

    public Optional<String> document(String name) {
        return Optional.ofNullable(server.data.documents().get(name));
    }

    public PlmData.Lifecycle lifecycle() {
        return server.data.lifecycle();
    }

    /**
     * Whether the type is the base type or one of its subtypes.
     */
    public boolean isKindOf(String type, String baseType) {
        for (var current = type; current != null; current = server.data.types().get(current)) {
            if (current.equals(baseType)) {
                return true;
            }
        }
        return false;
    }
}
