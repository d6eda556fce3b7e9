package com.sylatix.mchipengine.walletinterface.walletprofile;

/**
 * Track data of the magstripe profile; the engine takes the tracks from the records.
 */
public interface TrackConstructionData {
}
