/*
 * Builds one default action proposal for each child product occurrence. An occurrence whose
 * reference has exactly one scoped manufacturing item reuses it. With several scoped items, the
 * baseline maturity state decides between reuse and ignore. With none, a new item is created.
 * getDefaultProposalsMap first bulk-loads server preferences, made-from data, leaf flags and the
 * baseline state. It then walks the occurrences in their given order, picks the proposal, logs it
 * at debug level and attaches the child and reference-attribute information.
 * resolveAmbiguityIfPossible and needToCreateScope are its private steps.
 */
package com.lanvebex.createMBOMOnPremise;

import com.lanvebex.pprRestServices.MfgItem.MessageUtil;
import com.lanvebex.pprRestServices.MfgItem.create.CreateMBOMUtil;
import com.lanvebex.pprRestServices.itf.spi.IMfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.MfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.ServerPreferences;
import com.lanvebex.pprRestServices.utils.WebServiceContext;
import com.lanvebex.restWebServicesBase.IJsonbService;
import com.lanvebex.restWebServicesBase.LogContext;
import com.lanvebex.restWebServicesBase.ShortAttribute;
import com.lanvebex.restWebServicesBase.helpers.JavaUtils;
import com.lanvebex.restWebServicesBase.mbomHelpers.AmbigResolverWithBaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.ChildrenDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;
import com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.slf4j.ext.XLogger;

public class DefaultProposalsComputer {
  /**
   * Only used to supply the Jsonb instance that reading the server preferences needs.
   */
  private final IJsonbService jsonbService;

  public DefaultProposalsComputer(IJsonbService jsonbService) {
    this.jsonbService = jsonbService;
  }

  /**
   * Used when a reference has more than one scoped item. If the baseline-state resolver picks one
   * PID, the result is a default ReUse of that PID, with a warning listing all candidate titles
   * and the selected one. Otherwise the result is an Ignore carrying an error message. Both kinds
   * of proposal record every candidate scope as terminal information.
   */
  private ActionProposalWithLog resolveAmbiguityIfPossible(
      final WebServiceContext ctx,
      final List<String> possibleScopes,
      final BaseLineState baseLineState,
      // parameters to create ReUse Proposal
      // occurrence,workUnderPID,targetMfgItemVirtualID
      final String prdOccurrence,
      final List<String> occurrence,
      final String actualWorkUnder,
      final String targetMfgItemVirtualID,
      final Map<String, Map<ShortAttribute, String>> refPIDsToRefAttributeMap) {

    return new AmbigResolverWithBaseLineState()
        // possible scope entries are more than 1, we need to find if only one is in
        // higher revision state
        // to make a smart decision.
        .getItemPIDAfterResolvingAmbiguity(possibleScopes, baseLineState, refPIDsToRefAttributeMap)
        .map(selectedScopePID -> {
          var refPIDsToTitleWithRevision = CreateMBOMBaseUtils.getRefTitleWithRevision(possibleScopes,
              refPIDsToRefAttributeMap);

          // Candidate titles with revision are comma-joined into one string for the warning, e.g.
          // "A/1,B/2".
          var allTitlesWithRevision = String.join(",",
              refPIDsToTitleWithRevision.values());

          // Here we change default proposal from Ignore to ReUse if unique scope is in
          // Release/Frozen/inWork and other are below inWork
          // Computing warning message
          final String selectedScopeTitleWithRevision = JavaUtils
              .getFromMap(selectedScopePID, refPIDsToTitleWithRevision)
              .orElseThrow(
                  () -> new RuntimeException("Couldn't get the title of firstAmbigItem"));
          // The selected PID has to have a title in the map built from the candidates; otherwise a
          // RuntimeException ends the whole default computation.
          final String refPrdWarnMsg = MessageUtil.getNLSMessage(ctx.getContext(),
              "createMfgItemWarn_PrdHasManyScopesButOneSel",
              new String[] { allTitlesWithRevision, selectedScopeTitleWithRevision });

          // The last argument flags this as a default proposal rather than one chosen by a user;
          // the target work-under and virtual ID are the same ones passed for every occurrence.
          final var reuseProposal = new MfgItemCreateOpenness.ReUseActionProposal(occurrence,
              actualWorkUnder,
              targetMfgItemVirtualID, selectedScopePID, true /* this proposal is default one */);
          reuseProposal.addWarningMsgs(new String[] { refPrdWarnMsg });
          reuseProposal.addTerminalPrdScopedMfgItemPIDsInfo(possibleScopes);
          var logMsg = "Default Proposal for : (" + prdOccurrence
              + ") is changed from Ignore to ReUse the scoped MfgItem : "
              + selectedScopePID + " with iTargetProcessPID as : "
              + actualWorkUnder + " and targetMfgItemVirtualID as : " + targetMfgItemVirtualID;
          return new ActionProposalWithLog(reuseProposal, logMsg);
        })
        .orElseGet(() -> {
          // The message arguments are the names of the released, frozen and in-work baseline
          // states, in that order.
          var ignoreMsg = MessageUtil.getNLSMessage(ctx.getContext(),
              "createMfgItemErrorMsgProductNoHighestState",
              new String[] { baseLineState.released(), baseLineState.frozen(), baseLineState.inWork() });

          // The Ignore proposal covers the PIDs of the current occurrence only.
          final var ignoreProposal = new MfgItemCreateOpenness.IgnoreActionProposal(occurrence,
              actualWorkUnder, targetMfgItemVirtualID);
          ignoreProposal.addIgnoreMessage(ignoreMsg);
          ignoreProposal.addTerminalPrdScopedMfgItemPIDsInfo(possibleScopes);
          var logMsg = "Default Proposal for : (" + prdOccurrence
              + ") is Ignored as product has multiple scopes and none of them are in valid maturity state";
          return new ActionProposalWithLog(ignoreProposal, logMsg);
        });

  }

