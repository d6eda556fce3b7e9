package com.sylatix.mchipengine.cryptogram;

/**
 * A cryptogram could not be built.
 */
public class CryptogramGenerationException extends Exception {
}
