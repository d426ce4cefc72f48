package moe.garrilio;

import config.ConfigHolder;

import logging.Logger;

import model.IntegrationMeta;

import sdk.CoreInstance;

/**
 * IntegrationHelper : sets integration related data on the SDK.
 */
public class IntegrationHelper {

    /**
     * Sets the Integration Meta; null is ignored.
     *
     * @param integrationMeta integration Meta to store
     */
    public static void setIntegrationMeta(IntegrationMeta integrationMeta) {

        // A null meta returns early and leaves any stored meta unchanged.
        if (integrationMeta == null) {
            return;
        }

        // Failures while storing are logged, not thrown, so the caller never sees an exception.
        try {
            Logger.verbose("Core_MoEIntegrationHelper setIntegrationMeta() : Meta: " + integrationMeta);
            ConfigHolder.getInstance().setIntegrationMeta(integrationMeta);
        } catch (Exception e) {
            Logger.error("Core_MoEIntegrationHelper setIntegrationMeta() : ", e);
        }
    }

    /**
     * Sets the core instance; null is ignored.
     *
     * @param coreInstance instance to store
     */
    public static void setCoreInstance(CoreInstance coreInstance) {
        // Only a non-null instance is stored; null keeps the previous one.
        if (coreInstance != null) {
            com.moengage.core.CoreInstanceHolder.getInstance().coreInstance = coreInstance;
        }
    }

}
