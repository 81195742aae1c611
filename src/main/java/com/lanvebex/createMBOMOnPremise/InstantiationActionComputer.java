/*
 * Turns the chosen proposal for each product occurrence into an instantiation action: Create,
 * Reuse or Ignore. getInstantiationActionsMap bulk-loads the reference IDs and leaf flags for each
 * occurrence's instance PID. It also loads the aggregated work-under status of the target items of
 * all create and reuse proposals, then maps the proposals one by one. Create actions get scope and
 * implement flags derived from the creation mode, the scope setting, the type, the leaf state and
 * the made-from data. A create or reuse action is replaced by an Ignore with an error when its
 * target's status is not valid. Ignore proposals keep their messages as errors, and any other
 * action is only logged and left out of the result.
 */
package com.lanvebex.createMBOMOnPremise;

import com.lanvebex.pprRestServices.MfgItem.MessageUtil;
import com.lanvebex.pprRestServices.MfgItem.create.CreateMBOMUtil;
import com.lanvebex.pprRestServices.itf.spi.IMfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.CommonUtils;
import com.lanvebex.pprRestServices.utils.MfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.WebServiceContext;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.MfgItemInstantiationInformationCM;
import com.lanvebex.restWebServicesBase.mbomHelpers.ReportInfo;
import com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;

import org.slf4j.ext.XLogger;

public class InstantiationActionComputer {

  /**
   * Only CREATE and REUSE proposals are considered. Occurrences are grouped by target item so that
   * a single status query covers all distinct targets, and each target's status is then copied to
   * its occurrences. For example, occA→T1, occB→T1 and occC→T2 give {T1:[occA,occB], T2:[occC]},
   * and T1's status lands on both occA and occB. Although the variables say instance PID, the keys
   * of the result are full occurrence strings.
   */
  private Map<String, CreateMBOMEnums.ParentWorkUnderStatus> getPrdOccToParentWorkUnderStatusMap(
      final WebServiceContext ctx,
      final Map<String, IMfgItemCreateOpenness.IActionProposal> prdOccToProposal) {

    // targetMfgItemPID|List(prdInstPIDs...)
    final Map<String, List<String>> aggMfgItemPIDs = prdOccToProposal
        .entrySet()
        .stream()
        .filter(e -> {
          final IMfgItemCreateOpenness.IActionProposal.Action act = e.getValue().getAction();
          return act == IMfgItemCreateOpenness.IActionProposal.Action.CREATE
              || act == IMfgItemCreateOpenness.IActionProposal.Action.REUSE;
        })
        .map(e -> {
          final String prdOcc = e.getKey();
          final String targetMfgItemPID = e.getValue().getTargetMfgItemPID();
          return new AbstractMap.SimpleImmutableEntry<>(prdOcc, targetMfgItemPID);
        })
        .collect(
            Collectors.toMap(AbstractMap.SimpleImmutableEntry::getKey, AbstractMap.SimpleImmutableEntry::getValue))
        .entrySet().stream()
        // targetMfgItemPID|List(prdInstPIDs...)
        .collect(
            Collectors.groupingBy(Map.Entry::getValue,
                Collectors.mapping(Map.Entry::getKey, Collectors.toCollection(ArrayList::new))));

    // targetMfgItemPID|workUnderState
    final Map<String, CreateMBOMEnums.ParentWorkUnderStatus> aggMfgItemWorkUnderStatuses = CreateMBOMUtil
        .getAggMfgItemWorkUnderStatuses(ctx, new ArrayList<>(aggMfgItemPIDs.keySet()));

    // prdInstPID|workUnderState
    final Map<String, CreateMBOMEnums.ParentWorkUnderStatus> prdInstPIDtoTargetMfgItemsWorkingStateStatus = new HashMap<>();
    // Only targets returned by the status query are walked, so an occurrence whose target is
    // missing from that answer gets no status entry.
    for (final Map.Entry<String, CreateMBOMEnums.ParentWorkUnderStatus> overallStatus : aggMfgItemWorkUnderStatuses
        .entrySet()) {
      final String targetMfgItemPID = overallStatus.getKey();
      final CreateMBOMEnums.ParentWorkUnderStatus parentAggStatus = overallStatus.getValue();
      final List<String> prdInstPIDs = aggMfgItemPIDs.get(targetMfgItemPID);
      prdInstPIDs.forEach(prdInstPID -> prdInstPIDtoTargetMfgItemsWorkingStateStatus
          .put(prdInstPID, parentAggStatus));
    }

    return prdInstPIDtoTargetMfgItemsWorkingStateStatus;
  }

