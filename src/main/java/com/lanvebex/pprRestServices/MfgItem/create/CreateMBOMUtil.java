package com.lanvebex.pprRestServices.MfgItem.create;

import com.lanvebex.pprRestServices.itf.spi.IMfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.CommonUtils;
import com.lanvebex.pprRestServices.utils.MfgItemCreateOpenness;
import com.lanvebex.pprRestServices.utils.WebServiceContext;
import com.lanvebex.restWebServicesBase.ShortAttribute;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ActionProposalsDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;
import com.lanvebex.restWebServicesBase.utils.CreateMBOMBaseUtils;

import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import plmstub.PlmData;
import plmstub.PlmSession;

/**
 * The reads and writes of the MBOM creation on the PLM server. Products and MfgItems are joined by
 * Instance relations (parent to child), Scope and Implement relations (MfgItem to product) and
 * MadeFrom relations (product to product).
 */
public final class CreateMBOMUtil {

    /**
     * Relation kinds as the server names them in session.relations.
     */
    public static final String INSTANCE = "Instance";
    public static final String SCOPE = "Scope";
    public static final String IMPLEMENT = "Implement";
    public static final String MADE_FROM = "MadeFrom";
    /**
     * A virtual ID is this prefix followed by a product PID: "P1" gives "VirtualIDPrefixP1".
     */
    public static final String VIRTUAL_ID_PREFIX = "VirtualIDPrefix";

    private CreateMBOMUtil() {
    }

    /**
     * Counts any instance under the MfgItem; no configuration filter is applied.
     */
    public static boolean doesMBOMHaveChildren(WebServiceContext ctx, String mfgItemPID) {
        return instances(ctx.getContext(), mfgItemPID, null).findAny().isPresent();
    }

    /**
     * Unknown PIDs are left out and repeats collapse. Titles must not be null, because
     * Collectors.toMap takes no null values.
     */
    public static Map<String, String> getRefTitles(WebServiceContext ctx, List<String> refPIDs) {
        return objects(ctx, refPIDs).collect(Collectors.toMap(PlmData.PlmObject::id, PlmData.PlmObject::title));
    }

    /**
     * Each MfgItem's notifications, message by severity, of the asked severities only.
     */
    public static Map<String, Map<String, String>> getNotifMessages(WebServiceContext ctx, List<String> mfgPIDs,
                                                                    List<String> severities) {
        // An MfgItem with none of the asked severities still gets an entry, an empty map.
        return objects(ctx, mfgPIDs).collect(Collectors.toMap(PlmData.PlmObject::id,
                mfgItem -> mfgItem.notifications().entrySet().stream()
                        .filter(notification -> severities.contains(notification.getKey()))
                        .collect(Collectors.toMap(Map.Entry::getKey, Map.Entry::getValue))));
    }

    /**
     * Creates the top MfgItem's scope and implement links to the product where they are missing,
     * in the open transaction. The result holds, for "Scope" and "Implement", the link's "id" and
     * whether it was "created".
     */
    public static Map<String, Object> checkAndCreateScopeILLinks_noTxn(WebServiceContext ctx,
                                                                       SLILCreationDetails slilCreationDetails) {
        // Starts no transaction and commits none; the caller's open transaction holds the writes.
        var session = ctx.getContext();
        var mfgItemPID = slilCreationDetails.mfgItemPID();
        var productPID = slilCreationDetails.productPID();
        var result = new LinkedHashMap<String, Object>();
        // Scope is handled before Implement, and the LinkedHashMap keeps that order in the result.
        for (var kind : List.of(SCOPE, IMPLEMENT)) {
            // Only a link in this direction counts, from the MfgItem to the product.
            var existing = session.relations(kind)
                    .filter(link -> link.from().equals(mfgItemPID) && link.to().equals(productPID)).findFirst();
            var link = existing.orElseGet(() -> session.createRelation(kind, mfgItemPID, productPID));
            // "created" is true only when no matching link existed before.
            result.put(kind, Map.of("id", link.id(), "created", existing.isEmpty()));
        }
        return result;
    }

