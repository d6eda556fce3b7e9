/*
 * Holds a transaction's EMV input data elements, keyed by tag. TLV objects passed to addModel
 * become typed models when Tags knows a builder for their tag. Otherwise their value bytes go into
 * a second, raw map. Typed models are read back by class, with Tags mapping each model class to
 * its tag: strictly (ModelNotFoundException when absent), as a fresh default instance, or
 * re-encoded as a TLV. Raw values are read back by tag.
 */
package com.sylatix.mchipengine.emvtags;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidInputException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidLengthException;
import com.sylatix.mchipengine.emvtags.exceptions.InvalidTagException;
import com.sylatix.mchipengine.emvtags.exceptions.ModelNotFoundException;
import com.sylatix.mchipengine.emvtags.models.input.AmountOtherModel;
import com.sylatix.mchipengine.emvtags.models.input.AuthorizedAmountModel;
import com.sylatix.mchipengine.emvtags.models.input.CurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.CvmResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.DataAuthenticationCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.EmvInputTagModelBase;
import com.sylatix.mchipengine.emvtags.models.input.IccDynamicNumberModel;
import com.sylatix.mchipengine.emvtags.models.input.MerchantCategoryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.MerchantNameAndLocationModel;
import com.sylatix.mchipengine.emvtags.models.input.MobileSupportIndicatorModel;
import com.sylatix.mchipengine.emvtags.models.input.ModelBuilder;
import com.sylatix.mchipengine.emvtags.models.input.Tags;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCapabilitiesModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalCountryCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalRiskManagementDataModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalTypeModel;
import com.sylatix.mchipengine.emvtags.models.input.TerminalVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionCurrencyCodeModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionDateModel;
import com.sylatix.mchipengine.emvtags.models.input.TransactionTypeModel;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberByteModel;
import com.sylatix.mchipengine.emvtags.models.input.UnpredictableNumberLongModel;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;

import java.util.LinkedHashMap;

public class EmvInputTagManager {
	/**
	 * Typed models keyed by tag, filled by both addModel overloads and read by the class-based
	 * getters.
	 */
	private LinkedHashMap<MChipByteArray, EmvInputTagModelBase> mModels = new LinkedHashMap<MChipByteArray, EmvInputTagModelBase>();
	/**
	 * Value bytes for tags that Tags has no model builder for, read only through getRawModel.
	 * addModel(TlvObject) puts a given tag in just one of the two maps, but
	 * addModel(EmvInputTagModelBase) does not check this map, so a tag can end up in both.
	 */
	private LinkedHashMap<MChipByteArray, MChipByteArray> mRawModels = new LinkedHashMap<MChipByteArray, MChipByteArray>();
	private MChipLogger mLogger = MChipLoggerInstance.getInstance();

	/**
	 * The typed model is created only the first time a tag is seen. After that, a repeated tag
	 * overwrites the earlier value through setValue on the same model object, and a repeated raw
	 * tag simply replaces the stored bytes.
	 */
	public void addModel(TlvObject tlvObject) throws InvalidInputException {
		if (!mModels.containsKey(tlvObject.getTag())) {
			ModelBuilder model = Tags.getInputTagModelBuilder(tlvObject.getTag());

			if (model != null) {
				// The builder's default instance is stored before its value is set, so if setValue
				// below throws, that default model stays in the map for this tag.
				mModels.put(tlvObject.getTag(), model.newInstance());
			} else {
				mRawModels.put(tlvObject.getTag(), tlvObject.getValue());
				mLogger.d("## Setting raw value, tlv=%s", tlvObject.getTag().toHexString() + "|"
						+ tlvObject.getLength().toHexString() + "|" + tlvObject.getValue().toHexString());
			}
		}
		// This is checked again rather than placed in an else, so that a model that already
		// existed and one created just above both get the value; raw tags fail this check.
		if (mModels.containsKey(tlvObject.getTag())) {
			EmvInputTagModelBase model = mModels.get(tlvObject.getTag());
			mLogger.d("## Setting value for model %s, tlv=%s", model.getClass().getSimpleName(), tlvObject.getTag()
					.toHexString() + "|" + tlvObject.getLength().toHexString() + "|" + tlvObject.getValue().toHexString());

			model.setValue(tlvObject.getValue());
		}
	}

	/**
	 * Stores the model under its own tag, replacing any model already held for that tag; the
	 * model's value is kept as is and the raw map is left untouched.
	 */
	public void addModel(EmvInputTagModelBase model) {
		MChipByteArray modelTag = model.getTag();

		mModels.put(modelTag, model);
		mLogger.d("## Adding new model %s, tag %s, value %s", model.getClass().getSimpleName(), modelTag,
				model.getValue());
	}

