package com.sylatix.mchipengine.emvtags.models.input;

/**
 * This interface manage the new instances of the Emv tag Objects
 *
 * @param <T> Java type of the value associated with a tag
 */
public interface ModelBuilder<T> {
    /**
     * Each call returns a new instance; Tags creates some only to read their tag.
     */
    EmvInputTagModelBase<T> newInstance();
}