    /**
     * The children of a product, occurrence path to reference, in order. A phantom child is
     * replaced, in its place, by its own children, its instance leading their paths; the parts of
     * a path are joined by ",". An instance out of the configuration filter is left out.
     */
    public static Map<String, String> expandTillNonPhantom(WebServiceContext ctx, String parentPid, String engConfigFilter,
                                                           NodeConfigXMLAttributeConditions phantomPathConditions) {
        var children = new LinkedHashMap<String, String>();
        // The empty prefix makes each top-level path the bare instance id.
        expand(ctx.getContext(), "", parentPid, engConfigFilter, phantomPathConditions, children);
        return children;
    }

    private static void expand(PlmSession session, String pathPrefix, String refPID, String engConfigFilter,
                               NodeConfigXMLAttributeConditions phantomPathConditions, Map<String, String> children) {
        instances(session, refPID, engConfigFilter).forEach(instance -> {
            // Example: phantom instance I1 holding instance I2 gives the path "I1,I2".
            var path = pathPrefix + instance.id();
            // A reference that is not found is tested as having no attributes.
            var attributes = session.object(instance.to()).map(PlmData.PlmObject::attributes).orElse(Map.of());
            if (phantomPathConditions.isPhantom(attributes)) {
                expand(session, path + ",", instance.to(), engConfigFilter, phantomPathConditions, children);
            } else {
                // Paths come in depth-first order, in the order the relations are streamed.
                children.put(path, instance.to());
            }
        });
    }

    /**
     * Keeps an instance when there is no filter, when it lists no configurations, or when it lists
     * the filter. With filter "A", [] and ["A","B"] are kept and ["B"] is dropped.
     */
    private static Stream<PlmData.Relation> instances(PlmSession session, String refPID, String engConfigFilter) {
        return session.relations(INSTANCE).filter(instance -> instance.from().equals(refPID)
                && (engConfigFilter == null || instance.configurations().isEmpty()
                || instance.configurations().contains(engConfigFilter)));
    }

    private static Stream<PlmData.PlmObject> objects(WebServiceContext ctx, List<String> pids) {
        // distinct keeps toMap from throwing on a repeated PID. Unknown PIDs drop out.
        return pids.stream().distinct().flatMap(pid -> ctx.getContext().object(pid).stream());
    }

    /**
     * The MfgItems that scope each product, an entry for every product asked.
     */
    public static Map<String, List<String>> getMfgThroughRealizedProductLink(WebServiceContext ctx, List<String> prdRefPIDs) {
        var scopedMfgItems = new LinkedHashMap<String, List<String>>();
        // A product that nothing scopes maps to an empty list.
        prdRefPIDs.forEach(prdRefPID -> scopedMfgItems.put(prdRefPID, ctx.getContext().relations(SCOPE)
                .filter(scope -> scope.to().equals(prdRefPID)).map(PlmData.Relation::from).toList()));
        return scopedMfgItems;
    }

    /**
     * What each product is made from, as one-entry maps of the other product to its unit; a product
     * made from nothing has no entry, and none has one when the preferences leave made-from out.
     */
    public static Map<String, List<Map<String, String>>> getEngMadeFrom(WebServiceContext ctx, DgtMfgPreferences preferences,
                                                                        List<String> refPIDs) {
        if (!preferences.useEngMadeFrom()) {
            // When made-from is off, the result is an empty map that cannot be changed.
            return Map.of();
        }
        // Example: P1 made from P2 with unit "kg" gives {P1: [{P2: "kg"}]}.
        return ctx.getContext().relations(MADE_FROM).filter(madeFrom -> refPIDs.contains(madeFrom.from()))
                .collect(Collectors.groupingBy(PlmData.Relation::from,
                        Collectors.mapping(madeFrom -> Map.of(madeFrom.to(), madeFrom.unit()), Collectors.toList())));
    }

    /**
     * Whether each product has no children.
     */
    public static Map<String, Boolean> isLeaf_bulk(WebServiceContext ctx, List<String> refPIDs) {
        // Ignores the configuration filter. A product with no instances, including an unknown one,
        // counts as a leaf.
        return refPIDs.stream().distinct().collect(Collectors.toMap(refPID -> refPID,
                refPID -> instances(ctx.getContext(), refPID, null).findAny().isEmpty()));
    }

