package com.sylatix.mpsdk.card.profile.v1;

/**
 * JSON form of the business logic module of a version 1 card profile.
 */
public class BusinessLogicModuleV1Json {

    public int cvmResetTimeout;

    public int dualTapResetTimeout;
}
