/*
 * Wraps an XML model item as a BPMN activator that exposes a resource body, its code, its MIME
 * type and a binary flag.
 */
package com.lorronor.dela.xml.model;

import com.lorronor.dela.bpmn.BpmnActivator;
import com.lorronor.dela.bpmn.BpmnService;
import com.lorronor.dela.model.xml.XmlItem;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Resource extends BpmnActivator {

    private byte[] _body = null;

    public Resource(XmlItem item, BpmnService bpmn) {
        super(item, bpmn);
    }

    /**
     * Reads the null-named attribute once and caches the bytes in _body. The text is
     * Base64-decoded when isBinary holds, and UTF-8 encoded otherwise. A missing attribute returns
     * null and is not cached.
     */
    public byte[] getBody() {
        if (_body == null) {
            String res = item.getAttribute(null);
            if (res == null) {
                return null;
            }
            if (isBinary()) {
                _body = Base64.getDecoder().decode(res);
            } else {
                _body = res.getBytes(StandardCharsets.UTF_8);
            }
        }
        return _body;
    }

    public boolean isBinary() {
        // Only the exact lowercase string "true" counts as binary.
        return "true".equals(item.getAttribute("isBinary"));
    }

    public String getCode() {
        return item.getAttribute("code");
    }

    public String getMimeType() {
        return item.getAttribute("type");
    }
}
