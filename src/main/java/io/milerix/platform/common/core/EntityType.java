package io.milerix.platform.common.core;

// the entity types whose jobs the product runs
public enum EntityType {
    /**
     * The tests' job records name these in lower case, as "source" and "pipeline".
     */
    SOURCE,
    PIPELINE
}
