/*
 * Builds a manufacturing bill of materials from an engineering product structure by running each
 * step synchronously in the caller's thread and wrapping its result in an already completed
 * future. processChildren reads the phantom configuration, expands the root product's children
 * past phantoms, computes instantiation actions for them, then processes those actions one level
 * at a time. Each level creates references first. From that output it creates instances and links
 * and computes the next level's actions. Several steps save an IN_PROGRESS progress row keyed by
 * the context's correlation id. Each of those steps needs "cmRootsInfo" in the context and falls
 * back to an empty owner.
 */
package com.lanvebex.createMBOMOnPremise;

import com.lanvebex.pprRestServices.MfgItem.create.CreateMBOMResultContainer;
import com.lanvebex.pprRestServices.MfgItem.create.CreateMBOMUtil;
import com.lanvebex.pprRestServices.MfgItem.create.InstantiationActionsProcessor4InstsAndLinks;
import com.lanvebex.pprRestServices.MfgItem.create.InstantiationActionsProcessor4Refs;
import com.lanvebex.pprRestServices.MfgItem.create.OpennessProposalsComputer;
import com.lanvebex.pprRestServices.itf.spi.IMfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.AuthenticateUtilLWC;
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
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstancesAndLinksFromActionsOutput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateMBOMDetails;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateReferencesFromActionsOutput;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMPrefs;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMRootsInfo;
import com.lanvebex.restWebServicesBase.mbomHelpers.EbomMbomInfo;
import com.lanvebex.restWebServicesBase.monoids.ChildrenDetails;
import com.lanvebex.restWebServicesBase.monoids.ResultMapContainer;
import com.lanvebex.restWebServicesBase.serviceDiscovery.ServiceURLRegistry;
import com.lanvebex.restWebServicesBase.space3dRequestor.ISpace3dRequestor;
import com.lanvebex.restWebServicesBase.space3dRequestor.Space3dRequestorBase;
import com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils;
import com.lanvebex.restWebServicesBase.utils.DeclarativeXMLBase;
import com.lanvebex.restWebServicesBase.utils.DeclarativeXmlPhantomCfg;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

public class Space3dRequestor4OnPremise implements ISpace3dRequestor {
	   
	/**
	 * Holds the executor, JSON services, REST client and URL registry, but this class only uses
	 * its JSON-B service, to serialize progress details and to build the default proposals
	 * computer.
	 */
	private final Space3dRequestorBase base;
	/**
	 * Stores progress rows. save returns an optional, and every caller here turns an empty result
	 * into a RuntimeException, so a failed save aborts the current step.
	 */
	private final IMFNProcessPersistenceDAO<String> mfnRepo;

	/**
	 * The shared collaborators are wrapped in a Space3dRequestorBase instead of being kept as
	 * separate fields.
	 */
	public Space3dRequestor4OnPremise(ExecutorService executor, IJsonbService jsonb,
			IJacksonService jackson, IRestfulClientService client, ServiceURLRegistry serviceURLRegistry, IMFNProcessPersistenceDAO<String> mfnRepo) {
		super();
		this.base= new Space3dRequestorBase(executor, jsonb, jackson, client, serviceURLRegistry);
		this.mfnRepo = mfnRepo;
	}
	
	public CompletableFuture<String> getOwner(WebServiceContextBase ctx) { 
		// The owner is the user of the underlying context, so a context that is not a
		// WebServiceContext fails here with a ClassCastException.
		return CompletableFuture.completedFuture(((WebServiceContext)ctx).getContext().getUser()); 
	}
public CompletableFuture<Map<String, String>>getRefTitles(WebServiceContextBase ctx, List<String> refPIDs) {
	return CompletableFuture.completedFuture(CreateMBOMUtil.getRefTitles((WebServiceContext)ctx, refPIDs)); }
	
