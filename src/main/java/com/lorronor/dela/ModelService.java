/*
 * Contract for deploying models read from a stream under a URI, looking them up by URI or all at
 * once, undeploying them by id, and finding a starter by sequence definition. It also keeps the
 * list of activator services that turn models into activators, and it is Serializable.
 */
package com.lorronor.dela;

import com.lorronor.dela.activator.Starter;
import com.lorronor.dela.model.Model;

import java.io.InputStream;
import java.io.Serializable;
import java.util.List;
import java.util.Map;

public interface ModelService extends Serializable {
    void activate();
    void deactivate();

    void addActivatorService(ActivatorService service);
    void removeActivatorService(ActivatorService service);
    List<ActivatorService> getActivatorServices();

    Model deploy(String uri, InputStream inputStream);
    Model deploy(String uri, InputStream inputStream, boolean retainIfTheSame);

    Model get(String uri);
    Starter getStarter(String sequenceDefinition);
    Map<String, ? extends Model> getModels();

    boolean undeploy(String modelId);
}
