package com.sylatix.upgrade.card.profile;

import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.BusinessLogicModule;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MChipCvmIssuerOptions;
import com.sylatix.upgrade.mcbp.componentinterface.oneone.cardprofile.MagstripeCvmIssuerOptions;

import java.io.Serializable;

/**
 * Class holding the business logic settings of the card.
 */
public class SdkCoreBusinessLogicModuleImpl implements BusinessLogicModule, Serializable {

    private static final long serialVersionUID = 1L;

    private int cvmResetTimeout;
    private int dualTapResetTimeout;
    private byte[] applicationLifeCycleData;
    private byte[] cardLayoutDescription;
    private byte[] securityWord;
    private String[] cardholderValidators;
    private MChipCvmIssuerOptions mchipCvmIssuerOptions;
    private MagstripeCvmIssuerOptions magstripeCvmIssuerOptions;

    /**
     * Create a SdkCoreBusinessLogicModuleImpl object from interface.
     * @param businessLogicModule BusinessLogicModule
     */
    public SdkCoreBusinessLogicModuleImpl(BusinessLogicModule businessLogicModule) {
        this.cvmResetTimeout = businessLogicModule.getCvmResetTimeout();
        this.dualTapResetTimeout = businessLogicModule.getDualTapResetTimeout();
        this.applicationLifeCycleData = businessLogicModule.getApplicationLifeCycleData();
        this.cardLayoutDescription = businessLogicModule.getCardLayoutDescription();
        this.securityWord = businessLogicModule.getSecurityWord();
        this.cardholderValidators = businessLogicModule.getCardholderValidators();
        this.mchipCvmIssuerOptions =
                new SdkCoreMChipCvmIssuerOptionsImpl(businessLogicModule.getMchipCvmIssuerOptions());
        this.magstripeCvmIssuerOptions =
                new SdkCoreMagstripeCvmIssuerOptionsImpl(businessLogicModule.getMagstripeCvmIssuerOptions());
    }

    @Override
    public int getCvmResetTimeout() {
        return cvmResetTimeout;
    }

    @Override
    public int getDualTapResetTimeout() {
        return dualTapResetTimeout;
    }

    @Override
    public byte[] getApplicationLifeCycleData() {
        return applicationLifeCycleData;
    }

    @Override
    public byte[] getCardLayoutDescription() {
        return cardLayoutDescription;
    }

    @Override
    public byte[] getSecurityWord() {
        return securityWord;
    }

    @Override
    public String[] getCardholderValidators() {
        return cardholderValidators;
    }

    @Override
    public MChipCvmIssuerOptions getMchipCvmIssuerOptions() {
        return mchipCvmIssuerOptions;
    }

    @Override
    public MagstripeCvmIssuerOptions getMagstripeCvmIssuerOptions() {
        return magstripeCvmIssuerOptions;
    }
}
