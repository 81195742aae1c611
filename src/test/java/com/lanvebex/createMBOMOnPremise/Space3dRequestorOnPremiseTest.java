/*
 * Exercises the on-premise requestor end to end against PlmServer, which is fed from a JSON file.
 * Each test opens a context through the on-premise factory with a proxied request that reports a
 * chosen user. It then calls the steps in the order the host would: phantom conditions, then
 * children, then actions. The progress DAO keeps each saved row's details in rows, so tests can
 * check which steps were reached.
 */
package com.lanvebex.createMBOMOnPremise;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.lanvebex.pprRestServices.MfgItem.create.CreateMBOMUtil;
import com.lanvebex.pprRestServices.utils.AuthenticateUtilLWC;
import com.lanvebex.pprRestServices.utils.MfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.WebServiceContext;
import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.CreateMode;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.MfgItemInstantionAction;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums.ScopeCreation;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMPrefs;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMRootsInfo;

import jakarta.json.bind.Jsonb;
import jakarta.json.bind.JsonbBuilder;
import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Optional;

import org.junit.jupiter.api.Test;

import plmstub.PlmServer;

class Space3dRequestorOnPremiseTest {

    /**
     * The populated data set; EMPTY holds nothing the steps look up, so reading states,
     * preferences or the phantom document fails.
     */
    private static final String DATA = "src/test/resources/plm.json";
    private static final String EMPTY = "src/test/resources/empty.json";
    private static final Jsonb JSONB = JsonbBuilder.create();

    private final WebServiceContextFactory4OnPremise factory = new WebServiceContextFactory4OnPremise();
    /**
     * Details of each saved progress row, in save order; JUnit makes a new instance per test
     * method, so each test starts with none.
     */
    private final List<String> rows = new ArrayList<>();
    /**
     * Only the JSON-B service and the progress DAO are given; the executor, Jackson service, REST
     * client and URL registry are null. The DAO returns ids row1, row2 and so on, never empty.
     */
    private final Space3dRequestorOnPremise requestor = new Space3dRequestorOnPremise(null, () -> JSONB, null, null, null,
            (correlationId, operation, owner, mfgItemId, details, status, error) -> {
                rows.add(details);
                return Optional.of("row" + rows.size());
            });

