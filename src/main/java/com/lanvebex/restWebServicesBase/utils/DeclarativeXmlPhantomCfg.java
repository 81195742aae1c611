package com.lanvebex.restWebServicesBase.utils;

import com.lanvebex.pprRestServices.utils.WebServiceContext;
import com.lanvebex.restWebServicesBase.dto.NodeConfigXMLAttributeConditions;

import java.io.StringReader;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.Optional;
import java.util.concurrent.CompletableFuture;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The phantom configuration that the server holds: an XML document of
 * {@code <Attribute name="..." value="..."/>} elements, each the value of an attribute that makes a
 * node a phantom. A configuration filter may have its own document.
 */
public class DeclarativeXmlPhantomCfg {

    public static final String DOCUMENT_NAME = "PhantomCfg.xml";

    private final String xml;

    private DeclarativeXmlPhantomCfg(String xml) {
        this.xml = xml;
    }

    /**
     * The filter's own document, "PhantomCfg-filter.xml", where there is one, else the server's.
     */
    public static DeclarativeXmlPhantomCfg getInstance(WebServiceContext ctx, String engConfigFilter) {
        var session = ctx.getContext();
        // With a null filter, only PhantomCfg.xml is looked up. A filter without its own document
        // falls back to it. When neither exists, xml is null and the failure shows only in
        // getNodeAttributeConditionsAsync.
        return new DeclarativeXmlPhantomCfg(Optional.ofNullable(engConfigFilter)
                .flatMap(filter -> session.document("PhantomCfg-" + filter + ".xml"))
                .or(() -> session.document(DOCUMENT_NAME)).orElse(null));
    }

    /**
     * Parses the document; fails when the server holds none or it does not parse.
     */
    public CompletableFuture<NodeConfigXMLAttributeConditions> getNodeAttributeConditionsAsync() {
        try {
            // A null xml throws inside the try, so it becomes a failed future rather than a thrown
            // exception.
            var document = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                    .parse(new InputSource(new StringReader(Optional.ofNullable(xml).orElseThrow(
                            () -> new NoSuchElementException("The server holds no " + DOCUMENT_NAME)))));
            var attributes = document.getElementsByTagName("Attribute");
            var conditions = new HashMap<String, String>();
            for (int i = 0; i < attributes.getLength(); i++) {
                // The cast holds because getElementsByTagName returns only elements.
                var attribute = (Element) attributes.item(i);
                // A repeated name keeps the value of the last element.
                conditions.put(attribute.getAttribute("name"), attribute.getAttribute("value"));
            }
            return CompletableFuture.completedFuture(new NodeConfigXMLAttributeConditions(conditions));
        } catch (Exception e) {
            // Every failure, a missing document or one that does not parse, reaches the caller
            // through the future, for example on join.
            return CompletableFuture.failedFuture(e);
        }
    }
}