    public static Map<String, Map<ShortAttribute, String>> getEssentialRefAttributesByADK(WebServiceContext ctx,
                                                                                          List<String> refPIDs) {
        // Only title, revision and state are filled in.
        return objects(ctx, refPIDs).collect(Collectors.toMap(PlmData.PlmObject::id, object -> {
            var attributes = new EnumMap<ShortAttribute, String>(ShortAttribute.class);
            attributes.put(ShortAttribute.TITLE, object.title());
            attributes.put(ShortAttribute.REVISION, object.revision());
            attributes.put(ShortAttribute.STATE, object.state());
            return attributes;
        }));
    }

    /**
     * Empty when the reference is not found.
     */
    public static Optional<Map<String, String>> getRefAttributes(WebServiceContext ctx, String refPID) {
        return ctx.getContext().object(refPID).map(PlmData.PlmObject::attributes);
    }

    /**
     * The instances under a product that the configuration filter keeps.
     */
    public static List<String> getChildInstPIDs(WebServiceContext ctx, String refPID, String engConfigFilter) {
        return instances(ctx.getContext(), refPID, engConfigFilter).map(PlmData.Relation::id).toList();
    }

    /**
     * The reference that each instance instantiates.
     */
    public static Map<String, String> getRefIDFromPIDs(WebServiceContext ctx, List<String> instPIDs) {
        // Instance PIDs that are not found get no entry.
        return ctx.getContext().relations(INSTANCE).filter(instance -> instPIDs.contains(instance.id()))
                .collect(Collectors.toMap(PlmData.Relation::id, PlmData.Relation::to));
    }

    /**
     * isValid for an existing MfgItem in the in-work state, isNotInWork for another existing one,
     * isNotFound for the rest.
     */
    public static Map<String, CreateMBOMEnums.ParentWorkUnderStatus> getAggMfgItemWorkUnderStatuses(
            WebServiceContext ctx, List<String> mfgItemPIDs) {
        // Read once for the whole list. Throws IllegalStateException when the server has no
        // lifecycle.
        var inWork = ctx.getBaseLineStateValues().inWork();
        return mfgItemPIDs.stream().distinct().collect(Collectors.toMap(pid -> pid, pid -> ctx.getContext().object(pid)
                .map(mfgItem -> inWork.equals(mfgItem.state()) ? CreateMBOMEnums.ParentWorkUnderStatus.isValid
                        : CreateMBOMEnums.ParentWorkUnderStatus.isNotInWork)
                .orElse(CreateMBOMEnums.ParentWorkUnderStatus.isNotFound)));
    }

    /**
     * A product made from another one, or a deformed part, is transformed; else a leaf is provided
     * and any other product is assembled.
     */
    public static String getCreationType(CreateMBOMEnums.CreateMode createMode, boolean isLeaf, String prdRefPID,
                                         List<Map<String, String>> engMadeFrom, Map<String, String> deformedPartInfo) {
        // Transform is checked first, so it wins over both leaf and assembly.
        if (CreateMBOMBaseUtils.isMakeFromOrDeformedPart(engMadeFrom, deformedPartInfo)) {
            return CommonUtils.TRANSFORM;
        }
        return isLeaf ? CommonUtils.PROVIDE : CommonUtils.CREATE_ASSEMBLY;
    }

    /**
     * An MfgItem that scopes its product, or a leaf's, is one for all occurrences of the product:
     * its virtual ID is made from the product's. Any other is one for each occurrence and gets none
     * (empty).
     */
    public static String getCreationMfgVirtualID(boolean shouldCreateScope, boolean isLeaf, String prdRefPID) {
        // Example: product "P1" with scope gives "VirtualIDPrefixP1"; a non-leaf without scope
        // gives "".
        return shouldCreateScope || isLeaf ? VIRTUAL_ID_PREFIX + prdRefPID : "";
    }

