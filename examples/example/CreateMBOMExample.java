/*
 * Runs one MBOM creation from the command line and prints the result of each step. It takes the
 * data file, user, both root PIDs and an optional filter from the arguments. It then builds a
 * request context for that user and calls each step of Space3dRequestorOnPremise in turn, joining
 * each one before the next. Results from early steps feed later ones: the phantom conditions,
 * children, titles, baseline states and computed actions. The persistence rows are printed and are
 * never stored.
 */
package example;

import com.lanvebex.createMBOMOnPremise.Space3dRequestorOnPremise;
import com.lanvebex.createMBOMOnPremise.WebServiceContextFactory4OnPremise;
import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.dao.IMFNProcessPersistenceDAO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMPrefs;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMRootsInfo;
import com.lanvebex.restWebServicesBase.monoids.MapMonoid;

import jakarta.json.bind.JsonbBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.Executors;

import plmstub.PlmServer;

/**
 * Does the host's part for one MBOM creation on the PLM server stand-in: opens the request's
 * session, puts "owner" and "cmRootsInfo" on the context and calls each step of
 * Space3dRequestorOnPremise in the host's order, printing each result.
 */
public class CreateMBOMExample {

    public static void main(String[] args) throws Exception {
        // Fewer than four arguments ends the run with status 2 before any property is set; the
        // fifth argument is optional.
        if (args.length < 4) {
            System.err.println("Arguments: <data file> <user> <root MfgItem PID> <root product PID> [configuration filter]");
            System.exit(2);
        }
        // The data file path goes into the system property named by PlmServer.DATA_PROPERTY before
        // the context below is created.
        System.setProperty(PlmServer.DATA_PROPERTY, args[0]);
        String user = args[1];
        String mfgItemPid = args[2];
        String productPid = args[3];
        // A missing filter stays null and is passed as it stands to the preferences, the phantom
        // read, the children read and the actions.
        String filter = args.length > 4 ? args[4] : null;
        // The servlet container's request: only its remote user is read.
        var request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
                new Class<?>[] {HttpServletRequest.class},
                (proxy, method, methodArgs) -> method.getName().equals("getRemoteUser") ? user : null);
        var context = new WebServiceContextFactory4OnPremise().create(request, new LogContext());
        // Each save prints the operation, status, MfgItem id and details and returns a new random
        // UUID as the row id; correlationId, owner and error are not used.
        IMFNProcessPersistenceDAO<String> rows = (correlationId, operation, owner, mfgItemId, details, status, error) -> {
            System.out.println("  saved row: " + operation + " " + status + " " + mfgItemId + " " + details);
            return Optional.of(UUID.randomUUID().toString());
        };
        // A single worker thread; it is shut down in the finally block so the JVM can exit even
        // when a step throws.
        var executor = Executors.newSingleThreadExecutor();
        // Jsonb is AutoCloseable, so it is closed after the last step; the supplier hands the
        // requestor this same instance on every call.
        try (var jsonb = JsonbBuilder.create()) {
            var requestor = new Space3dRequestorOnPremise(executor, () -> jsonb, null, null, null, rows);
            // The owner is fetched first and put on the context under "owner" before any later
            // step; it is also passed to createRefs and createInstsAndLinks.
            var owner = print("owner", requestor.getOwner(context));
            context.ctxPut("owner", owner);
            var prefs = new CreateMBOMPrefs(CreateMBOMEnums.CreateMode.Make, CreateMBOMEnums.ScopeCreation.ForLeafChildren, filter);
            // Each join blocks until its future completes, so the steps run strictly in this
            // order; the conditions are reused by four later steps.
            var conditions = print("phantom XML", requestor.readPhantomXML(context, filter).join());
            var children = print("children", requestor.getChildren(context, "", productPid, conditions, prefs.scopeCreation(), filter).join());
            // Both root titles come from one call; titles.get gives null for a PID that has no
            // object.
            var titles = print("titles", requestor.getRefTitles(context, List.of(mfgItemPid, productPid)).join());
            // The roots info can only be built after the titles are known, because each Root
            // carries its title.
            context.ctxPut("cmRootsInfo", new CreateMBOMRootsInfo(new CreateMBOMRootsInfo.Root(mfgItemPid, titles.get(mfgItemPid)),
                    new CreateMBOMRootsInfo.Root(productPid, titles.get(productPid))));
            print("notifications", requestor.getNotifMessages4CreateMBOM(context, List.of(mfgItemPid), List.of("Warning", "Error")).join());
            print("has children", requestor.doesMBOMHaveChildren(context, mfgItemPid).join());
            var state = print("baseline states", requestor.getBaseLineStateValues(context).join());
            print("preferences", requestor.getDMServerPreferences(context).join());
            print("top-node links", requestor.checkAndCreateScopeILLinksForTopNode(context, new SLILCreationDetails(mfgItemPid, productPid)).join());
            // The result is a pair: _1 maps each occurrence to its action and is reused by the
            // next three steps, and _2 goes only to processActions.
            var actions = requestor.computeActions(context, children, productPid, mfgItemPid, conditions, mfgItemPid, prefs, state).join();
            System.out.println("actions:");
            actions._1().forEach((occurrence, action) -> System.out.println("  " + occurrence + " -> " + action));
            print("next actions", requestor.computeNextActions(context, Map.of(), Map.of(), conditions, productPid, prefs, state).join());
            print("references", requestor.createRefs(context, actions._1(), titles, owner).join());
            print("instances and links", requestor.createInstsAndLinks(context, actions._1(), false, owner).join());
            print("processed actions", requestor.processActions(context, actions._1(), actions._2(), MapMonoid.empty(), conditions, mfgItemPid, prefs, state).join());
            print("processed children", requestor.processChildren(context, new ProcessChildrenDto()).join());
        } finally {
            // shutdown lets already queued tasks finish, but it accepts no new ones.
            executor.shutdown();
        }
    }

    /**
     * Returns its argument unchanged so a step can be printed inline; a null result prints as
     * "null".
     */
    private static <T> T print(String step, T result) {
        System.out.println(step + ": " + result);
        return result;
    }
}