	@SuppressWarnings("unchecked")
	private <T extends EmvInputTagModelBase> T getModel(Class<T> clazz) throws ModelNotFoundException {
		// Tags maps the model class to its tag, which is the key used in mModels.
		MChipByteArray tag = Tags.getTag(clazz);

		if (mModels.containsKey(tag)) {
			// Returns the stored instance itself, so changes the caller makes to it are seen by
			// later lookups.
			return (T) mModels.get(tag);
		} else {
			mLogger.w("## Model %s with tag %s not found", clazz.getSimpleName(), tag);
			throw new ModelNotFoundException();
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends EmvInputTagModelBase> T getModelOrDefault(Class<T> clazz) {
		MChipByteArray tag = Tags.getTag(clazz);

		if (mModels.containsKey(tag)) {
			return (T) mModels.get(tag);
		} else {
			mLogger.w("## Model %s with tag %s not found. Returning default model.", clazz.getSimpleName(), tag);
			return (T) Tags.getInputTagModelBuilder(tag).newInstance();
		}
	}

	@SuppressWarnings("unchecked")
	public <T extends EmvInputTagModelBase> T getDefault(Class<T> clazz) {
		// Ignores the stored models and always builds a fresh instance from the class-keyed
		// builder.
		return (T) Tags.getInputTagModelBuilder(clazz).newInstance();
	}

	/**
	 * Re-encodes a typed model as a TLV from its tag and current raw value. Tags held only in the
	 * raw map cannot be reached here and raise ModelNotFoundException.
	 */
	public TlvObject getTlv(Class<? extends EmvInputTagModelBase> clazz) throws ModelNotFoundException,
			InvalidInputException, InvalidLengthException, InvalidTagException {
		MChipByteArray tag = Tags.getTag(clazz);
		if (mModels.containsKey(tag)) {
			return new TlvObject(tag, mModels.get(tag).getRawValue());
		} else {
			mLogger.w("## Model %s with tag %s not found", clazz.getSimpleName(), tag);
			throw new ModelNotFoundException();
		}

	}

	/**
	 * Returns null, after logging a warning, when the tag was never stored as raw bytes, including
	 * tags that have a typed model instead.
	 */
	public MChipByteArray getRawModel(MChipByteArray tag) {
		MChipByteArray mChipByteArray = mRawModels.get(tag);
		if (mChipByteArray == null) {
			mLogger.w("## Raw model for tag %s not found", tag);
		}
		return mChipByteArray;
	}

	/**
	 * Each getter below is a typed shortcut for getModel, throwing ModelNotFoundException when no
	 * TLV or model with that class's tag has been added.
	 */
	public AuthorizedAmountModel getAuthorizedAmount() throws ModelNotFoundException {
		return getModel(AuthorizedAmountModel.class);
	}

	public AmountOtherModel getAmountOther() throws ModelNotFoundException {
		return getModel(AmountOtherModel.class);
	}

	public CurrencyCodeModel getCurrencyCode() throws ModelNotFoundException {
		return getModel(CurrencyCodeModel.class);
	}
	
	public TransactionCurrencyCodeModel getTransactionCurrencyCode() throws ModelNotFoundException {
		return getModel(TransactionCurrencyCodeModel.class);
	}

	public TerminalTypeModel getTerminalType() throws ModelNotFoundException {
		return getModel(TerminalTypeModel.class);
	}

	public TerminalRiskManagementDataModel getTerminalRiskManagementData() throws ModelNotFoundException {
		return getModel(TerminalRiskManagementDataModel.class);
	}

	public TerminalCountryCodeModel getTerminalCountryCode() throws ModelNotFoundException {
		return getModel(TerminalCountryCodeModel.class);
	}

	public TransactionTypeModel getTransactionType() throws ModelNotFoundException {
		return getModel(TransactionTypeModel.class);
	}

	public MerchantCategoryCodeModel getMerchantCategoryCode() throws ModelNotFoundException {
		return getModel(MerchantCategoryCodeModel.class);
	}

	public MobileSupportIndicatorModel getMobileSupportIndicator() throws ModelNotFoundException {
		return getModel(MobileSupportIndicatorModel.class);
	}

	public UnpredictableNumberByteModel getUnpredictableNumberByte() throws ModelNotFoundException {
		return getModel(UnpredictableNumberByteModel.class);
	}
	
	public UnpredictableNumberLongModel getUnpredictableNumberLong() throws ModelNotFoundException {
		return getModel(UnpredictableNumberLongModel.class);
	}

	public TransactionDateModel getTransactionDate() throws ModelNotFoundException {
		return getModel(TransactionDateModel.class);
	}

	public TerminalVerificationResultsModel getTerminalVerificationResults() throws ModelNotFoundException {
		return getModel(TerminalVerificationResultsModel.class);
	}

	public DataAuthenticationCodeModel getDataAuthenticationCode() throws ModelNotFoundException {
		return getModel(DataAuthenticationCodeModel.class);
	}
	
	public IccDynamicNumberModel getIccDynamicNumber() throws ModelNotFoundException {
		return getModel(IccDynamicNumberModel.class);
	}
	
	public CvmResultsModel getCvmResults() throws ModelNotFoundException {
		return getModel(CvmResultsModel.class);
	}

	public TerminalCapabilitiesModel getTerminalCapabilities() throws ModelNotFoundException {
		return getModel(TerminalCapabilitiesModel.class);
	}

	public MerchantNameAndLocationModel getMerchantNameAndLocation() throws ModelNotFoundException {
		return getModel(MerchantNameAndLocationModel.class);
	}
}