	/**
	 * The parameter is named base and hides the field of the same name, so inside such methods the
	 * field must be reached as this.base.
	 */
	public CompletableFuture<Map<String, Map<String, String>>> getNotifMessages4CreateMBOM(WebServiceContextBase base, List<String> refPIDs, List<String> mfgItemInstFullPIDs){
		
		return CompletableFuture.completedFuture(CreateMBOMUtil.getNotifMessages((WebServiceContext)base, refPIDs, mfgItemInstFullPIDs));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public CompletableFuture<Map<String, Object>> checkAndCreateScopeILLinksForTopNode(WebServiceContextBase base, SLILCreationDetails creationDetails) {
		Map<String, Object> result;
		WebServiceContext ctx = (WebServiceContext)base;
		// An absent owner is stored as an empty string rather than failing the step.
		String owner = ctx.ctxGetSafe("owner").orElseGet(()->"");
		// Throws if the roots info was never put in the context; the manufacturing item id and
		// both titles in every progress row come from it.
		CreateMBOMRootsInfo cmRootsInfo = (CreateMBOMRootsInfo)ctx.ctxGetOrThrow("cmRootsInfo");
		mfnRepo.save(ctx.getCorrelationId(), AsyncOperation.MBOMCreate, owner, cmRootsInfo.mfgItem().id(),
							this.base.getJsonb().toJson( new CreateMBOMDetails(
													cmRootsInfo.mfgItem().title(),
													cmRootsInfo.product().title(),
													"Started checkAndCreateScopeILLinksForTopNode"
														)),
							JobStatus.IN_PROGRESS)
			.orElseThrow(() -> new RuntimeException("Flat row creation failed"));
		// The links are created without a transaction of their own, which is why the commit that
		// follows is needed.
		result = CreateMBOMUtil.checkAndCreateScopeILLinks_noTxn(ctx, creationDetails);
		try {
			// The commit makes the created links durable before later steps run. A fresh
			// transaction is then opened so those steps have one to work in. A commit failure is
			// logged and rethrown, so the step fails.
			AuthenticateUtilLWC.commitContext(ctx); // need to commit here
			AuthenticateUtilLWC.startTransactionIfInactive(ctx, true);
		} catch (Exception e) {
			ctx.getLogContext().println("An exception occured while commiting.... : " + e.getMessage());
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		// The "Ended" row is written only once the commit and the new transaction have succeeded,
		// so a missing "Ended" row marks a failure in between.
		mfnRepo.save(ctx.getCorrelationId(), AsyncOperation.MBOMCreate,  owner, cmRootsInfo.mfgItem().id(),
							this.base.getJsonb().toJson( new CreateMBOMDetails(
													cmRootsInfo.mfgItem().title(),
													cmRootsInfo.product().title(),
													"Ended checkAndCreateScopeILLinksForTopNode"
														)),
							JobStatus.IN_PROGRESS)
				.orElseThrow(() -> new RuntimeException("Flat row creation failed"));
		return CompletableFuture.completedFuture(result);
	}

	
	@Override
	public CompletableFuture<NodeConfigXMLAttributeConditions> readPhantomXML(DeclarativeXMLBase declXml){
		// The only step here whose future may not already be complete, since its completion is
		// left to the declarative XML object.
		return declXml.getNodeAttributeConditionsAsync();
	}
	
	@Override
	public CompletableFuture<ChildrenDetails> getChildren(WebServiceContextBase ctx, String prefixPath, String prdRef, NodeConfigXMLAttributeConditions config,CreateMBOMEnums.ScopeCreation scopeCreation, String engConfFilterId){
		// Expands the product reference down to its first non-phantom children, then prefixes
		// their occurrence paths with prefixPath when the scope-creation mode calls for it. The
		// root call passes an empty prefix.
		return CompletableFuture.completedFuture(
				ChildrenDetails.from(CreateMBOMBaseUtils.prependOccPathPrefixIfRequired( 
						prefixPath 
					,CreateMBOMUtil.expandTillNonPhantom( (WebServiceContext)ctx, prdRef,engConfFilterId, config)
					,scopeCreation))
				);
	}
	
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public CompletableFuture<CreateReferencesFromActionsOutput> createRefs(WebServiceContextBase ctx, Map<String, MfgItemInstantiationInformationDTO> proposedInstantiationActions , String prefix){
	

		// Raw maps are used because the converted action type is not named here, hence the
		// rawtypes and unchecked suppressions.
		Map actions = CreateMBOMUtil.dtoToMfgInstantiationActions( proposedInstantiationActions);
		// Ordering the actions by the product tree means the reference processor receives them in
		// structure order rather than in the caller's map order.
		actions = CreateMBOMUtil.sortMapByTreeOrderOfPrd((WebServiceContext)ctx, actions);
		
		Map instantiationActionsMap = new InstantiationActionsProcessor4Refs().processInstantiationActions( (WebServiceContext)ctx, actions, prefix);
		
		Map<String, MfgItemInstantiationInformationDTO> response = CreateMBOMBaseUtils.instantiationActionsToDTO(instantiationActionsMap);
		// childrenMap and the occurrence-path-to-reference map are not used to create anything
		// here; they go back to the caller, which uses them to find the next level's parents.
		Map<String, String> childrenMap = CreateMBOMUtil.getChildrenMap((WebServiceContext)ctx, instantiationActionsMap);
		Map<String, String> prdOccPathToRefMap = CreateMBOMUtil.getPrdOccPathToRefPIDMapFromChildrenMap((WebServiceContext)ctx, childrenMap);
		
		return CompletableFuture.completedFuture(new CreateReferencesFromActionsOutput(response, childrenMap, prdOccPathToRefMap));
	}
	
	@SuppressWarnings({"unchecked", "rawtypes"})
	@Override
	public CompletableFuture<CreateInstancesAndLinksFromActionsOutput> createInstsAndLinks(WebServiceContextBase ctx, Map<String, MfgItemInstantiationInformationDTO> proposedInstantiationActions, boolean bOneDelmiaAggregationMode, String prefix){

		Map actions = CreateMBOMUtil.dtoToMfgInstantiationActions( proposedInstantiationActions);
		// The same tree-order sort as in createRefs is applied, because the input is the DTO map
		// returned from createRefs.
		actions = CreateMBOMUtil.sortMapByTreeOrderOfPrd((WebServiceContext)ctx, actions);
		
		CreateMBOMResultContainer resultContainer = new InstantiationActionsProcessor4InstsAndLinks()
			.createImplementingMfgItemsAndLinks( (WebServiceContext)ctx, actions, bOneDelmiaAggregationMode, false, prefix);
		Map<String, MfgItemInstantiationInformationDTO> result = CreateMBOMUtil.getResponseFromResultContainer( (WebServiceContext)ctx, resultContainer);
		// The failed product occurrence paths are returned next to the successful results, so the
		// caller can drop actions below items whose creation failed.
		List<String> failedPrdOccPathStrs = resultContainer.getFailedPrdOccPathStrs();
		return  CompletableFuture.completedFuture(new CreateInstancesAndLinksFromActionsOutput(result, failedPrdOccPathStrs));
	}
	
	/**
	 * Looks up the manufacturing items linked to the distinct referenced products of the children.
	 */
	private Map<String, List<String>> getScopedMfgPIDs(WebServiceContext ctx, ChildrenDetails childrenDetails ){
		// distinct ensures each referenced product is looked up once; for example, three instances
		// of the same product give a single PID.
		List<String> scopedProductPIDs = childrenDetails.instRefIdMap().values().stream().distinct().collect(Collectors.toCollection(ArrayList::new));
		return CreateMBOMUtil.getMfgThroughRealizedProductLink(ctx, scopedProductPIDs);
	}
	
	private ActionProposalsDTO defaultProposalsToDTO(Map< String, IMfgItemCreateOpenness.IActionProposal> defaultProposals) {
		return CreateMBOMUtil.actionProposalsToDTO(defaultProposals);
	}
	
	/**
	 * Create mode, scope creation and the engineering configuration filter all come from the
	 * preferences, and the result is converted to a DTO so it can be passed to the openness step.
	 */
	private ActionProposalsDTO getDefaultProposals(WebServiceContext ctx, ChildrenDetails childrenList,  Map<String,List<String>> scopedMapOfMfg, String mfgRootrefPID, CreateMBOMPrefs pref) {
		return defaultProposalsToDTO(new DefaultProposalsComputer(this.base.getJsonbService())
				.getDefaultProposalsMap(ctx, childrenList, scopedMapOfMfg, mfgRootrefPID, pref.createMode(), pref.scopeCreation(), pref.engConfigFilter()));
	}

	/**
	 * Converts the default proposals back from their DTO, lets the openness computer adjust them
	 * using the phantom attributes, modes and top root item, then converts the outcome back to a
	 * DTO.
	 */
	private ActionProposalsDTO computeProposalsWithOpenness(WebServiceContext ctx, ActionsOpennessComputeInput input) {
		Map<String, IMfgItemCreateOpenness.IActionProposal> defaultProposals = CreateMBOMUtil.dtoToActionProposals(input.defaultProposals);
		return CreateMBOMUtil.actionProposalsToDTO(new OpennessProposalsComputer()
				.computeProposalsWithOpenness(ctx, input.prdRefPID, input.mfgRefPID, defaultProposals, input.childrenOccurencesDetails,
						input.phantomAttributesFromXML, input.createMode, input.scopeCreation, input.topRootMfgItemPID, input.engConfigFilter));
	}
	
	/**
	 * Packs the arguments into an ActionsOpennessComputeInput and converts the returned DTO into a
	 * proposal map, so proposals make a full DTO round trip through this step.
	 */
	private Map<String,IMfgItemCreateOpenness.IActionProposal> computeProposalsWithOpenness(WebServiceContext ctx, String prdRefPID, String mfgRefPID, ChildrenOccurencesDetails childrenOccurencesDetails, NodeConfigXMLAttributeConditions phantomAttributesFromXML, 
																	 ActionProposalsDTO defaultProposalsDTO, String topRootMfgItemPID, CreateMBOMPrefs pref){
		ActionProposalsDTO actionProposals = computeProposalsWithOpenness(ctx, new ActionsOpennessComputeInput(prdRefPID, mfgRefPID,topRootMfgItemPID, childrenOccurencesDetails, phantomAttributesFromXML, pref.createMode(), pref.scopeCreation(), pref.engConfigFilter(), defaultProposalsDTO));
		return CreateMBOMUtil.dtoToActionProposals(actionProposals);
	}
	
	
	/**
	 * Adapts a ChildrenDetails to the occurrence-details DTO that the overload above expects.
	 */
	private Map<String,IMfgItemCreateOpenness.IActionProposal> computeProposalsWithOpenness(WebServiceContext ctx, String prdRefPID, String mfgRefPID, ChildrenDetails childrenDetails, NodeConfigXMLAttributeConditions phantomAttributesFromXML, 
			 ActionProposalsDTO defaultProposalsDTO, String topRootMfgItemPID, CreateMBOMPrefs pref){
		return computeProposalsWithOpenness(ctx, prdRefPID, mfgRefPID, childrenDetails.toDto(), phantomAttributesFromXML, defaultProposalsDTO, topRootMfgItemPID, pref);
	}
	
	private Map<String, MfgItemInstantiationInformationDTO> getInstantiationActions(WebServiceContext ctx, Map<String,IMfgItemCreateOpenness.IActionProposal> actionProposals, CreateMBOMEnums.CreateMode createMode, CreateMBOMEnums.ScopeCreation scopeMode) {
		// Turns the final proposals into instantiation actions for the given create and scope
		// modes, returned keyed as DTOs.
		return CreateMBOMBaseUtils.instantiationActionsToDTO(new InstantiationActionComputer().getInstantiationActionsMap(ctx, actionProposals, createMode, scopeMode));
	}
	
	@SuppressWarnings("unchecked")
	@Override
	public CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeActions(WebServiceContextBase base, ChildrenDetails childrenDetails, String prdRefPID, String mfgRefPID, NodeConfigXMLAttributeConditions phantomAttributesFromXML, String topRootMfgItemPID, CreateMBOMPrefs pref) {
		WebServiceContext ctx = (WebServiceContext)base;
		String owner = ctx.ctxGetSafe("owner").orElseGet(()->"");
		CreateMBOMRootsInfo cmRootsInfo = (CreateMBOMRootsInfo)ctx.ctxGetOrThrow("cmRootsInfo");
		mfnRepo.save(
							ctx.getCorrelationId(),
							AsyncOperation.MBOMCreate,
							owner, 
							cmRootsInfo.mfgItem().id(),
							this.base.getJsonb().toJson(  new CreateMBOMDetails(
														cmRootsInfo.mfgItem().title(),
														cmRootsInfo.product().title(),
														"Started computeActions"
														)),
							JobStatus.IN_PROGRESS)
				.orElseThrow(() -> new RuntimeException("Flat row creation failed"));
		// The pipeline runs in a fixed order. It finds existing manufacturing items for the
		// children's products, computes default proposals from them, refines those with openness
		// rules, and derives the actions. Each stage consumes the previous stage's output.
		Map<String, List<String>> childMfgPIDMap = getScopedMfgPIDs(ctx, childrenDetails);
		ActionProposalsDTO defaultProposals = getDefaultProposals(ctx, childrenDetails, childMfgPIDMap,mfgRefPID, pref);
		Map<String, IMfgItemCreateOpenness.IActionProposal> actionProposals = computeProposalsWithOpenness(ctx, prdRefPID, mfgRefPID, childrenDetails, phantomAttributesFromXML,  defaultProposals, topRootMfgItemPID,pref);
		Map<String, MfgItemInstantiationInformationDTO> ret = getInstantiationActions(ctx,actionProposals, pref.createMode(), pref.scopeCreation());
		// Reached only if every stage above succeeded; any exception propagates without writing
		// this row.
		mfnRepo.save(
				ctx.getCorrelationId(),
				AsyncOperation.MBOMCreate,
				owner,
				cmRootsInfo.mfgItem().id(),
				this.base.getJsonb().toJson( new CreateMBOMDetails(
						cmRootsInfo.mfgItem().title(),
						cmRootsInfo.product().title(),
						"Ended computeActions"
						)),
				JobStatus.IN_PROGRESS)
				.orElseThrow(() -> new RuntimeException("Flat row creation failed"));

        return CompletableFuture.completedFuture(ret);
	}

	@Override
	public CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> computeNextActions(WebServiceContextBase base, Map<String, String> childrenMap, Map<String, String> prdOccPathToRefMap, NodeConfigXMLAttributeConditions phantomAttributesFromXML, String topRootMfgItemPID, CreateMBOMPrefs pref) {
		WebServiceContext ctx = (WebServiceContext)base;
		// Each entry pairs an engineering occurrence path and reference with the manufacturing
		// reference under which its children will be placed.
		List<EbomMbomInfo> eboms = getNextParentsEbomMbomInfos(childrenMap, prdOccPathToRefMap);

		List<CompletableFuture<Map<String,MfgItemInstantiationInformationDTO>>> actionsfuts = new ArrayList<>();
		// Because getChildren and computeActions return completed futures, each parent is expanded
		// and its actions computed synchronously, one parent after another, before the loop moves
		// on.
		for(EbomMbomInfo input : eboms){
			actionsfuts.add( 
					getChildren(ctx, input.ebomOccPathStr(), input.ebomRefPID(), phantomAttributesFromXML, pref.scopeCreation(), pref.engConfigFilter())
					.thenCompose(cd -> computeActions(ctx, cd, input.ebomRefPID(), input.mbomRefPID(), phantomAttributesFromXML, topRootMfgItemPID, pref))
			);
		}
		return JavaUtils.sequence(actionsfuts).thenApply(
				actionsColl -> {
					// Merges in list order into a LinkedHashMap; if two parents produce the same
					// key, the later parent's action replaces the earlier one.
					Map<String, MfgItemInstantiationInformationDTO> finalMap = new LinkedHashMap<>();
					for(Map<String, MfgItemInstantiationInformationDTO> actions : actionsColl) {
						finalMap.putAll(actions);
					}
					return finalMap;
				}
				
				);
	}
	
	/**
	 * Processes the actions breadth-first, one level per loop pass, until a pass yields no next
	 * actions. For example, actions for A and B create both references, then A's and B's
	 * instances. If B's creation fails, B's children are dropped from the next actions and only
	 * A's children are processed next.
	 */
	private CompletableFuture<ResultMapContainer> processActionsWithLinksParIterative(WebServiceContext ctx,
			@SuppressWarnings("exports") Map<String, MfgItemInstantiationInformationDTO> actions,
			NodeConfigXMLAttributeConditions phantomAttributesFromXML, String topRootMfgItemPID, CreateMBOMPrefs pref) {
		
		// Copies the input so the caller's map is never changed, and keeps insertion order for the
		// sort that createRefs performs.
		Map<String, MfgItemInstantiationInformationDTO> remaining = new LinkedHashMap<>(actions);
		List<CompletableFuture<ResultMapContainer>> results = new ArrayList<>();
		RuntimeException thrownInsideLoop = null;
		while (!remaining.isEmpty()) {
			
			CompletableFuture<CreateReferencesFromActionsOutput> actionsToBeProcessed = createRefs(ctx, new LinkedHashMap<>(remaining), pref.mfgItemPrefix());
			// Instance-and-link creation and next-action computation both start from the same
			// reference output; neither waits for the other.
			CompletableFuture<CreateInstancesAndLinksFromActionsOutput> resFut = actionsToBeProcessed.thenCompose(resp -> {
				return createInstsAndLinks(ctx, resp.instantiationActionsMap, pref.bOneDelmiaAggregationMode(), pref.mfgItemPrefix());
			});
			CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> nextFut =actionsToBeProcessed.thenCompose(resp -> {
				return computeNextActions(ctx, resp.childrenMap,  resp.prdOccPathToRefPIDMap, phantomAttributesFromXML,topRootMfgItemPID, pref);
				});
			// Combining waits for both branches, so failed paths are known before their children's
			// actions are removed.
			CompletableFuture<Map<String, MfgItemInstantiationInformationDTO>> nextFutureAfterFailure = 
					resFut.thenCombine(nextFut,
										(resultDto,nextMap) ->
											{
											return removeNextActionsOfFailed(nextMap, resultDto.failedPrdOccPathStrList);
											});
			CompletableFuture<ResultMapContainer> resultParentOfCurrIter = resFut.thenApply(resultDto -> { return ResultMapContainer.of(resultDto.resultMap);});
			// Stays empty if join throws, so an exception ends the loop after recording it.
			Map<String, MfgItemInstantiationInformationDTO> nextRemaining = Collections.<String, MfgItemInstantiationInformationDTO>emptyMap();
			try {
				// Blocks until the next level is known; the loop cannot start the next pass
				// without it.
				nextRemaining = nextFutureAfterFailure.join();
			} catch(CompletionException | CancellationException e) {
				thrownInsideLoop= e;
			}
			remaining =nextRemaining;
			// This pass's results are added even when the pass failed, but the failed future set
			// below replaces the combined result in that case.
			results.add(resultParentOfCurrIter);
		}
		// Folds the per-level result containers in order, starting from the empty container, so
		// with no levels the result is the empty container.
		CompletableFuture<ResultMapContainer> finalResult 
						= JavaUtils.sequence(results)
						.thenApply(
								resultParentList -> resultParentList
													.stream()
													.reduce(ResultMapContainer.empty(), ResultMapContainer::combine)
								);
		// Only the last exception caught is kept, but the loop stops at the first one, so at most
		// one is ever recorded.
		if(thrownInsideLoop != null) {
			// The sequenced future may already be complete, so a failed future takes its place and
			// the caller sees the captured exception rather than the partial results.
			finalResult = CompletableFuture.failedFuture(thrownInsideLoop);
		}
		return finalResult;
	}
	

	/**
	 * Unlike the other steps, this one writes only a single progress row and no "Ended" row;
	 * processChildren writes that once everything completes.
	 */
	@Override
	public CompletableFuture<ResultMapContainer> processActions(WebServiceContextBase base, @SuppressWarnings("exports") Map<String, MfgItemInstantiationInformationDTO> actions, NodeConfigXMLAttributeConditions phantomAttributesFromXML, String topRootMfgItemPID, CreateMBOMPrefs pref) {
		WebServiceContext ctx = (WebServiceContext)base;
		String owner = ctx.ctxGetSafe("owner").orElseGet(()->"");
		CreateMBOMRootsInfo cmRootsInfo = (CreateMBOMRootsInfo)ctx.ctxGetOrThrow("cmRootsInfo");
		mfnRepo.save(ctx.getCorrelationId(), AsyncOperation.MBOMCreate, owner, cmRootsInfo.mfgItem().id(),
							this.base.getJsonb().toJson( new CreateMBOMDetails(
													cmRootsInfo.mfgItem().title(),
													cmRootsInfo.product().title(),
													"processActions"
														)),
							JobStatus.IN_PROGRESS)
			.orElseThrow(() -> new RuntimeException("Flat row creation failed"));
		// The returned future is already complete or already failed, because the iterative
		// processing joins on every level before returning.
		return processActionsWithLinksParIterative(ctx, actions, phantomAttributesFromXML, topRootMfgItemPID,pref);
	}
	
	
	@Override
	public CompletableFuture<Map<String, Object>> processChildren(WebServiceContextBase base, ProcessChildrenDto dto){
		WebServiceContext ctx = (WebServiceContext)base;
		String owner = ctx.ctxGetSafe("owner").orElseGet(()->"");		
		CreateMBOMRootsInfo cmRootsInfo = (CreateMBOMRootsInfo)ctx.ctxGetOrThrow("cmRootsInfo");
		mfnRepo.save(ctx.getCorrelationId(), AsyncOperation.MBOMCreate, owner, cmRootsInfo.mfgItem().id(),
				this.base.getJsonb().toJson( new CreateMBOMDetails(
										cmRootsInfo.mfgItem().title(),
										cmRootsInfo.product().title(),
										"Started processChildren"
											)),
				JobStatus.IN_PROGRESS)
				.orElseThrow(() -> new RuntimeException("Flat row creation failed"));
		
		String rootPrdRefId =dto.rootPrdRefId;
		String rootMfgRefId = dto.rootMfgRefId;
		String mfgItemPrefix = dto.mfgItemPrefix;
		String topRootMfgItemPID = dto.topRootMfgItemPID;
		// The scope mode is parsed once and used both for the initial expansion and, through the
		// preferences, for every later step.
		CreateMBOMEnums.ScopeCreation scopeMode = CreateMBOMBaseUtils.parseScopeSelection(dto.scopeCreation);
		boolean bOneDelmiaAggregationMode = dto.oneDelmiaAggregationMode;
		String engConfigFilter = dto.engConfigFilter;

		
	    // The create mode is fixed to Make for this entry point; the request does not select it.
	    CreateMBOMEnums.CreateMode createMode = CreateMBOMEnums.CreateMode.Make;
	    // The preferences built here are shared by every later step, including each next level, so
	    // all levels use the same prefix, aggregation mode and filter.
	    CreateMBOMPrefs pref = new CreateMBOMPrefs(createMode, scopeMode, mfgItemPrefix, bOneDelmiaAggregationMode, engConfigFilter);

		return this.readPhantomXML(DeclarativeXmlPhantomCfg.getInstance(ctx)).thenCompose(config ->{
			// An empty prefix means the root's children keep their occurrence paths as returned by
			// the expansion.
			String prefixPath = "";
			return getChildren(ctx, prefixPath, rootPrdRefId, config, scopeMode, engConfigFilter)
					.thenCompose(childrenDetails -> {
						return computeActions(ctx, childrenDetails, rootPrdRefId, rootMfgRefId, config, topRootMfgItemPID, pref)
								.thenCompose(actions -> {
									return processActions(ctx, actions, config, topRootMfgItemPID,pref);
									});
							});
					
			
		}).thenApply(resultMap -> {
			// Runs only if the whole chain succeeded; a failed save here throws inside thenApply
			// and fails the returned future even though the structure was already processed.
			mfnRepo.save(ctx.getCorrelationId(), AsyncOperation.MBOMCreate,
					owner, cmRootsInfo.mfgItem().id(),
				this.base.getJsonb().toJson( new CreateMBOMDetails(
										cmRootsInfo.mfgItem().title(),
										cmRootsInfo.product().title(),
										"Ended processChildren"
											)),
				JobStatus.IN_PROGRESS)
				.orElseThrow(() -> new RuntimeException("Flat row creation failed"));
			// Only the plain map is returned; the ResultMapContainer wrapper used to combine the
			// per-level results is dropped.
			return resultMap.resultMap();
		});
	}
}
