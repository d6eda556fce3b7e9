package com.sylatix.mpsdk.componentinterface;

/**
 * The data used to build a magnetic stripe track in a contactless transaction.
 */
public interface TrackConstructionData {

    byte[] getPCvc3();

    byte[] getPUnAtc();

    byte[] getNAtc();

    byte[] getTrackData();
}