  /**
   * With ForAllChildren an implement link is always created. Otherwise one is created for a leaf
   * child or for a process leaf type. If neither holds, made-from or deformed part information
   * still turns it on. The creation mode plays no part in this decision.
   */
  private boolean shouldCreateImplement(
      final WebServiceContext ctx,
      final CreateMBOMEnums.ScopeCreation scopeCreation,
      final String requiredTypeName,
      final boolean isLeafChild,
      final Map<String, String> deformedPartInfo,
      final List<Map<String, String>> listEngMadeFrom) {
    boolean shouldCreateImplement = false;
    switch (scopeCreation) {
      case ForAllChildren:
        shouldCreateImplement = true;
        break;

      default:
        shouldCreateImplement = isLeafChild
            || CommonUtils.isProcessLeaf(ctx, requiredTypeName);
        break;
    }
    // above implementation will work for all cases except
    // where there is no visible coming from child (BOM) / parent (Work On) but
    // infomration is in Eng Meada From
    // but to make it sure below implementation will take care of
    if (!shouldCreateImplement) {
      final boolean isEngMadeFrom = CreateMBOMBaseUtils.isMakeFromOrDeformedPart(listEngMadeFrom,
          deformedPartInfo);
      if (isEngMadeFrom) {
        shouldCreateImplement = true;
      }
    }
    return shouldCreateImplement;
  }

  /**
   * Returns a replacement Ignore action only for a Create or Reuse whose occurrence's status is
   * not isValid. An empty result tells the caller to keep the original action.
   */
  private Optional<MfgItemInstantiationInformationCM> changeInstantiationActionAsPerWorkUnderStatus(
      final WebServiceContext ctx,
      final MfgItemInstantiationInformationCM originalAction, String prdOcc,
      final Map<String, CreateMBOMEnums.ParentWorkUnderStatus> prdOccToParentWorkUnderStatusMap) {

    if (originalAction != null) {
      final CreateMBOMEnums.MfgItemInstantionAction action = originalAction.action();
      if (action == CreateMBOMEnums.MfgItemInstantionAction.Create
          || action == CreateMBOMEnums.MfgItemInstantionAction.Reuse) {
        final String targetMfgItemPID = originalAction.targetMfgItem();
        final CreateMBOMEnums.ParentWorkUnderStatus parentAggStatus = prdOccToParentWorkUnderStatusMap
            .get(prdOcc);
        // The error message key ends with the status name, e.g. a status X reads the key
        // "createMfgItemErrorMsg_ParentWorkUnderStatus_X".
        if (parentAggStatus != CreateMBOMEnums.ParentWorkUnderStatus.isValid) { // even if the unspecified state
                                                                                // comes , it wont be valid
          String errorMsg = MessageUtil.getNLSMessage(ctx.getContext(),
              "createMfgItemErrorMsg_ParentWorkUnderStatus_"
                  + parentAggStatus.toString());
          final ReportInfo reportInfo = new ReportInfo.Builder()
              .addErrorMessage(errorMsg).build();
          final MfgItemInstantiationInformationCM ignoreAction = MfgItemInstantiationInformationCM
              .of(CreateMBOMEnums.MfgItemInstantionAction.Ignore)
              .reportInfo(reportInfo)
              .build();
          final var logMsg = "Changing Action to ignore for " + prdOcc + " with AggMfgItemPID["
              + targetMfgItemPID + "] : " + errorMsg;
          ctx.getLogContext().println(logMsg, XLogger.Level.DEBUG);
          return Optional.of(ignoreAction);
        }
      }
    }
    return Optional.empty();
  }

