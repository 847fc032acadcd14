/*
 * Base for "user" waits and begins served through an ExchangeWebService. onActivate, for each
 * Starter activator on the item, registers this object under "/" plus the starter code and each
 * resource under that path, then registers one named template per variant with the script service.
 * Begin subscription keys this object by the parsed handler expression. A wait's handler and tags
 * come from parsing the subclass's expressions against the wait's sequence.
 */
package com.lorronor.dela.service.exchange;

import com.lorronor.dela.activator.Activator;
import com.lorronor.dela.activator.Beginner;
import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.activator.Waiter;
import com.lorronor.dela.model.Item;
import com.lorronor.dela.run.Step;
import com.lorronor.dela.run.Wait;

import java.time.Instant;
import java.util.Collection;

public abstract class AbstractExchangeWebCompleter implements Waiter<Instant>, Beginner, Activator.Singleton {

    static final String USERCATEGORY = "user";

    private final Item _item;
    private final ExchangeWebService _web;
    /**
     * The "/code/" prefix from the last Starter seen; null if the item has no Starter.
     */
    String _resourceCodeStart = null;

    public AbstractExchangeWebCompleter(Item item, ExchangeWebService web) {
        _item = item;
        _web = web;
    }

    @Override
    public Item getItem() {
        return _item;
    }

    @Override
    public String getCategory() {
        return USERCATEGORY;
    }

    @Override
    public void onActivate() {
        _web.activate();
        boolean iAmAstarter = false;
        for (Activator act : _item.getActivators()) {
            if (act instanceof Starter) {
                iAmAstarter = true;
                Starter starter = (Starter) act;
                // A starter code "order" gives "/order" for the definition and, for resource
                // "form.js", the URL "/order/form.js".
                String processCode = ("/" + starter.getCode());
                _web._completableSequenceDefinitions.put(processCode, this);
                _resourceCodeStart = processCode + "/";
                for (String resourceCode : this.getResourceCodes()) {
                    String resourceUrl = _resourceCodeStart + resourceCode;
                    _web._resourceMap.put(resourceUrl, this);
                }
            }
        }
        // Template names use the model code for starters and the model code plus "/" plus the raw
        // handler expression otherwise; a non-null variant appends "?variant". Model "m", handler
        // "h" and variant "pdf" give "m?pdf" or "m/h?pdf".
        for (String templateVariant : getTemplateVariantCodes()) {
            if (templateVariant == null) {
                if (iAmAstarter) {
                    _web._script.addNamedTemplate(_item.getModel().getCode(), this.getTemplate(templateVariant));
                } else {
                    _web._script.addNamedTemplate(_item.getModel().getCode() + "/" + this.getStepHandlerExpression(), this.getTemplate(templateVariant));
                }
            } else {
                if (iAmAstarter) {
                    _web._script.addNamedTemplate(_item.getModel().getCode() + "?" + templateVariant, this.getTemplate(templateVariant));
                } else {
                    _web._script.addNamedTemplate(_item.getModel().getCode() + "/" + this.getStepHandlerExpression() + "?" + templateVariant, this.getTemplate(templateVariant));
                }
            }
        }
    }

    @Override
    public void subscribeAsEventBegin() {
        String handlerExpression = getStepHandlerExpression();
        if (handlerExpression != null) {
            // The key is "/" plus the parsed handler; unsubscribe parses the same expression again
            // to find the entry to remove.
            String startingCode = _web._script.parse((Step) null, handlerExpression);
            _web._completableStarters.put("/" + startingCode, this);
        }
    }

    @Override
    public void unsubscribeAsEventBegin() {
        String handlerExpression = getStepHandlerExpression();
        if (handlerExpression != null) {
            String startingCode = _web._script.parse((Step) null, handlerExpression);
            _web._completableStarters.remove("/" + startingCode);
        }
    }

    @Override
    public String getHandler(Wait step) {
        String handlerExpression = getStepHandlerExpression();
        if (handlerExpression != null) {
            // The handler is parsed in the context of the wait's sequence, so sequence data can
            // shape it.
            return _web._script.parse(step.getSequence(), handlerExpression);
        } else {
            return null;
        }
    }

    @Override
    public String[] getTags(Wait step) {
        // The permission expression is taken for the default (null) variant.
        String permitExpression = getViewPermissionExpression(null);
        if (permitExpression != null) {

            // An empty expression means no tags, while an absent one gives null.
            if (permitExpression.length() == 0) {
                return new String[0];
            }

            Object permissionsObject = _web._script.parse(step.getSequence(), permitExpression);
            if (permissionsObject == null) {
                return null;
            }
            String[] permissions;
            // Accepts a String array, a Collection copied into an array, or a comma-separated
            // String split without trimming: "a, b" gives "a" and " b".
            if (permissionsObject instanceof String[]) {
                permissions = (String[]) permissionsObject;
            } else if (permissionsObject instanceof Collection) {
                permissions = new String[0];
                permissions = (String[]) ((Collection) permissionsObject).toArray(permissions);
            } else {
                String permComma = (String) permissionsObject;
                permissions = permComma.split(",");
            }
            return permissions;
        } else {
            return null;
        }
    }

    public abstract String getStepHandlerExpression();

    public abstract String getViewPermissionExpression(String templateVariant);

    public abstract String getTemplateMimeType(String templateVariant);

    public abstract Collection<String> getTemplateVariantCodes();

    public abstract String getTemplate(String templateVariant);

    public abstract String getCompletePermissionExpression();

    public abstract Collection<String> getResourceCodes();

    public abstract byte[] getResource(String resourceCode);

    public abstract String getResourceMimeType(String resourceCode);

}
