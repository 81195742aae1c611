/*
 * Serves the create-MBOM requests for on-premise servers. Most methods cast the generic context to
 * WebServiceContext and call synchronous helpers such as CreateMBOMUtil, the proposal computers
 * and ServerPreferences. They wrap each result in an already completed future, so the work runs on
 * the calling thread. computeActions chains four steps: scoped MfgItem lookup, default proposals,
 * openness adjustment and instantiation actions. checkAndCreateScopeILLinksForTopNode places link
 * creation between two progress rows in mfnRepo and commits it. Several operations (createRefs,
 * createInstsAndLinks, computeNextActions, processActions, processChildren) ignore their inputs
 * and return empty results.
 */
package com.lanvebex.createMBOMOnPremise;

import com.lanvebex.pprRestServices.MfgItem.create.CreateMBOMUtil;
import com.lanvebex.pprRestServices.MfgItem.create.OpennessProposalsComputer;
import com.lanvebex.pprRestServices.itf.spi.IMfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.AuthenticateUtilLWC;
import com.lanvebex.pprRestServices.utils.ServerPreferences;
import com.lanvebex.pprRestServices.utils.WebServiceContext;
import com.lanvebex.restWebServicesBase.IJacksonService;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.IRestfulClientService;
import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.dao.AsyncOperation;
import com.lanvebex.restWebServicesBase.dao.IMFNProcessPersistenceDAO;
import com.lanvebex.restWebServicesBase.dao.JobStatus;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionsOpennessComputeInput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ChildrenOccurencesDetails;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstsAndLinksOutputDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateMBOMDetails;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateRefsOutputDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple2;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.ChildrenDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMPrefs;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMRootsInfo;
import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;
import com.lanvebex.restWebServicesBase.monoids.MapMonoid;
import com.lanvebex.restWebServicesBase.monoids.ResultMapContainer;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.space3dRequestor.ISpace3dRequestor;
import com.lanvebex.restWebServicesBase.space3dRequestor.Space3dRequestorBase;
import com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils;
import com.lanvebex.restWebServicesBase.utils.DeclarativeXmlPhantomCfg;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

/**
 * Callers must pass a WebServiceContext at runtime, because most methods cast the context without
 * checking and would otherwise throw ClassCastException.
 */