  /**
   * Returns a HashMap keyed by occurrence string, so the order of the proposals is not kept. Leaf
   * flags are looked up again from the server, not taken from the proposals, and each CREATE
   * occurrence's instance PID must get one or the lookup throws.
   */
  public Map<String, MfgItemInstantiationInformationCM> getInstantiationActionsMap(
      final WebServiceContext ctx,
      final Map<String, IMfgItemCreateOpenness.IActionProposal> chosenProposals,
      final CreateMBOMEnums.CreateMode createMode,
      final CreateMBOMEnums.ScopeCreation scopeCreation) {

    final Map<String, MfgItemInstantiationInformationCM> instantiationActions = new HashMap<>();

    // Keeps only the last element of each occurrence, its instance PID, and removes duplicates so
    // the bulk reference and leaf queries ask for each instance once.
    final List<String> allPrdInstPIDs = chosenProposals
        .keySet()
        .stream()
        .map(prdOccurrence -> List.of(prdOccurrence.split(","))) // 606619/30231,168825,refID3
        .map(occurrence -> JavaUtils.getLastElement(occurrence))
        .distinct()
        .collect(
            Collectors.toCollection(ArrayList::new)); // ArrayList<String>(prdOccurrences)

    final Map<String, String> instPIDToRefID = CreateMBOMUtil.getRefIDFromPIDs(ctx,
        allPrdInstPIDs);
    final List<String> refIDs_distinct = instPIDToRefID.values().stream()
        .distinct()
        .collect(Collectors.toCollection(ArrayList::new));

    final Map<String, Boolean> prdInstPIDtoLeafStateMap = CreateMBOMComputationHelpers
        .getInstPIDsToIsLeaf(instPIDToRefID,
            CreateMBOMUtil.isLeaf_bulk(ctx, refIDs_distinct));

    // Computed once, before the loop, so the work-under statuses cost one server query for all
    // targets.
    final Map<String, CreateMBOMEnums.ParentWorkUnderStatus> prdOccToParentWorkUnderStatusMap = getPrdOccToParentWorkUnderStatusMap(
        ctx, chosenProposals);

    for (final Map.Entry<String, IMfgItemCreateOpenness.IActionProposal> entry : chosenProposals.entrySet()) {
      final String prdOccurrence = entry.getKey();
      final List<String> occurrence = List.of(prdOccurrence.split(","));
      final String instPID_prdOccurrence = JavaUtils
          .getLastElement(occurrence);
      final IMfgItemCreateOpenness.IActionProposal actionProposal = entry.getValue();
      final IMfgItemCreateOpenness.IActionProposal.Action action = actionProposal.getAction();
      if (action == IMfgItemCreateOpenness.IActionProposal.Action.CREATE) {
        final MfgItemCreateOpenness.CreateActionProposal createActionProposal = (MfgItemCreateOpenness.CreateActionProposal) actionProposal;
        final boolean isLeaf = JavaUtils
            .getFromMap(instPID_prdOccurrence,
                prdInstPIDtoLeafStateMap)
            .orElseThrow();

        // Outside Make mode a create action always asks for a scope, whatever scopeCreation is; in
        // Make mode the shared helper decides from the type and leaf state.
        final boolean shouldCreateScope = createMode == CreateMBOMEnums.CreateMode.Make
            ? CreateMBOMComputationHelpers.shouldCreateScope(ctx,
                scopeCreation,
                createActionProposal.getTypeToBeCreated(), isLeaf)
            : true;

        // The implement decision uses the proposal's own made-from and deformed part data, so
        // information added when the proposal was chosen is taken into account.
        final boolean shouldCreateImplement = shouldCreateImplement(ctx, scopeCreation,
            createActionProposal.getTypeToBeCreated(), isLeaf,
            createActionProposal.getDeformedPartMap(),
            createActionProposal.getEngMadeFromProposal());

        var instantiationInfoBuilder = MfgItemInstantiationInformationCM
            .of(CreateMBOMEnums.MfgItemInstantionAction.Create)
            .type(createActionProposal.getTypeToBeCreated())
            .targetMfgItem(createActionProposal.getTargetMfgItemPID())
            .createScope(shouldCreateScope)
            .createImplement(shouldCreateImplement)
            .listEngMadeFrom(createActionProposal.getEngMadeFromProposal())
            .deformedPartMap(createActionProposal.getDeformedPartMap());
        // A null or empty virtual ID is not set, leaving the builder's own value in place.
        String targetVirtualID = createActionProposal.getTargetMfgItemVirtualID();
        if (targetVirtualID != null && !targetVirtualID.isEmpty())
          instantiationInfoBuilder.targetMfgVirtualID(targetVirtualID);
        String virtualID = createActionProposal.getVirtualIDOfTypeToBeCreated();
        if (virtualID != null && !virtualID.isEmpty())
          instantiationInfoBuilder.virtualID(virtualID);
        // Carries over whether the proposal was a default one, as flagged when it was built.
        instantiationInfoBuilder.bProposedByOOTB(createActionProposal.getProposedByOOTB());
        final MfgItemInstantiationInformationCM instantiationInfo = instantiationInfoBuilder.build();
        // The work-under check runs on the fully built action, and a failing target status
        // replaces it with Ignore.
        instantiationActions.put(prdOccurrence,
            changeInstantiationActionAsPerWorkUnderStatus(ctx, instantiationInfo,
                prdOccurrence, prdOccToParentWorkUnderStatusMap)
                    .orElse(instantiationInfo));
      } else if (action == IMfgItemCreateOpenness.IActionProposal.Action.REUSE) {
        final MfgItemCreateOpenness.ReUseActionProposal reuseActionProposal = (MfgItemCreateOpenness.ReUseActionProposal) actionProposal;
        var instantiationInfoBuilder = MfgItemInstantiationInformationCM
            .of(CreateMBOMEnums.MfgItemInstantionAction.Reuse)
            .reuseReferenceID(reuseActionProposal.getPIDOfItemToBeReUsed())
            .targetMfgItem(reuseActionProposal.getTargetMfgItemPID());
        String targetVirtualID = reuseActionProposal.getTargetMfgItemVirtualID();
        if (targetVirtualID != null && !targetVirtualID.isEmpty())
          instantiationInfoBuilder.targetMfgVirtualID(targetVirtualID);
        instantiationInfoBuilder.bProposedByOOTB(reuseActionProposal.getProposedByOOTB());
        // Warnings stored on the proposal, such as the ambiguity warning added by the default
        // computation, go into the report info as warnings.
        final MfgItemInstantiationInformationCM instantiationInfo = instantiationInfoBuilder
            .reportInfo(new ReportInfo.Builder()
                .addWarningMessages(reuseActionProposal.getWarningMsgs()).build())
            .build();
        instantiationActions.put(prdOccurrence,
            changeInstantiationActionAsPerWorkUnderStatus(ctx, instantiationInfo,
                prdOccurrence, prdOccToParentWorkUnderStatusMap)
                    .orElse(instantiationInfo));
      } else if (action == IMfgItemCreateOpenness.IActionProposal.Action.IGNORE) {
        // Ignore proposals skip the work-under check, and their ignore messages become error
        // messages in the report.
        final MfgItemCreateOpenness.IgnoreActionProposal ignoreActionProposal = (MfgItemCreateOpenness.IgnoreActionProposal) actionProposal;
        final ReportInfo reportInfo = new ReportInfo.Builder()
            .addErrorMessage(ignoreActionProposal.ignoreMessages).build();
        final MfgItemInstantiationInformationCM instantiationInfo = MfgItemInstantiationInformationCM
            .of(CreateMBOMEnums.MfgItemInstantionAction.Ignore)
            .reportInfo(reportInfo)
            .build();
        instantiationActions.put(prdOccurrence, instantiationInfo);
      } else {
        // Any other action is only logged at debug level, so that occurrence has no entry in the
        // returned map.
        final var logMsg = "Unexpected proposal for " + prdOccurrence;
        ctx.getLogContext().println(logMsg, XLogger.Level.DEBUG);
      }
    }

    return instantiationActions;
  }
}
