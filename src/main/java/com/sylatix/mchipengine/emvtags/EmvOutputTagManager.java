/*
 * Collects the data a transaction produces for output: raw TLV objects keyed by tag, plus four
 * typed output models held in fields. The TLV map is filled through addModel and read back by tag,
 * as for the application interchange profile. The typed models stay null until their initialize or
 * set method runs, so callers must call that before reading. The POS cardholder interaction
 * information is built from the CDCVM result and the wallet advice, with at most one indicator set
 * per advice case.
 */
package com.sylatix.mchipengine.emvtags;

import com.sylatix.mchipengine.MChipLogger;
import com.sylatix.mchipengine.apduprocessing.responses.GetProcessingOptionsResponseApdu;
import com.sylatix.mchipengine.assessment.CdCvmResult;
import com.sylatix.mchipengine.assessment.MchipAdviceAndReasons;
import com.sylatix.mchipengine.emvtags.models.output.ApplicationTransactionCounter;
import com.sylatix.mchipengine.emvtags.models.output.CardVerificationResultsModel;
import com.sylatix.mchipengine.emvtags.models.output.CryptogramInformationData;
import com.sylatix.mchipengine.emvtags.models.output.PosCardholderInteractionInformation;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.utils.MChipLoggerInstance;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Advice;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.LinkedHashMap;
import java.util.List;

public class EmvOutputTagManager {
	/**
	 * Keyed by tag; a later TLV with the same tag replaces the earlier one.
	 */
	private LinkedHashMap<MChipByteArray, TlvObject> mTagMap;

	private MChipLogger mLogger = MChipLoggerInstance.getInstance();

	private CardVerificationResultsModel mCardVerificationResultsModel;
	private CryptogramInformationData mCryptogramInformationData;
	private PosCardholderInteractionInformation mPosCardholderInteractionInformation;
	private ApplicationTransactionCounter mApplicationTransactionCounter;

	public EmvOutputTagManager() {
		mTagMap = new LinkedHashMap<MChipByteArray, TlvObject>();
	}

	public void addModel(TlvObject tlvObject) {
		mLogger.d("##O# Setting raw value, tlv=%s", tlvObject);
		mTagMap.put(tlvObject.getTag(), tlvObject);
	}

	private TlvObject getByTag(MChipByteArray tag) {
		return mTagMap.get(tag);
	}

	/**
	 * Returns null when no TLV with the AIP tag has been added.
	 */
	public TlvObject getApplicationInterchangeProfile() {
		return getByTag(GetProcessingOptionsResponseApdu.APPLICATION_INTERCHANGE_PROFILE_AIP);
	}

	/**
	 * Replaces any earlier model, so each call starts again from the given issuer application
	 * data.
	 */
	public void initializeCardVerificationResultsModel(MChipByteArray issuerApplicationData) {
		mCardVerificationResultsModel = new CardVerificationResultsModel(issuerApplicationData);
	}

	public CardVerificationResultsModel getCardVerificationResultsModel() {
		return mCardVerificationResultsModel;
	}

	public void initializeCryptogramInformationData() {
		mCryptogramInformationData = new CryptogramInformationData();
	}

	public CryptogramInformationData getCryptogramInformationData() {
		return mCryptogramInformationData;
	}

	/**
	 * Clears the information rather than building an empty object, so the getter returns null
	 * after this call.
	 */
	public void initializePosCardholderInteractionInformation() {
		mPosCardholderInteractionInformation = null;
	}

	public void initializePosCardholderInteractionInformation(CdCvmResult cdCvmResult, Advice walletAdvice,
			MchipAdviceAndReasons masterCardMchipAdviceAndReasons) {

		mPosCardholderInteractionInformation = new PosCardholderInteractionInformation();
		// walletAdvice must not be null, because a switch on a null enum throws
		// NullPointerException. The advice-and-reasons object is read only in the DECLINE case.
		// Any other advice leaves the fresh object with no indicator set.
		switch (walletAdvice) {
			case PROCEED:
				indicateIfOfflinePinVerificationSuccessful(cdCvmResult);
				break;
			case DECLINE:
				List<Reason> reasonList = masterCardMchipAdviceAndReasons.getReasons();
				// A null reason list is treated as having no reasons, so no indicator is set.
				if (reasonList != null && reasonList.contains(Reason.CONTEXT_NOT_MATCHING)) {
					mPosCardholderInteractionInformation.indicateContextIsConflicting();
				}
				break;
			case TRY_AGAIN:
				mPosCardholderInteractionInformation.indicateCdCvmRequired();
				break;
			default:
				break;
		}
	}

	/**
	 * Indicates offline PIN verification successful when the CDCVM succeeded or was forced to success.
	 */
	private void indicateIfOfflinePinVerificationSuccessful(CdCvmResult cdCvmResult) {
		if (cdCvmResult == CdCvmResult.CDCVM_SUCCESSFUL || cdCvmResult == CdCvmResult.CDCVM_FORCED_TO_SUCCESSFUL) {
			mPosCardholderInteractionInformation.indicateOfflinePinVerificationSuccessful();
		}
	}

	public PosCardholderInteractionInformation getPosCardholderInteractionInformation() {
		return mPosCardholderInteractionInformation;
	}

	public void setApplicationTransactionCounter(ApplicationTransactionCounter applicationTransactionCounter) {
		mApplicationTransactionCounter = applicationTransactionCounter;
	}

	public ApplicationTransactionCounter getApplicationTransactionCounter() {
		return mApplicationTransactionCounter;
	}
}
