/*
 * Declares the MBOM creation steps the host calls one by one, each given the request's
 * WebServiceContextBase so steps share its correlation id, log and keyed values. Every step but
 * getOwner returns a CompletableFuture. Outputs chain: readPhantomXML yields the conditions that
 * getChildren, computeActions and processActions take, getChildren yields the ChildrenDetails for
 * computeActions, and computeActions yields the per-occurrence actions and quantities that
 * processActions consumes.
 */
package com.lanvebex.restWebServicesBase.space3dRequestor;

import com.lanvebex.restWebServicesBase.WebServiceContextBase;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateInstsAndLinksOutputDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.CreateRefsOutputDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.MfgItemInstantiationInformationDTO;
import com.lanvebex.restWebServicesBase.dto.createMBOM.ProcessChildrenDto;
import com.lanvebex.restWebServicesBase.dto.createMBOM.SLILCreationDetails;
import com.lanvebex.restWebServicesBase.helpers.tuples.Tuple2;
import com.lanvebex.restWebServicesBase.mbomHelpers.BaseLineState;
import com.lanvebex.restWebServicesBase.mbomHelpers.ChildrenDetails;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMEnums;
import com.lanvebex.restWebServicesBase.mbomHelpers.CreateMBOMPrefs;
import com.lanvebex.restWebServicesBase.mbomHelpers.DgtMfgPreferences;
import com.lanvebex.restWebServicesBase.monoids.MapMonoid;
import com.lanvebex.restWebServicesBase.monoids.ResultMapContainer;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;

/**
 * The steps of the MBOM creation that the host calls, one call a step.
 */
public interface ISpace3dRequestor {

    CompletableFuture<Boolean> doesMBOMHaveChildren(WebServiceContextBase context, String manageableItemPid);

    /**
     * The only synchronous step; its result is the owner that createRefs and createInstsAndLinks
     * take.
     */
    String getOwner(WebServiceContextBase context);

    CompletableFuture<Map<String, String>> getRefTitles(WebServiceContextBase context, List<String> mfgRefPids);

    /**
     * The result maps each MfgItem PID to severity and message, keeping only the severities
     * listed.
     */
    CompletableFuture<Map<String, Map<String, String>>> getNotifMessages4CreateMBOM(WebServiceContextBase context, List<String> mfgPIDs, List<String> severities);

    CompletableFuture<Map<String, Object>> checkAndCreateScopeILLinksForTopNode(WebServiceContextBase context, SLILCreationDetails slilCreationDetails);

    CompletableFuture<NodeConfigXMLAttributeConditions> readPhantomXML(WebServiceContextBase context, String engConfigFilter);

    /**
     * A non-empty parentOccPath may be put in front of each returned path depending on
     * scopeCreation; ChildrenDetails keys its reference map by the last path part.
     */
    CompletableFuture<ChildrenDetails> getChildren(WebServiceContextBase context, String parentOccPath, String parentPid, NodeConfigXMLAttributeConditions phantomPathConditions, CreateMBOMEnums.ScopeCreation scopeCreation, String engConfigFilter);

    /**
     * Keyed by reference PID, whereas createInstsAndLinks is keyed by instance PID.
     */
    CompletableFuture<CreateRefsOutputDTO> createRefs(WebServiceContextBase context, Map<String, MfgItemInstantiationInformationDTO> refPidToMfgItemInstantiationInformationMap, Map<String, String> prdPidToTitlesMap, String owner);

    CompletableFuture<CreateInstsAndLinksOutputDTO> createInstsAndLinks(WebServiceContextBase context, Map<String, MfgItemInstantiationInformationDTO> instPidToMfgItemInstantiationInformationMap, boolean topContextCreateMode, String owner);

    /**
     * _1 maps each child occurrence path to its action and _2 holds a quantity per key;
     * topRootMfgItemPid is the top of the whole MBOM, and mfgRefPid is the MfgItem that the
     * children go under.
     */
    CompletableFuture<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> computeActions(WebServiceContextBase context, ChildrenDetails children, String prdRefPid, String mfgRefPid, NodeConfigXMLAttributeConditions conditions, String topRootMfgItemPid, CreateMBOMPrefs prefs, BaseLineState state);

    /**
     * Returns the same pair as computeActions, but takes the children as two plain maps rather
     * than ChildrenDetails.
     */
    CompletableFuture<Tuple2<Map<String, MfgItemInstantiationInformationDTO>, MapMonoid<String, Double>>> computeNextActions(WebServiceContextBase context, Map<String, String> allSpecChildren, Map<String, String> allRefChildren, NodeConfigXMLAttributeConditions conditions, String prdRefPid, CreateMBOMPrefs prefs, BaseLineState state);

    CompletableFuture<ResultMapContainer> processActions(WebServiceContextBase context, Map<String, MfgItemInstantiationInformationDTO> instantiationActionsMap, MapMonoid<String, Double> quantitiesToCreate, MapMonoid<String, String> units, NodeConfigXMLAttributeConditions conditions, String topRootMfgItemPID, CreateMBOMPrefs prefs, BaseLineState state);

    CompletableFuture<Map<String, Object>> processChildren(WebServiceContextBase context, ProcessChildrenDto dto);

    /**
     * Supplies the state names that the BaseLineState parameters of the action steps take.
     */
    CompletableFuture<BaseLineState> getBaseLineStateValues(WebServiceContextBase context);

    CompletableFuture<DgtMfgPreferences> getDMServerPreferences(WebServiceContextBase context);
}
