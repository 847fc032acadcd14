/*
 * Parses XML model definitions into XmlModel objects made of XmlItem trees. Schemas registered
 * through addModelSchema are combined and attached to the shared DocumentBuilderFactory, so they
 * apply to every later createModel call and also supply the ID type info used to pick element IDs.
 * createModel walks each element below the root depth first, gives every element an XPath key and,
 * where it has an ID-typed attribute, an ID key. It then links children to parents and finally
 * points every item at the new model.
 */
package com.lorronor.dela.model.xml;

import com.lorronor.dela.StateService;
import com.lorronor.dela.model.AbstractModelService;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Source;
import javax.xml.transform.stream.StreamSource;
import javax.xml.validation.Schema;
import javax.xml.validation.SchemaFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Attr;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.w3c.dom.TypeInfo;
import org.xml.sax.SAXException;

public class XmlModelService extends AbstractModelService {

    public static final String DELANAMESPACE = "http://lorronor.com/dela/schema";

    private static final Logger LOG = LoggerFactory.getLogger(XmlModelService.class);

    public XmlModelService(StateService state) {
        super(state);
        // Keep model documents from pulling in external entities
        try {
            _docBldF.setFeature("http://xml.org/sax/features/external-general-entities", false);
            _docBldF.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            _docBldF.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
        } catch (ParserConfigurationException e) {
            LOG.warn("Could not disable external entities for the XML parser", e);
        }
    }

    /**
     * Each call adds the URI once and recompiles one Schema from all URIs registered so far, in
     * the order added, then turns on namespace awareness and schema validation for documents
     * parsed afterwards; models created earlier are not revalidated.
     */
    public void addModelSchema(String namespaceUri, String schemaUri) {
        if (!_schemaUris.contains(schemaUri)) {
            _schemaUris.add(schemaUri);
        }
        // Create a combined schema from everything (so far)
        Source[] allSources = new Source[_schemaUris.size()];
        for (int i = 0; i < allSources.length; i++) {
            allSources[i] = new StreamSource(_schemaUris.get(i));
        }
        Schema bpmnSchema = null;
        SchemaFactory scFactory = SchemaFactory.newInstance("http://www.w3.org/2001/XMLSchema");
        try {
            // A schema that fails to compile is rethrown unchecked, and its URI is already in the
            // list at that point.
            bpmnSchema = scFactory.newSchema(allSources);
        } catch (SAXException e) {
            throw new RuntimeException(e);
        }
        // Now configure Document Builder
        _docBldF.setNamespaceAware(true);
        _docBldF.setSchema(bpmnSchema);
        LOG.debug("Model schema {} is added using a schema URI {}", namespaceUri, schemaUri);
    }

    @Override
    public XmlModel createModel(String name, byte[] def) {
        // Parse xml document according to schema.

        try {
            // A new builder per call picks up the factory's current schema and features.
            DocumentBuilder dBuilder = this._docBldF.newDocumentBuilder();
            Document document = dBuilder.parse(new ByteArrayInputStream(def));
            // Now the document is ready. Preparing to load all elements.
            document.normalizeDocument();
            Element definitionsElement = document.getDocumentElement();
            // Find the element that represents the definitions
            Map<String, XmlItem> itemsByXpath = new HashMap<>();
            // A map to access XmlItems by element ID attribute which must exist in the schema
            // There's no guarantee that the ID exists. So there's a pure XPath stored too.
            Map<String, XmlItem> itemsById = new HashMap<>();

            // The root element is not an item; each of its element children starts a recursive
            // load that shares the two maps, so they end up holding every item at any depth.
            NodeList defNodes = definitionsElement.getChildNodes();
            for (int i = 0; i < defNodes.getLength(); i++) {
                if (defNodes.item(i).getNodeType() == Node.ELEMENT_NODE) {
                    Element curEl = (Element) defNodes.item(i);
                    if (curEl.getParentNode().isSameNode(definitionsElement)) {
                        _loadItem(itemsByXpath, itemsById, curEl);
                    }
                }
            }
            // Items need the model and the model needs the maps, so the model is built on
            // read-only views and then assigned to each item.
            XmlModel ret = new XmlModel(this, name, document,
                                        Collections.unmodifiableMap(itemsByXpath),
                                        Collections.unmodifiableMap(itemsById));
            for (XmlItem item : itemsByXpath.values()) {
                item._definition = ret;
            }
            return ret;
        } catch (Exception e) {
            // Checked parser and I/O exceptions are rethrown unchecked; the Error thrown by
            // _getElementXpathAndId is not an Exception and passes through unwrapped.
            throw new RuntimeException(e);
        }
    }

