/*
 * Holds one MetadataService, built by reflection from the class named in the configs. getJob and
 * getJobSummaryDAO return that same instance and return null until getInstance has run. Each
 * getInstance call builds a new service and replaces the stored one.
 */
package io.milerix.metadata.repo.impl;

import com.google.common.base.Throwables;

import io.milerix.dispatcher.ConfigConstants;
import io.milerix.dispatcher.Constants;
import io.milerix.metadata.service.MetadataService;

import java.lang.reflect.InvocationTargetException;
import java.util.Properties;

public class MetadataAccessFactory {

    private static MetadataService metadataService;

    public static MetadataService getInstance(Properties configs) {
        String className = configs.getProperty(ConfigConstants.METADATA_SERVICE_IMPLEMENTATION_CLASS,
                Constants.DEFAULT_METADATA_SERVICE_IMPLEMENTATION_CLASS);
        try {
            // The named class needs a public constructor that takes a Properties argument.
            metadataService = (MetadataService) Class.forName(className).getConstructor(Properties.class).newInstance(configs);
        } catch (InvocationTargetException e) {
            // A constructor failure is unwrapped. An unchecked cause is rethrown as it is, and a
            // checked one, such as the JDBC service's SQLException, is wrapped in
            // IllegalStateException.
            Throwables.throwIfUnchecked(e.getCause());
            throw new IllegalStateException(e.getCause());
        } catch (ReflectiveOperationException e) {
            // Covers a class that is not found, has no such constructor, or cannot be
            // instantiated.
            throw new IllegalStateException("Can not create metadata service " + className, e);
        }
        return metadataService;
    }

    public static MetadataService getJob() {
        return metadataService;
    }

    public static MetadataService getJobSummaryDAO() {
        return metadataService;
    }
}