public class Space3dRequestorOnPremise
        implements ISpace3dRequestor {

    /**
     * Holds the injected services; in this class only its JSON-B accessors, getJsonb and
     * getJsonbService, are used.
     */
    private final Space3dRequestorBase base;
    /**
     * Receives the progress rows keyed by the request's correlation id; only
     * checkAndCreateScopeILLinksForTopNode writes to it.
     */
    private final IMFNProcessPersistenceDAO<String> mfnRepo;

    public Space3dRequestorOnPremise(ExecutorService executor, IJsonbService jsonb, IJacksonService jackson, IRestfulClientService restClient, ServiceURLRegistry serviceURLRegistry, IMFNProcessPersistenceDAO<String> mfnRepo) {
        this.base = new Space3dRequestorBase(executor, jsonb, jackson, restClient, serviceURLRegistry);
        this.mfnRepo = mfnRepo;
    }

    @Override
    public CompletableFuture<Boolean> doesMBOMHaveChildren(WebServiceContextBase context, String manageableItemPid) {
        // Any Throwable from the cast or the lookup becomes a failed future instead of being
        // thrown, unlike getRefTitles and getNotifMessages4CreateMBOM, which throw synchronously.
        try {
            return CompletableFuture
                    .completedFuture(CreateMBOMUtil.doesMBOMHaveChildren((WebServiceContext) context, manageableItemPid));
        } catch (Throwable t) {
            return CompletableFuture.failedFuture(t);
        }
    }

    @Override
    public String getOwner(WebServiceContextBase context) {
        // The owner is the user name of the inner context, with no fallback when it is absent.
        return ((WebServiceContext) context).getContext().getUser();
    }

    @Override
    public CompletableFuture<Map<String, String>> getRefTitles(WebServiceContextBase context, List<String> mfgRefPids) {
        // Exceptions from the title lookup escape directly to the caller rather than completing
        // the future exceptionally.
        return CompletableFuture.completedFuture(CreateMBOMUtil.getRefTitles((WebServiceContext) context, mfgRefPids));
    }

    @Override
    public CompletableFuture<Map<String, Map<String, String>>> getNotifMessages4CreateMBOM(WebServiceContextBase context, List<String> mfgPIDs, List<String> severities) {
        return CompletableFuture
                .completedFuture(CreateMBOMUtil.getNotifMessages((WebServiceContext) context, mfgPIDs, severities));
    }

    @Override
    public CompletableFuture<Map<String, Object>> checkAndCreateScopeILLinksForTopNode(WebServiceContextBase context, SLILCreationDetails slilCreationDetails) {
        WebServiceContext webServiceContext = (WebServiceContext) context;
        // A missing owner becomes the empty string, but missing roots info makes ctxGetOrThrow
        // throw before any row is written.
        var owner = (String) webServiceContext.ctxGetSafe("owner").orElseGet(() -> "");
        var rootInfos = (CreateMBOMRootsInfo) webServiceContext.ctxGetOrThrow("cmRootsInfo");
        // Writes the start row as IN_PROGRESS; if save returns an empty Optional, the method stops
        // with a RuntimeException before any link is created.
        mfnRepo.save(webServiceContext.getCorrelationId(),
                AsyncOperation.MBOMCreate, owner,
                rootInfos.mfgItem().id(),
                base.getJsonb().toJson(new CreateMBOMDetails(rootInfos.mfgItem().title(),
                                rootInfos.product().title(),
                                "Started checkAndCreateScopeILLinksForTopNode")),
                JobStatus.IN_PROGRESS, "")
                .orElseThrow(() -> (new RuntimeException("Flat row creation failed")));
        // The result map is built before the commit and is returned unchanged at the end, even
        // though the commit and the second row come after it.
        var result = CreateMBOMUtil.checkAndCreateScopeILLinks_noTxn(webServiceContext, slilCreationDetails);
        // A failed commit or transaction restart is logged and rethrown, so no end row is recorded
        // and callers are told that the links may be uncommitted.
        try {
            // Commit the created links and reopen a transaction for the following steps
            AuthenticateUtilLWC.commitContext(webServiceContext);
            AuthenticateUtilLWC.startTransactionIfInactive(webServiceContext, true);
        } catch (Exception e) {
            webServiceContext.getLogContext().println("An exception occured while commiting.... : " + e.getMessage());
            e.printStackTrace();
            throw new RuntimeException(e);
        }

        // Writes the end row with the same correlation id, owner, MfgItem id and IN_PROGRESS
        // status; only the message in the JSON details differs from the start row.
        mfnRepo.save(webServiceContext.getCorrelationId(),
                AsyncOperation.MBOMCreate, owner,
                rootInfos.mfgItem().id(),
                base.getJsonb().toJson(new CreateMBOMDetails(rootInfos.mfgItem().title(),
                        rootInfos.product().title(),
                        "Ended checkAndCreateScopeILLinksForTopNode")),
                JobStatus.IN_PROGRESS, "")
                .orElseThrow(() -> (new RuntimeException("Flat row creation failed")));
        // By this point the links, the commit and both rows are done, so the future is already
        // complete.
        return CompletableFuture.completedFuture(result);
    }

    @Override
    public CompletableFuture<NodeConfigXMLAttributeConditions> readPhantomXML(WebServiceContextBase context, String engConfigFilter) {
        WebServiceContext webServiceContext = (WebServiceContext) context;
        // A non-null filter builds a configuration for that filter, while null uses the one held
        // by the context. Either way, the returned future comes straight from
        // getNodeAttributeConditionsAsync and may still be running.
        return (engConfigFilter != null) ? DeclarativeXmlPhantomCfg.getInstance(webServiceContext,
                                engConfigFilter)
                        .getNodeAttributeConditionsAsync()
                : webServiceContext.getDeclarativeXmlPhantomCfg().getNodeAttributeConditionsAsync();
    }

    @Override
    public CompletableFuture<ChildrenDetails> getChildren(WebServiceContextBase context, String parentOccPath, String parentPid, NodeConfigXMLAttributeConditions phantomPathConditions, CreateMBOMEnums.ScopeCreation scopeCreation, String engConfigFilter) {
        // Expands from parentPid until it reaches non-phantom nodes, using the phantom conditions
        // and the engineering filter. It prefixes the results with parentOccPath when
        // scopeCreation requires it, then wraps them in ChildrenDetails.
        return CompletableFuture.completedFuture(ChildrenDetails.from(CreateMBOMBaseUtils.prependOccPathPrefixIfRequired(parentOccPath, CreateMBOMUtil.expandTillNonPhantom((WebServiceContext) context, parentPid, engConfigFilter, phantomPathConditions), scopeCreation))
        );
    }

    @Override
    public CompletableFuture<CreateRefsOutputDTO> createRefs(WebServiceContextBase context, Map<String, MfgItemInstantiationInformationDTO> refPidToMfgItemInstantiationInformationMap, Map<String, String> prdPidToTitlesMap, String owner) {
        // Creates nothing and returns an empty DTO whatever the maps and owner hold.
        return CompletableFuture.completedFuture(new CreateRefsOutputDTO());
    }

    @Override
    public CompletableFuture<CreateInstsAndLinksOutputDTO> createInstsAndLinks(WebServiceContextBase context, Map<String, MfgItemInstantiationInformationDTO> instPidToMfgItemInstantiationInformationMap, boolean topContextCreateMode, String owner) {
        // Like createRefs, this returns an empty DTO without reading any of its arguments.
        return CompletableFuture.completedFuture(new CreateInstsAndLinksOutputDTO());
    }

    /**
     * Returns the MfgItems that scope each of the distinct references of the children.
     */
    private Map<String, List<String>> getScopedMfgPIDs(WebServiceContext webServiceContext, ChildrenDetails childrenDetails) {
        // Children that share a reference are queried only once, because the reference ids are
        // de-duplicated. For example, four instances over two references give a list of two PIDs.
        var prdRefPIDs = childrenDetails.instRefIdMap()
                .values().stream().distinct()
                .collect(Collectors.toCollection(ArrayList::new));

        return CreateMBOMUtil.getMfgThroughRealizedProductLink(webServiceContext, prdRefPIDs);
    }

    private ActionProposalsDTO defaultProposalsToDTO(Map<String, IMfgItemCreateOpenness.IActionProposal> defaultProposals) {
        return CreateMBOMUtil.actionProposalsToDTO(defaultProposals);
    }

    private ActionProposalsDTO getDefaultProposals(WebServiceContext webServiceContext,
                                                   ChildrenDetails childrenDetails,
                                                   Map<String, List<String>> scopedMfgPIDs,
                                                   String parentRefPID,
                                                   CreateMBOMPrefs prefs) {
        // A new computer is built on every call, so no proposal state is kept between calls.
        var actionsProposalsComputer = new DefaultProposalsComputer(this.base.getJsonbService());
        // The parentRefPID received here is the manufacturing reference PID that computeActions
        // passes in, not the product one.
        var defaultProposals = actionsProposalsComputer.getDefaultProposalsMap(webServiceContext,
                                                                    childrenDetails,
                                                                    scopedMfgPIDs,
                                                                    parentRefPID,
                                                                    prefs.createMode(),
                                                                    prefs.scopeCreation(),
                                                                    prefs.engConfigFilter());

        return defaultProposalsToDTO(defaultProposals);
    }

    private ActionProposalsDTO computeProposalsWithOpenness(WebServiceContext webServiceContext,
                                                            ActionsOpennessComputeInput opennessComputeInput) {
        // The openness computer works on the proposal map, so the DTO carried in the input is
        // converted back before use.
        var defaultProposals = CreateMBOMUtil.dtoToActionProposals(opennessComputeInput.defaultProposals);
        var actionsProposalsComputer = new OpennessProposalsComputer();
        var proposals = actionsProposalsComputer.computeProposalsWithOpenness(webServiceContext,
                opennessComputeInput.prdRefPID,
                opennessComputeInput.mfgRefPID,
                defaultProposals,
                opennessComputeInput.childrenOccurencesDetails,
                opennessComputeInput.phantomAttributesFromXML,
                opennessComputeInput.createMode,
                opennessComputeInput.scopeCreation,
                opennessComputeInput.topRootMfgItemPID,
                opennessComputeInput.engConfigFilter);

        // The adjusted map is converted back to a DTO so that the overloads below can share this
        // one entry point.
        return CreateMBOMUtil.actionProposalsToDTO(proposals);
    }

    private Map<String, IMfgItemCreateOpenness.IActionProposal> computeProposalsWithOpenness(WebServiceContext webServiceContext, String prdRefPID, String mfgRefPID, ChildrenOccurencesDetails childrenOccurencesDetails, NodeConfigXMLAttributeConditions phantomAttributesFromXML, ActionProposalsDTO defaultProposalsDTO, String topRootMfgItemPID, CreateMBOMPrefs prefs) {
        // Packs the separate arguments and preferences into an ActionsOpennessComputeInput. The
        // proposals therefore make a round trip from DTO to map to DTO and back to a map.
        var proposals = computeProposalsWithOpenness(webServiceContext, new ActionsOpennessComputeInput(prdRefPID, mfgRefPID, topRootMfgItemPID,
                childrenOccurencesDetails, phantomAttributesFromXML, prefs.createMode(), prefs.scopeCreation(),
                prefs.engConfigFilter(),
                defaultProposalsDTO));

        return CreateMBOMUtil.dtoToActionProposals(proposals);
    }

    private Map<String, IMfgItemCreateOpenness.IActionProposal> computeProposalsWithOpenness(WebServiceContext webServiceContext, String prdRefPID, String mfgRefPID, ChildrenDetails childrenDetails, NodeConfigXMLAttributeConditions phantomAttributesFromXML, ActionProposalsDTO defaultProposalsDTO, String topRootMfgItemPID, CreateMBOMPrefs prefs) {
        // Converts ChildrenDetails to its DTO form and delegates to the overload above.
        return computeProposalsWithOpenness(webServiceContext, prdRefPID, mfgRefPID, childrenDetails.toDto(), phantomAttributesFromXML, defaultProposalsDTO, topRootMfgItemPID, prefs);
    }

    private Map<String, MfgItemInstantiationInformationDTO> getInstantiationActions(WebServiceContext webServiceContext,
                                                                                    Map<String, IMfgItemCreateOpenness.IActionProposal> proposals,
                                                                                    CreateMBOMEnums.CreateMode createMode,
                                                                                    CreateMBOMEnums.ScopeCreation scopeCreation) {
        // A new computer is built per call; it turns the openness-adjusted proposals into the
        // actions to apply for the given create mode and scope creation.
        var instantiationActionComputer = new InstantiationActionComputer();
        var instantiationActions = instantiationActionComputer.getInstantiationActionsMap(
                webServiceContext,
                proposals,
                createMode,
                scopeCreation);


        // Actions are returned as DTOs keyed by the proposal map's keys, which are the keys later
        // passed to createRefs and createInstsAndLinks.
        return CreateMBOMBaseUtils.instantiationActionsToDTO(instantiationActions);
    }

    @Override
    public CompletableFuture<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> computeActions(WebServiceContextBase context, ChildrenDetails children, String prdRefPid, String mfgRefPid, NodeConfigXMLAttributeConditions conditions, String topRootMfgItemPid, CreateMBOMPrefs prefs, BaseLineState state) {
        // Scoped MfgItems -> default proposals -> openness -> instantiation actions; no quantities
        // are computed.
        WebServiceContext webServiceContext = (WebServiceContext) context;
        // The order matters, because the default proposals need the MfgItems found through the
        // children's product references, with mfgRefPid as the parent.
        var defaultProposals = getDefaultProposals(webServiceContext, children, getScopedMfgPIDs(webServiceContext, children), mfgRefPid, prefs);
        // The openness step starts from the default proposals and may override them, using the
        // product and manufacturing reference PIDs and the top root MfgItem.
        var proposals = computeProposalsWithOpenness(webServiceContext, prdRefPid, mfgRefPid, children, conditions, defaultProposals, topRootMfgItemPid, prefs);
        // The quantities part of the tuple is always an empty MapMonoid.
        return CompletableFuture.completedFuture(Tuple2.of(getInstantiationActions(webServiceContext, proposals, prefs.createMode(), prefs.scopeCreation()), MapMonoid.empty()));
    }

    @Override
    public CompletableFuture<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> computeNextActions(WebServiceContextBase context, Map<String, String> allSpecChildren, Map<String, String> allRefChildren, NodeConfigXMLAttributeConditions conditions, String prdRefPid, CreateMBOMPrefs prefs, BaseLineState state) {
        // No further actions are computed here, so an empty action map and empty quantities are
        // returned.
        return CompletableFuture.completedFuture(Tuple2.of(Map.of(), MapMonoid.empty()));
    }

    @Override
    public CompletableFuture<ResultMapContainer> processActions(WebServiceContextBase context, Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, MapMonoid<String, Double> quantitiesToCreate, MapMonoid<String, String> units, NodeConfigXMLAttributeConditions conditions, String topRootMfgItemPID, CreateMBOMPrefs prefs, BaseLineState state) {
        // Nothing is processed, so the result container is always empty.
        return CompletableFuture.completedFuture(ResultMapContainer.empty());
    }

    @Override
    public CompletableFuture<Map<String, Object>> processChildren(WebServiceContextBase context, ProcessChildrenDto dto) {
        // Children are not processed here, so the result is always an empty map.
        return CompletableFuture.completedFuture(Map.of());
    }
    @Override
    public CompletableFuture<BaseLineState> getBaseLineStateValues(WebServiceContextBase context){
        BaseLineState baseLineState;
        try {
            // A checked failure is wrapped in RuntimeException and thrown synchronously, not
            // returned as a failed future.
            baseLineState = ((WebServiceContext)context).getBaseLineStateValues();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return CompletableFuture.completedFuture(baseLineState);
    }

    @Override
    public CompletableFuture<DgtMfgPreferences> getDMServerPreferences(WebServiceContextBase context){
        DgtMfgPreferences dgtMfgPreferences;
        try {
            // Reads the server preferences using the base's JSON-B instance; as with the baseline
            // state, failures are thrown directly instead of failing the future.
            dgtMfgPreferences = ServerPreferences.getServerPreferences((WebServiceContext)context, base.getJsonb());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        return CompletableFuture.completedFuture(dgtMfgPreferences);
    }
}