    // Item and element preprocessing
    // Element identification
    private String[] _getElementXpathAndId(Element element) {
        if (element == null) {
            return null;
        }
        // Elements with an ID attribute are addressed by that ID; the others by the
        // position of their tag among same-named siblings under the parent's XPath.
        Attr idAttr = _getElementIdAttr(element);
        if (idAttr != null) {
            // Example: tag task with an ID attribute id='t1' gives //task[@id='t1'] and t1; the
            // tag name here is the qualified one, prefix included.
            return new String[]{"//" + element.getTagName()
                                + "[@" + idAttr.getName() + "='" + idAttr.getValue() + "']", idAttr.getValue()};
        }
        Node upperNode = element.getParentNode();
        if (upperNode != null) {
            if (upperNode instanceof Element) {
                Element upperElement = (Element) upperNode;
                // The recursion climbs until an ancestor with an ID or the document is reached, so
                // the XPath is anchored there.
                String[] upperXpathAndId = _getElementXpathAndId(upperElement);
                // Find out the index of element with this name among its siblings
                int count = 0;
                boolean countIsCorrect = false;
                NodeList siblings = upperElement.getChildNodes();
                for (int i = 0; i < siblings.getLength(); i++) {
                    Node sibling = siblings.item(i);
                    if (sibling.getNodeType() == Node.ELEMENT_NODE) {
                        Element candidate = (Element) sibling;
                        if (element.getTagName().equals(candidate.getTagName())) {
                            count++;
                            if (candidate.isSameNode(element)) {
                                countIsCorrect = true;
                                break;
                            }
                        }
                    }
                }
                // Not finding the element among its parent's children ends the load with an Error
                // rather than an exception.
                if (!countIsCorrect) {
                    throw new Error("Wrong id creation algorithm - couldn't identify count");
                }
                return new String[]{upperXpathAndId[0] + "/" + element.getTagName() + "[" + count + "]", null};
            } else if (upperNode instanceof Document) {
                // This is the root element, giving for example /definitions.
                return new String[]{"/" + element.getTagName(), null};
            } else {
                throw new Error("Wrong id creation algorithm - some element is neither Element nor Document");
            }
        } else {
            throw new Error("Provide code to deal with the situation when there's no identifiable ancestor nodes");
        }
    }

    /**
     * An attribute counts as the ID when its schema type name is ID, which depends on type info
     * such as the schema set by addModelSchema; the first match in attribute-map order wins, and
     * with no match the result is null.
     */
    private Attr _getElementIdAttr(Element element) {
        NamedNodeMap attrs = element.getAttributes();
        Attr idAttr = null;
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            TypeInfo ti = attr.getSchemaTypeInfo();
            if (ti != null) {
                String tn = ti.getTypeName();
                if (tn != null && tn.equals("ID")) {
                    idAttr = attr;
                    break;
                }
            }
        }
        return idAttr;
    }

    /**
     * Returns null when the XPath is already loaded, so a second element with the same tag and ID
     * value is skipped and not attached to any parent.
     */
    private XmlItem _loadItem(Map<String, XmlItem> itemsByXpath, Map<String, XmlItem> itemsById, Element element) {

        String[] xpathAndId = _getElementXpathAndId(element);

        if (itemsByXpath.containsKey(xpathAndId[0])) {
            return null;
        }
        XmlItem xmlItem = new XmlItem();
        itemsByXpath.put(xpathAndId[0], xmlItem);
        if (xpathAndId[1] != null) {
            itemsById.put(xpathAndId[1], xmlItem);
        }
        xmlItem._namespace = element.getNamespaceURI();
        // The type uses the local name, unlike the XPath, which uses the qualified tag name.
        xmlItem._tagName = element.getLocalName();
        xmlItem._type = makeTypeOutOfNsAndTn(xmlItem._namespace, xmlItem._tagName);
        xmlItem._xpath = xpathAndId[0];
        xmlItem._xmlid = xpathAndId[1];
        xmlItem._element = element;

        // Attributes are keyed by qualified name, so getAttribute needs that same form.
        Map<String, String> attributeMap = new HashMap<>(5);
        NamedNodeMap attrs = element.getAttributes();
        for (int i = 0; i < attrs.getLength(); i++) {
            Attr attr = (Attr) attrs.item(i);
            attributeMap.put(attr.getName(), attr.getValue());
        }
        xmlItem._attributes = attributeMap;
        // Get children
        NodeList nl = element.getChildNodes();
        HashMap<String, XmlItem> contained = new HashMap<>();
        HashMap<String, List<XmlItem>> containedByType = new HashMap<>();
        for (int i = 0; i < nl.getLength(); i++) {
            if (nl.item(i).getNodeType() == Node.ELEMENT_NODE) {
                Element child = (Element) nl.item(i);
                if (child.getParentNode().isSameNode(element)) {
                    // Each child is fully loaded, with its own children, before being linked to
                    // this item as its master.
                    XmlItem detail = _loadItem(itemsByXpath, itemsById, child);
                    if (detail != null) {
                        detail._master = xmlItem;
                        // contained is keyed by XPath to match getContainedItem; containedByType
                        // keeps the children of each type in document order.
                        contained.put(detail._xpath, detail);
                        List<XmlItem> bytype = containedByType.get(detail._type);
                        if (bytype == null) {
                            bytype = new ArrayList<>(4);
                            containedByType.put(detail._type, bytype);
                        }
                        bytype.add(detail);
                    }
                }
            }
        }
        // The lists are wrapped only now because they grow while children are added.
        for (Map.Entry<String, List<XmlItem>> bytypes : containedByType.entrySet()) {
            bytypes.setValue(Collections.unmodifiableList(bytypes.getValue()));
        }
        xmlItem._childrenByType = Collections.unmodifiableMap(containedByType);
        xmlItem._children = Collections.unmodifiableMap(contained);

        LOG.debug("Item {} loaded with id {} and xpath {}", xmlItem.getClass().getName(), xpathAndId[1], xpathAndId[0]);

        return xmlItem;
    }

    static String makeTypeOutOfNsAndTn(String namespace, String tagName) {
        return namespace + "/" + tagName;
    }

    /**
     * Shared state: addModelSchema reconfigures this factory and createModel builds parsers from
     * it.
     */
    private final transient DocumentBuilderFactory _docBldF = DocumentBuilderFactory.newInstance();
    /**
     * Registered schema URIs, without duplicates, in the order they were added.
     */
    private final List<String> _schemaUris = new ArrayList<>();
}
