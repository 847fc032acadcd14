/*
 * Holds one loaded XML element as a model item: its XPath-based identity, optional ID attribute
 * value, namespace-qualified type, attribute values, parent and children. XmlModelService fills
 * the package-private fields while walking the parsed document and sets the owning model last.
 * Item reads then just return those prebuilt maps, and activator lookups go through the owning
 * model's service.
 */
package com.lorronor.dela.model.xml;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.model.Item;

import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import org.w3c.dom.Element;

public class XmlItem implements Item {

    public final String getXpath() {
        return _xpath;
    }


    @Override
    public final String getId() {
        return _xpath;
    }

    public String getXmlId() {
        return _xmlid;
    }


    @Override
    public final String getType() {
        return _type;
    }

    public String getNamespace() {
        return _namespace;
    }

    public String getTagName() {
        return _tagName;
    }


    @Override
    public final XmlModel getModel() {
        return _definition;
    }


    /**
     * Children are keyed by their XPath in a read-only map, so getContainedItem expects an XPath
     * too.
     */
    @Override
    public final Collection<XmlItem> getContainedItems() {
        return _children.values();
    }


    /**
     * The lists come from a read-only map of read-only lists kept in document order; a type with
     * no children gives an empty list rather than null.
     */
    @Override
    public List<XmlItem> getContainedItems(String type) {
        List<XmlItem> ret = _childrenByType.get(type);
        if (ret == null) {
            ret = Collections.emptyList();
        }
        return ret;
    }


    @SuppressWarnings("unchecked")
    public Collection<XmlItem> getContainedItems(String namespace, String tagName) {
        // A null namespace becomes the text null in the key, which matches children whose type was
        // built from a null namespace.
        String typeOutOfNsAndTn = XmlModelService.makeTypeOutOfNsAndTn(namespace, tagName);
        List<XmlItem> ret = _childrenByType.get(typeOutOfNsAndTn);
        if (ret == null) {
            ret = Collections.emptyList();
        }
        return ret;
    }


    @Override
    public final XmlItem getContainedItem(String id) {
        return _children.get(id);
    }


    @Override
    public final XmlItem getContainer() {
        return _master;
    }


    @Override
    public Set<String> getAttributeNames() {
        return _attributes.keySet();
    }


    @Override
    public String getAttribute(String name) {
        // A null name reads the element's whole text content from the DOM instead of an attribute;
        // other names look up attributes by their qualified name, prefix included.
        if (name == null) {
            return _element.getTextContent();
        }
        return _attributes.get(name);
    }


    @Override
    public List<Activator> getActivators() {
        // Needs the owning model, which createModel assigns only after all items are loaded;
        // before that getModel returns null.
        return getModel().getModelService().getActivators(this);
    }

    @Override
    public <T extends Activator> List<T> getActivators(Class<T> type) {
        return getModel().getModelService().getActivators(this, type);
    }

    @Override
    public <T extends Activator & Activator.Singleton> T getActivator(Class<T> type) {
        return getModel().getModelService().getActivator(this, type);
    }


    @Override
    public int hashCode() {
        int hash = 7;
        // Hash and equals both use the model and the XPath, so the same XPath in two models gives
        // different items; since _definition is set at the end of createModel, the hash changes at
        // that point.
        hash = 47 * hash + Objects.hashCode(this._definition);
        hash = 47 * hash + Objects.hashCode(this._xpath);
        return hash;
    }


    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final XmlItem other = (XmlItem) obj;
        if (!Objects.equals(this._xpath, other._xpath)) {
            return false;
        }
        if (!Objects.equals(this._definition, other._definition)) {
            return false;
        }
        return true;
    }

    @Override
    public String toString() {
        return _element.toString();
    }

    /**
     * Written by XmlModelService while loading the document.
     */
    XmlModel _definition;
    Map<String, XmlItem> _children;
    Map<String, List<XmlItem>> _childrenByType;
    Map<String, String> _attributes;
    /**
     * The enclosing item; it stays null for items directly under the document's root element,
     * which is not loaded as an item itself.
     */
    XmlItem _master;
    String _xpath;
    String _xmlid;
    String _type;
    String _namespace;
    String _tagName;
    transient Element _element;
}