    public static ActionProposalsDTO actionProposalsToDTO(Map<String, IMfgItemCreateOpenness.IActionProposal> proposals) {
        var dtos = new LinkedHashMap<String, ActionProposalsDTO.Proposal>();
        // Every proposal must be a MfgItemCreateOpenness.ActionProposal, or the cast throws
        // ClassCastException.
        proposals.forEach((occurrence, proposal) -> dtos.put(occurrence, toDTO((MfgItemCreateOpenness.ActionProposal) proposal)));
        return new ActionProposalsDTO(dtos);
    }

    private static ActionProposalsDTO.Proposal toDTO(MfgItemCreateOpenness.ActionProposal proposal) {
        var reuse = proposal instanceof MfgItemCreateOpenness.ReUseActionProposal r ? r : null;
        var create = proposal instanceof MfgItemCreateOpenness.CreateActionProposal c ? c : null;
        // IGNORE carries its ignore messages, REUSE its warnings, and CREATE null.
        var messages = proposal instanceof MfgItemCreateOpenness.IgnoreActionProposal ignore ? ignore.ignoreMessages
                : reuse != null ? reuse.getWarningMsgs() : null;
        return new ActionProposalsDTO.Proposal(proposal.getAction().name(), proposal.occurrence,
                proposal.getTargetMfgItemPID(), proposal.getTargetMfgItemVirtualID(), proposal.getProposedByOOTB(),
                reuse == null ? null : reuse.getPIDOfItemToBeReUsed(),
                create == null ? null : create.getTypeToBeCreated(),
                create == null ? null : create.getVirtualIDOfTypeToBeCreated(),
                create == null ? null : create.getEngMadeFromProposal(),
                create == null ? null : create.getDeformedPartMap(), messages, proposal.terminalProductChildren,
                proposal.terminalProductRefAttrs, proposal.terminalPrdScopedMfgItemPIDs);
    }

    public static Map<String, IMfgItemCreateOpenness.IActionProposal> dtoToActionProposals(ActionProposalsDTO proposalsDTO) {
        var proposals = new LinkedHashMap<String, IMfgItemCreateOpenness.IActionProposal>();
        proposalsDTO.proposals().forEach((occurrence, dto) -> proposals.put(occurrence, toActionProposal(dto)));
        return proposals;
    }

    private static MfgItemCreateOpenness.ActionProposal toActionProposal(ActionProposalsDTO.Proposal dto) {
        // An action name outside the enum throws IllegalArgumentException.
        MfgItemCreateOpenness.ActionProposal proposal = switch (IMfgItemCreateOpenness.IActionProposal.Action.valueOf(dto.action())) {
            case CREATE -> new MfgItemCreateOpenness.CreateActionProposal(dto.occurrence(), dto.targetMfgItemPID(),
                    dto.targetMfgItemVirtualID(), dto.typeToBeCreated(), dto.virtualIDOfTypeToBeCreated(),
                    dto.engMadeFrom(), dto.deformedPartMap(), dto.proposedByOOTB());
            case REUSE -> {
                var reuse = new MfgItemCreateOpenness.ReUseActionProposal(dto.occurrence(), dto.targetMfgItemPID(),
                        dto.targetMfgItemVirtualID(), dto.pidOfItemToBeReUsed(), dto.proposedByOOTB());
                // For REUSE and IGNORE the messages must not be null; only CREATE leaves them
                // unread.
                reuse.addWarningMsgs(dto.messages().toArray(String[]::new));
                yield reuse;
            }
            case IGNORE -> {
                var ignore = new MfgItemCreateOpenness.IgnoreActionProposal(dto.occurrence(), dto.targetMfgItemPID(),
                        dto.targetMfgItemVirtualID());
                dto.messages().forEach(ignore::addIgnoreMessage);
                yield ignore;
            }
        };
        // Terminal info is restored for every kind, as toDTO wrote it.
        proposal.addTerminalProductChildrenInfo(dto.terminalProductChildren());
        proposal.addTerminalProductRefAttrsInfo(dto.terminalProductRefAttrs());
        proposal.addTerminalPrdScopedMfgItemPIDsInfo(dto.terminalPrdScopedMfgItemPIDs());
        return proposal;
    }
}
