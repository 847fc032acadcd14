/*
 * An activator with hooks for deploying and undeploying.
 */
package com.lorronor.dela.activator;

public interface Deployer extends Activator {
    void onDeploy();
    void onUndeploy();
}