    private WebServiceContextBase context(String dataFile, String user) {
        // Set before the context opens, so the server reads this file for it.
        System.setProperty(PlmServer.DATA_PROPERTY, dataFile);
        // Every call on this proxy returns the user, so whatever the factory asks the request for,
        // it gets that name.
        var request = (HttpServletRequest) Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[] {HttpServletRequest.class}, (proxy, method, args) -> user);
        return factory.create(request, new LogContext());
    }

    /**
     * Runs readPhantomXML, getChildren and computeActions in order for root product P0 under top
     * root M0, with no path prefix and a null baseline state, and returns the actions keyed by
     * occurrence path.
     */
    private Map<String, MfgItemInstantiationInformationDTO> actions(String mfgRefPid, ScopeCreation scopeCreation, String filter) {
        var ctx = context(DATA, "alice");
        var conditions = requestor.readPhantomXML(ctx, filter).join();
        var children = requestor.getChildren(ctx, "", "P0", conditions, scopeCreation, filter).join();
        var prefs = new CreateMBOMPrefs(CreateMode.Make, scopeCreation, filter);
        return requestor.computeActions(ctx, children, "P0", mfgRefPid, conditions, "M0", prefs, null).join()._1();
    }

    @Test
    void opensTheSessionOfTheRequestUserOnly() {
        // The owner is the user the request reports; no user and an unknown user both fail while
        // the context is opened, before any step runs.
        assertEquals("alice", requestor.getOwner(context(DATA, "alice")));
        assertThrows(SecurityException.class, () -> context(DATA, null));
        assertThrows(SecurityException.class, () -> context(DATA, "mallory"));
        assertTrue(factory.isForOnPremise());
        assertFalse(factory.isForOnCloud());
    }

    @Test
    void readsTitlesNotificationsOfTheAskedSeveritiesAndChildren() {
        var ctx = context(DATA, "alice");
        // Titles come back for MfgItems and products alike, and notifications only for the asked
        // severities; M2 has no children.
        assertEquals(Map.of("M0", "Bike MBOM", "P1", "Wheel"), requestor.getRefTitles(ctx, List.of("M0", "P1")).join());
        assertEquals(Map.of("M0", Map.of("Warning", "check torque", "Error", "no plant")),
                requestor.getNotifMessages4CreateMBOM(ctx, List.of("M0"), List.of("Warning", "Error")).join());
        assertTrue(requestor.doesMBOMHaveChildren(ctx, "M0").join());
        assertFalse(requestor.doesMBOMHaveChildren(ctx, "M2").join());
    }

    @Test
    void createsTheMissingTopNodeLinksAndCommitsThem() {
        var ctx = context(DATA, "alice");
        var details = new SLILCreationDetails("M0", "P0");
        // Without cmRootsInfo in the context the call throws at once, not through the future, and
        // no progress row is saved.
        assertThrows(NoSuchElementException.class, () -> requestor.checkAndCreateScopeILLinksForTopNode(ctx, details));
        assertEquals(List.of(), rows);

        var roots = new CreateMBOMRootsInfo(new CreateMBOMRootsInfo.Root("M0", "Bike MBOM"), new CreateMBOMRootsInfo.Root("P0", "Bike"));
        ctx.ctxPut("cmRootsInfo", roots);
        // The first call creates the missing scope but finds implement link IL0 already there,
        // saving a Started row then an Ended row.
        var first = requestor.checkAndCreateScopeILLinksForTopNode(ctx, details).join();
        assertEquals(true, ((Map<?, ?>) first.get("Scope")).get("created"));
        assertEquals(Map.of("id", "IL0", "created", false), first.get("Implement"));
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).contains("Started") && rows.get(1).contains("Ended"), rows::toString);

        // A second context sees the scope just created, with the same id, as existing.
        var other = context(DATA, "alice");
        other.ctxPut("cmRootsInfo", roots);
        var second = requestor.checkAndCreateScopeILLinksForTopNode(other, details).join();
        assertEquals(Map.of("id", ((Map<?, ?>) first.get("Scope")).get("id"), "created", false), second.get("Scope"));

        // Once that context is committed, a further call fails after saving its Started row, with
        // no Ended row after it.
        AuthenticateUtilLWC.commitContext((WebServiceContext) other);
        assertThrows(RuntimeException.class, () -> requestor.checkAndCreateScopeILLinksForTopNode(other, details));
        assertTrue(rows.get(rows.size() - 1).contains("Started"), rows::toString);
    }

    @Test
    void expandsPhantomsPrefixesPathsByScopeModeAndFiltersConfigurations() {
        var ctx = context(DATA, "alice");
        var conditions = requestor.readPhantomXML(ctx, null).join();
        // With prefix X and ForLeafChildren every path is prefixed; phantom I5 gives way to its
        // child as X,I5,I6, and instRefIdMap keys that child by the last path part.
        var children = requestor.getChildren(ctx, "X", "P0", conditions, ScopeCreation.ForLeafChildren, null).join();
        assertEquals(List.of("X,I1", "X,I2", "X,I3", "X,I4", "X,I5,I6", "X,I7", "X,I10"), children.childrenOccurences());
        assertEquals("P6", children.instRefIdMap().get("I6"));

        // Under the City filter I10 drops out and I5 stays one occurrence; with ForAllChildren the
        // prefix X is not applied.
        var cityConditions = requestor.readPhantomXML(ctx, "City").join();
        var city = requestor.getChildren(ctx, "X", "P0", cityConditions, ScopeCreation.ForAllChildren, "City").join();
        assertEquals(List.of("I1", "I2", "I3", "I4", "I5", "I7"), city.childrenOccurences());
    }

    @Test
    void readsBaselineStatesAndPreferencesFromTheServer() {
        var ctx = context(DATA, "alice");
        assertEquals(new BaseLineState("RELEASED", "FROZEN", "IN_WORK"), requestor.getBaseLineStateValues(ctx).join());
        assertTrue(requestor.getDMServerPreferences(ctx).join().useEngMadeFrom());

        var empty = context(EMPTY, "alice");
        // On the empty data set, preferences and baseline states fail by throwing
        // RuntimeException, the preferences one wrapping IllegalStateException, while
        // readPhantomXML returns a failed future instead.
        var noPreferences = assertThrows(RuntimeException.class, () -> requestor.getDMServerPreferences(empty));
        assertInstanceOf(IllegalStateException.class, noPreferences.getCause());
        assertThrows(RuntimeException.class, () -> requestor.getBaseLineStateValues(empty));
        assertTrue(requestor.readPhantomXML(empty, null).isCompletedExceptionally());
    }

    @Test
    void computesCreateReuseAndIgnoreActions() {
        // I1 gets a new Provide MfgItem under M0 with both links and a virtual ID built on its
        // product P1; the phantom's child I5,I6 gets its own create action.
        var actions = actions("M0", ScopeCreation.ForLeafChildren, null);
        var wheel = actions.get("I1");
        assertEquals(MfgItemInstantionAction.Create, wheel.action());
        assertEquals("Provide", wheel.type());
        assertEquals("M0", wheel.targetMfgItem());
        assertTrue(wheel.createScope() && wheel.createImplement());
        assertEquals("VirtualIDPrefixP1", wheel.virtualID());
        assertEquals(MfgItemInstantionAction.Create, actions.get("I5,I6").action());

        // A single existing MfgItem M2 is reused with no warning.
        assertEquals(MfgItemInstantionAction.Reuse, actions.get("I2").action());
        assertEquals("M2", actions.get("I2").reuseReferenceID());
        assertEquals(List.of(), actions.get("I2").reportInfo().warningMessages());

        // I3 has several candidates of which only M3A is in a mature state, so it is reused with
        // one warning; I4 has two mature ones and is ignored with an error naming the three
        // states.
        var oneMature = actions.get("I3");
        assertEquals("M3A", oneMature.reuseReferenceID());
        assertEquals(1, oneMature.reportInfo().warningMessages().size());

        var twoMature = actions.get("I4");
        assertEquals(MfgItemInstantionAction.Ignore, twoMature.action());
        assertTrue(twoMature.reportInfo().errorMessages().get(0).contains("RELEASED, FROZEN or IN_WORK"));

        // Under MF, which is not in work, even the wheel is ignored.
        var underFrozen = actions("MF", ScopeCreation.ForLeafChildren, null).get("I1");
        assertEquals(MfgItemInstantionAction.Ignore, underFrozen.action());
        assertEquals(List.of("The MfgItem to create it under is not in work."), underFrozen.reportInfo().errorMessages());
    }

    @Test
    void eachDefaultProposalCarriesItsOwnOccurrence() {
        var ctx = (WebServiceContext) context(DATA, "alice");
        var children = requestor.getChildren(ctx, "", "P0", requestor.readPhantomXML(ctx, null).join(), ScopeCreation.ForLeafChildren, null).join();
        // Default proposals take the MfgItems already linked to the children's references as
        // realized products.
        var proposals = new DefaultProposalsComputer(() -> JSONB)
                .getDefaultProposalsMap(ctx, children, CreateMBOMUtil.getMfgThroughRealizedProductLink(ctx, List.copyOf(children.instRefIdMap().values())),
                        "M0", CreateMode.Make, ScopeCreation.ForLeafChildren, null);
        assertEquals(List.of("REUSE", "REUSE", "IGNORE"), List.of(proposals.get("I2").getAction().name(),
                proposals.get("I3").getAction().name(), proposals.get("I4").getAction().name()));
        // Each proposal's occurrence list equals its own key split on commas, so no proposal
        // carries another occurrence's path.
        proposals.forEach((occurrence, proposal) -> assertEquals(List.of(occurrence.split(",")),
                ((MfgItemCreateOpenness.ActionProposal) proposal).occurrence, occurrence));
    }

    @Test
    void creationTypeScopeImplementAndVirtualIdFollowTheRules() {
        // I7 is made from P9, so it becomes a Transform with an implement link but no scope and no
        // virtual ID.
        var madeFrom = actions("M0", ScopeCreation.ForLeafChildren, null).get("I7");
        assertEquals("Transform", madeFrom.type());
        assertFalse(madeFrom.createScope());
        assertTrue(madeFrom.createImplement());
        assertEquals(List.of(Map.of("P9", "kg")), madeFrom.listEngMadeFrom());
        assertEquals(null, madeFrom.virtualID());

        // In leaf mode assembly I5 gets no links, and in all-children mode it gets both; in every
        // case here the virtual ID is set exactly when a scope is created.
        var leafMode = actions("M0", ScopeCreation.ForLeafChildren, "City").get("I5");
        assertEquals("CreateAssembly", leafMode.type());
        assertFalse(leafMode.createScope() || leafMode.createImplement());
        assertEquals(null, leafMode.virtualID());

        var allMode = actions("M0", ScopeCreation.ForAllChildren, "City").get("I5");
        assertTrue(allMode.createScope() && allMode.createImplement());
        assertEquals("VirtualIDPrefixPH", allMode.virtualID());
    }

    @Test
    void scopeIsCreatedByModeAndProcessType() {
        var ctx = (WebServiceContext) context(DATA, "alice");
        // Arguments are context, scope mode, process type and a flag. ForAllChildren skips the
        // scope for a Transform but creates it for an assembly. ForLeafChildren creates it for a
        // bought part but not an assembly, and None gives none for a Provide.
        assertFalse(CreateMBOMComputationHelpers.shouldCreateScope(ctx, ScopeCreation.ForAllChildren, "Transform", true));
        assertTrue(CreateMBOMComputationHelpers.shouldCreateScope(ctx, ScopeCreation.ForAllChildren, "CreateAssembly", false));
        assertTrue(CreateMBOMComputationHelpers.shouldCreateScope(ctx, ScopeCreation.ForLeafChildren, "BoughtPart", false));
        assertFalse(CreateMBOMComputationHelpers.shouldCreateScope(ctx, ScopeCreation.ForLeafChildren, "CreateAssembly", false));
        assertFalse(CreateMBOMComputationHelpers.shouldCreateScope(ctx, ScopeCreation.None, "Provide", true));
    }
}
