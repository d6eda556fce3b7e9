package com.sylatix.mpsdk.interfaces;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.AccountType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ProductType;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.UcafVersion;

/**
 * The values a version 1 card profile lacks, used when it is mapped to a version 2 one.
 */
public interface McbpV1ToMcbpV2ProfileMappingDefaults {

    AccountType getAccountType();

    ProductType getProductType();

    UcafVersion getUcafVersion();

    boolean isTransitSupported();

    boolean isUsAipMaskSupported();
}
