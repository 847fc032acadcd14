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

    public byte[] getBody() {
        if (_body == null) {
            String res = item.getAttribute(null);
            if (res == null) {
                return null;
            }
            byte[] ret;
            if (isBinary()) {
                ret = Base64.getDecoder().decode(res);
            } else {
                ret = res.getBytes(StandardCharsets.UTF_8);
            }
            _body = ret;
        }
        return _body;
    }

    public boolean isBinary() {
        return "true".equals(item.getAttribute("isBinary"));
    }

    public String getCode() {
        return item.getAttribute("code");
    }

    public String getMimeType() {
        return item.getAttribute("type");
    }
}
