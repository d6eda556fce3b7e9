package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

/**
 * This abstract class represents the base class of any type of model objects
 * sent to the MChipEngine
 *
 * @param <T> Java type of the value associated with a tag
 */
public abstract class EmvInputTagModelBase<T> {

    /**
     * Typed form of the value, set by subclasses; null until they set it.
     */
    protected T mValue;

    protected MChipByteArray mRawValue;

    /**
     * Returns the value as a T value
     *
     * @return
     * <code>T</code>
     */
    public T getValue() {
        return mValue;
    }

    /**
     * Sets the raw value as parameter
     *
     * @param newValue new raw value that will be set
     * @throws InvalidInputException if the value is invalid
     */
    public void setValue(MChipByteArray newValue) throws InvalidInputException {
        // Subclass overrides call this first to store the raw form, then set the typed value
        // themselves.
        mRawValue = MChipByteArray.of(newValue);
    }

    /**
     * Sets the T value based on the child classes (after the conversions to
     * T value have been executed)
     *
     * @param newValue T value
     */
    protected void setProtectedValue(T newValue) {
        mValue = newValue;
    }

    /**
     * Returns the MChipByteArray value for this tag
     *
     * @return
     * <code>MChipByteArray</code>
     */
    public MChipByteArray getRawValue() {
        return mRawValue;
    }

    /**
     * Returns the EMV tag associated with this object
     *
     * @return
     * <code>MChipByteArray</code>
     */
    public abstract MChipByteArray getTag();

    @Override
    public String toString() {
        // mRawValue must be set; the hex goes only to the debug log, and the returned string is
        // just the class name.
        MChipLoggerInstance.getInstance().d("[%s: %s]", getClass().getSimpleName(), mRawValue.toHexString());
        return getClass().getSimpleName();
    }
}
