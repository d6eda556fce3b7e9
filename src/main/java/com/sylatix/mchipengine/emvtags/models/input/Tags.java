/*
 * A registry that maps each input model class to its builder, filled once by the static block when
 * the enum class initialises. Lookups go either by class, returning the builder or its tag, or by
 * tag bytes, which checks the tag of a fresh instance from each builder. Each path returns null
 * for a key it does not know.
 */
package com.sylatix.mchipengine.emvtags.models.input;

import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Represents an ENUM of the Input Tags that the Mchip Engine should expect
 */
public enum Tags {
    /**
     * The enum has no constants and serves only as a holder for the static lookups.
     */
    ;
    /**
     * Keyed by model class, so each class maps to exactly one builder; the raw ModelBuilder type
     * lets builders of any value type share the map.
     */
    private static HashMap<Class<?>, ModelBuilder> sInputTagsMap = new HashMap<Class<?>, ModelBuilder>();

    /*
     *  Maps each input model class to the builder of its instances.
     */
    static {
        sInputTagsMap.put(AuthorizedAmountModel.class, AuthorizedAmountModel.getBuilder());
        sInputTagsMap.put(AmountOtherModel.class, AmountOtherModel.getBuilder());
        sInputTagsMap.put(CurrencyCodeModel.class, CurrencyCodeModel.getBuilder());
        sInputTagsMap.put(MerchantCategoryCodeModel.class, MerchantCategoryCodeModel.getBuilder());
        sInputTagsMap.put(MobileSupportIndicatorModel.class, MobileSupportIndicatorModel.getBuilder());
        sInputTagsMap.put(TerminalCountryCodeModel.class, TerminalCountryCodeModel.getBuilder());
        sInputTagsMap.put(TerminalRiskManagementDataModel.class, TerminalRiskManagementDataModel.getBuilder());
        sInputTagsMap.put(TerminalTypeModel.class, TerminalTypeModel.getBuilder());
        sInputTagsMap.put(TransactionCurrencyCodeModel.class, TransactionCurrencyCodeModel.getBuilder());
        sInputTagsMap.put(TransactionDateModel.class, TransactionDateModel.getBuilder());
        sInputTagsMap.put(TransactionTypeModel.class, TransactionTypeModel.getBuilder());
        sInputTagsMap.put(UnpredictableNumberByteModel.class, UnpredictableNumberByteModel.getBuilder());
        sInputTagsMap.put(UnpredictableNumberLongModel.class, UnpredictableNumberLongModel.getBuilder());
        sInputTagsMap.put(TerminalVerificationResultsModel.class, TerminalVerificationResultsModel.getBuilder());
        sInputTagsMap.put(DataAuthenticationCodeModel.class, DataAuthenticationCodeModel.getBuilder());
        sInputTagsMap.put(IccDynamicNumberModel.class, IccDynamicNumberModel.getBuilder());
        sInputTagsMap.put(CvmResultsModel.class, CvmResultsModel.getBuilder());
        sInputTagsMap.put(TerminalCapabilitiesModel.class, TerminalCapabilitiesModel.getBuilder());
        sInputTagsMap.put(MerchantNameAndLocationModel.class, MerchantNameAndLocationModel.getBuilder());
    }

    /**
     * Returns the tag that is associated with the class used as parameter
     *
     * @param modelClass model class to look up
     * @return tag associated with the class, or null if the class is unknown
     */
    public static MChipByteArray getTag(Class<?> modelClass) {
        // An unknown or null class gives null here, which is passed on to the caller.
        ModelBuilder emvInputTagModelBase = sInputTagsMap.get(modelClass);

        if (emvInputTagModelBase == null) {
            return null;
        }

        // The tag is read from a throwaway instance; for models whose constructor calls setValue,
        // building it also runs that code.
        return emvInputTagModelBase.newInstance().getTag();
    }

    public static ModelBuilder getInputTagModelBuilder(Class<?> modelClass) {
        return sInputTagsMap.get(modelClass);
    }

    public static ModelBuilder getInputTagModelBuilder(MChipByteArray inputTag) {
        // This is a linear scan that builds one instance per entry, and HashMap order is
        // unspecified. If two builders ever gave equal tags, which one is returned would not be
        // fixed.
        for (Map.Entry<Class<?>, ModelBuilder> entry : sInputTagsMap.entrySet()) {
            if (entry.getValue().newInstance().getTag().equals(inputTag)) {
                return entry.getValue();
            }
        }

        // No builder produced an equal tag, so the tag is unknown.
        return null;
    }
}
