/*
 * Represents one parsed XML document as a model: it holds the item lookups built by
 * XmlModelService, the root element's namespace and the source document, and hands activator
 * queries to the service. Items are found by their XPath key or, failing that, by their ID
 * attribute value. Equality rests only on the name passed when the model was created.
 */
package com.lorronor.dela.model.xml;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.model.Model;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class XmlModel implements Model {
    @Override
    public XmlModelService getModelService() {
        return _service;
    }

    @Override
    public Collection<XmlItem> getItems() {
        return _itemsByXpath.values();
    }

    public final XmlItem getItemByXmlId(String id) {
        return _itemsByElementId.get(id);
    }

    @Override
    public final XmlItem getItem(String id) {
        // First check if it's an XPath by any chance
        XmlItem item = _itemsByXpath.get(id);
        if (item == null) {
            // If not, check by the pure ID attribute
            item = _itemsByElementId.get(id);
        }
        return item;
    }

    public String getModelNamespace() {
        return _definitionNamespace;
    }

    @Override
    public String getCode() {
        return _complexName;
    }

    @Override
    public List<Activator> getActivators() {
        return _service.getActivators(this);
    }

    @Override
    public <T extends Activator> List<T> getActivators(Class<T> type) {
        return _service.getActivators(this, type);
    }

    @Override
    public <T extends Activator & Activator.Singleton> T getActivator(Class<T> type) {
        return _service.getActivator(this, type);
    }

    @Override
    public Object getSource() {
        return _document;
    }

    @Override
    public boolean equals(Object obj) {
        if (obj == null) {
            return false;
        }
        if (obj instanceof XmlModel) {
            XmlModel other = (XmlModel) obj;
            // Two models with the same name are equal even if their documents differ.
            return other._complexName.equals(_complexName);
        }
        return false;
    }

    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + Objects.hashCode(this._complexName);
        return hash;
    }

    /**
     * The maps passed in are the read-only views from createModel; the namespace is that of the
     * document's root element, which is not an item itself.
     */
    XmlModel(XmlModelService service, String path, 
             Document document, 
             Map<String, XmlItem> itemsByXpath, Map<String, XmlItem> itemsById) {
        _service = service;
        _itemsByXpath = itemsByXpath;
        _itemsByElementId = itemsById;
        _complexName = path;
        // Model info
        Element definitionsElement = document.getDocumentElement();
        _definitionNamespace = definitionsElement.getNamespaceURI();
        _document = document;
    }

    final Map<String, XmlItem> _itemsByXpath;
    private final XmlModelService _service;
    private final Map<String, XmlItem> _itemsByElementId;
    private final String _complexName;
    private final String _definitionNamespace;
    final transient Document _document;
}