  /**
   * In Make mode the decision is delegated to the shared helper, which looks at the type and leaf
   * state. In any other mode a scope is wanted whenever scopeCreation is not None, e.g.
   * ForLeafChildren on a non-leaf still gives true.
   */
  private boolean needToCreateScope(WebServiceContext ctx, CreateMBOMEnums.CreateMode createMode,
      CreateMBOMEnums.ScopeCreation scopeCreation, String creationType, boolean isLeaf) {

    return createMode == CreateMBOMEnums.CreateMode.Make
        ? CreateMBOMComputationHelpers.shouldCreateScope(ctx, scopeCreation,
            creationType, isLeaf)
        : scopeCreation != CreateMBOMEnums.ScopeCreation.None;
  }

  /**
   * Returns a LinkedHashMap keyed by the full occurrence string, in the order of
   * childrenOccurences. An empty occurrence list returns an empty map before any server lookup.
   * Each occurrence's last element must be in instRefIdMap and in the leaf map, and its reference
   * must be a key of refPIDsToMfgItems (an empty list is allowed). Otherwise a RuntimeException is
   * thrown.
   */
  public Map<String, IMfgItemCreateOpenness.IActionProposal> getDefaultProposalsMap(
      final WebServiceContext ctx,
      final ChildrenDetails childrenDetails,
      final Map<String, List<String>> refPIDsToMfgItems,
      final String actualWorkUnder,
      final CreateMBOMEnums.CreateMode createMode,
      final CreateMBOMEnums.ScopeCreation scopeCreation,
      String engConfigFilter) {
    final LogContext logCtx = ctx.getLogContext();

    Map<String, IMfgItemCreateOpenness.IActionProposal> defaultProposals = new LinkedHashMap<>();
    final List<String> childrenOccurrencesPIDs = childrenDetails.childrenOccurences();
    if (!childrenOccurrencesPIDs.isEmpty()) {

      final Map<String, String> refIdFromInstPIDs = childrenDetails.instRefIdMap();

      // Distinct reference IDs keep the bulk made-from and leaf lookups to one entry per
      // reference, even when several instances share it.
      final List<String> refIDsOfAllChildren = refIdFromInstPIDs.values().stream().distinct()
          .collect(Collectors.toCollection(ArrayList::new));

      DgtMfgPreferences dgtPreferences;
      try {
        // Checked failures while reading the preferences are wrapped unchecked, so the whole
        // computation fails.
        dgtPreferences = ServerPreferences.getServerPreferences(ctx, jsonbService.getJsonb());
      } catch (Exception e) {
        throw new RuntimeException(e);
      }
      // REFPID|list(Map.entry<refPID,baseUoM>)
      final Map<String, List<Map<String, String>>> refIdToListEngMadeFromMap = CreateMBOMUtil
          .getEngMadeFrom(ctx, dgtPreferences, refIDsOfAllChildren);

      // no deformed part information is looked up here
      final Map<String, Map<String, String>> emptyMap = Collections.emptyMap();

      // String prdInstPID |=> boolean
      final Map<String, Boolean> prdInstPIDtoLeafStateMap = CreateMBOMComputationHelpers
          .getInstPIDsToIsLeaf(refIdFromInstPIDs, CreateMBOMUtil
              .isLeaf_bulk(ctx, refIDsOfAllChildren));
      // A failed baseline lookup is rethrown unchecked, like the preference lookup.
      BaseLineState baseLineState = null;
      // The baseline state is read once, before the loop, and is only needed by the ambiguity
      // resolution.
      try {
        baseLineState = ctx.getBaseLineStateValues();
      } catch (Exception e) {
        e.printStackTrace();
        throw new RuntimeException(e);
      }
      // Each occurrence string is a comma-separated path whose last element is the instance PID.
      // For example, "606619.30231,168825,refID3" splits into three parts, and "refID3" is the key
      // for the reference and leaf lookups.
      for (final String prdOccurrence : childrenOccurrencesPIDs) { // 606619.30231,168825,refID3
        final List<String> occurrence = List.of(prdOccurrence.split(",")); // 606619/30231,168825,refID3
        final String instPID_prdOccurrence = JavaUtils.getLastElement(occurrence);

        final String prdRefPID_fromOccurrence = JavaUtils
            .getFromMap(instPID_prdOccurrence, refIdFromInstPIDs)
            .orElseThrow(() -> new RuntimeException("prdInstPID:" + instPID_prdOccurrence + " not found"));
        // Not final because the no-scope branch overrides it outside Make mode.
        boolean isLeaf = JavaUtils
            .getFromMap(instPID_prdOccurrence, prdInstPIDtoLeafStateMap)
            .orElseThrow(RuntimeException::new);
        final List<String> possibleScopes = JavaUtils.getFromMap(prdRefPID_fromOccurrence, refPIDsToMfgItems)
            .orElseThrow(
                () -> new RuntimeException("prdRefPID:" + prdRefPID_fromOccurrence + " not found"));
        // Every occurrence in one call gets the same target virtual ID; a work-under of "W1" gives
        // "VirtualIDPrefixW1".
        String targetMfgItemVirtualID = "VirtualIDPrefix" + actualWorkUnder;

        final int nbPossibleScopes = possibleScopes.size();
        // Null when the reference has no made-from entry; that null goes on into the creation type
        // and the create proposal.
        List<Map<String, String>> engMadeFromRefIdMapList = JavaUtils
            .getFromMap(prdRefPID_fromOccurrence, refIdToListEngMadeFromMap)
            .orElse(null);
        // The lookup map is always empty, so the deformed part information is always null here.
        Map<String, String> prdRefPIDDeformedPartInfo = JavaUtils
            .getFromMap(prdRefPID_fromOccurrence, emptyMap)
            .orElse(null);
        MfgItemCreateOpenness.ActionProposal actionProposal = null;
        // The number of existing scoped items picks the proposal: zero means Create, one means
        // ReUse, and more than one goes through ambiguity resolution.
        if (nbPossibleScopes > 0) { // case where we have at least one scope
          if (nbPossibleScopes > 1) { // case with more than one scope

            // Reference attributes are fetched only for the candidates of this ambiguous
            // occurrence, and are used to read their titles and maturity.
            ActionProposalWithLog proposalWithLog = resolveAmbiguityIfPossible(ctx, possibleScopes, baseLineState,
                prdOccurrence, occurrence, actualWorkUnder, targetMfgItemVirtualID,
                CreateMBOMUtil.getEssentialRefAttributesByADK(ctx, possibleScopes));
            actionProposal = proposalWithLog.actionProposal();
            logCtx.println(proposalWithLog.logMessage(), XLogger.Level.DEBUG);
          } else {// rest of the case with exact one scope
            final var possibleScope = possibleScopes.get(0);
            // Only the current occurrence's PIDs are passed to the proposal.
            final var reuseProposal = new MfgItemCreateOpenness.ReUseActionProposal(occurrence,
                actualWorkUnder, targetMfgItemVirtualID, possibleScope,
                true /* this proposal is default one */);
            var logMsg = "Default Proposal for : (" + prdOccurrence
                + ") is ReUse a scoped MfgItem : " + possibleScope + " with iTargetProcessPID as : "
                + actualWorkUnder + " and targetMfgItemVirtualID as : " + targetMfgItemVirtualID;
            logCtx.println(logMsg, XLogger.Level.DEBUG);
            // For a single scope, the terminal scope information is that one-element list.
            reuseProposal.addTerminalPrdScopedMfgItemPIDsInfo(possibleScopes);
            actionProposal = reuseProposal;
          }
        } else { // case with no scope
          // The creation type is computed first because the scope decision in Make mode depends on
          // it.
          String creationType = CreateMBOMUtil.getCreationType(createMode, isLeaf, prdRefPID_fromOccurrence,
              engMadeFromRefIdMapList, prdRefPIDDeformedPartInfo);
          final boolean shouldCreateScope = needToCreateScope(ctx, createMode, scopeCreation,
              creationType, isLeaf);
          // Outside Make mode the occurrence is treated as a leaf when the creation virtual ID is
          // derived.
          isLeaf = createMode == CreateMBOMEnums.CreateMode.Make ? isLeaf : true;
          String creationMfgVirtualID = CreateMBOMUtil.getCreationMfgVirtualID(shouldCreateScope, isLeaf,
              prdRefPID_fromOccurrence);
          final var createProposal = new MfgItemCreateOpenness.CreateActionProposal(occurrence,
              actualWorkUnder, targetMfgItemVirtualID, creationType, creationMfgVirtualID, engMadeFromRefIdMapList,
              prdRefPIDDeformedPartInfo, true /* this proposal is default one */);

          var logMsg = "Default Proposal for : (" + prdOccurrence
              + ") is create MfgItem of type : " + creationType
              + " with creationMfgVirtualID as : " + creationMfgVirtualID
              + "  ,iTargetProcessPID as : " + actualWorkUnder
              + " and targetMfgItemVirtualID as : " + targetMfgItemVirtualID
              + " and mapEngMadeFrom as : " + engMadeFromRefIdMapList;
          logCtx.println(logMsg, XLogger.Level.DEBUG);
          actionProposal = createProposal;
        }
        // Every proposal gets the child instance PIDs of its reference, filtered by
        // engConfigFilter, and the reference attributes. Missing attributes throw a
        // RuntimeException.
        if (actionProposal != null) {
          actionProposal.addTerminalProductChildrenInfo(
              CreateMBOMUtil.getChildInstPIDs(ctx, prdRefPID_fromOccurrence, engConfigFilter));
          actionProposal
              .addTerminalProductRefAttrsInfo(CreateMBOMUtil
                  .getRefAttributes(ctx, prdRefPID_fromOccurrence)
                  .orElseThrow(RuntimeException::new));
          // An occurrence string that appears twice keeps only the later proposal.
          defaultProposals.put(prdOccurrence, actionProposal);
        }
      }
    }
    return defaultProposals;
  }

}
