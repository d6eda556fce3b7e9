/*
 * Decides whether the card profile's decline conditions forbid the current transaction, returning
 * an empty list when it is allowed or a single TRANSACTION_CONDITIONS_NOT_ALLOWED reason when it
 * is not. For contactless scope it takes decline data from the alternate or primary AID, as the
 * extended information manager reports. In magstripe mode it tests one bit of the PPMS decline
 * conditions. Otherwise it intersects the decline bytes with the card verification results. DSRP
 * scope, and any other scope through the QRC profile data, use their own decline conditions with
 * the same CVR comparison, and absent decline data leaves the transaction allowed.
 */
package com.sylatix.mchipengine.assessment.checks.in;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.emvtags.models.output.CardVerificationResultsModel;
import com.sylatix.mchipengine.extendedtransactioninformation.ContactlessExtendedInformationManager;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.ConditionsOfUse;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * Check if transaction conditions allowed
 */
public class TransactionConditionsAllowedCheck extends AssessmentCheck {

	/**
	 * Performs CIAC (Card Issuer Action Codes) Decline check
	 * 
	 * @param transactionContext
	 * @return a list of reasons
	 */
	@Override
	public List<Reason> performCheck(TransactionContext transactionContext) {
		// The CVR model is read once here and reused by every CVR comparison below, so it must
		// already hold this transaction's results.
		CardVerificationResultsModel cardVerificationResultsModel = transactionContext.getEmvOutputTagManager()
				.getCardVerificationResultsModel();
		if (transactionContext.getCredentialsScope() == CredentialsScope.CONTACTLESS) {
			MChipByteArray ciacDecline, ciacDeclineOnPpms;
			// The cast relies on a contactless context carrying a
			// ContactlessExtendedInformationManager, and the selected AID decides which profile's
			// decline data applies.
			if (((ContactlessExtendedInformationManager) transactionContext.getExtendedInformationManager())
					.isAlternateAidSelected()) {
				ciacDecline = transactionContext.getCardProfile().getContactlessData().getAlternateAidData()
						.getDeclineConditions();
				ciacDeclineOnPpms = transactionContext.getCardProfile().getContactlessData().getAlternateAidData()
						.getDeclineConditionsOnPpms();
			} else {
				ciacDecline = transactionContext.getCardProfile().getContactlessData().getPrimaryAidData()
						.getDeclineConditions();
				ciacDeclineOnPpms = transactionContext.getCardProfile().getContactlessData().getPrimaryAidData()
						.getDeclineConditionsOnPpms();
			}
			// A set bit means decline: bit 0x04 for international and bit 0x02 for domestic, so a
			// first byte of 0x06 declines both while 0x04 declines only international
			// transactions.
			if (transactionContext.isMagstripe() && ciacDeclineOnPpms != null) {
				boolean isInternational = (transactionContext.getExtendedInformationManager()
						.isInternationalTransaction() == ConditionsOfUse.INTERNATIONAL);
				if (isInternational) {
					return buildReasons((ciacDeclineOnPpms.getByte(0) & 0x04) != 0x04);
				} else {
					return buildReasons((ciacDeclineOnPpms.getByte(0) & 0x02) != 0x02);
				}
			}
			// Magstripe with no PPMS data reaches this point but skips the CVR test, so it ends
			// allowed below.
			if (!transactionContext.isMagstripe()) {
				if (ciacDecline != null) {
					return buildReasons(!isCiacDeclineMatchFound(ciacDecline, cardVerificationResultsModel));
				}
			}
		} else if (transactionContext.getCredentialsScope() == CredentialsScope.DSRP) {
			MChipByteArray ciacDecline = transactionContext.getCardProfile().getDsrpData().getDeclineConditions();
			if (ciacDecline != null) {
				return buildReasons(!isCiacDeclineMatchFound(ciacDecline, cardVerificationResultsModel));
			}
		} else {
			MChipByteArray ciacDecline = transactionContext.getCardProfile().getQrcData().getDeclineConditions();
			if (ciacDecline != null) {
				return buildReasons(!isCiacDeclineMatchFound(ciacDecline, cardVerificationResultsModel));
			}
		}

		// Reached whenever no decline data applied, so the check passes by default.
		return buildReasons(true);
	}

	/**
	 * Check whether any CIAC decline bit is also set in the CVR, starting at CVR
	 * byte 3
	 * 
	 * @param ciacDecline            ciac decline byte array
	 * @param cardVerificationResult cvr model
	 * @return boolean value
	 */
	private boolean isCiacDeclineMatchFound(MChipByteArray ciacDecline,
			CardVerificationResultsModel cardVerificationResult) {
		// Decline byte i lines up with CVR byte 3 + i, so the CVR must be at least 3 + length
		// bytes long; e.g. decline 0x10 against CVR byte 3 of 0x30 gives 0x10, a match.
		MChipByteArray cvrValue = cardVerificationResult.getValue();
		for (int i = 0; i < ciacDecline.getLength(); i++) {
			if ((cvrValue.getByte(3 + i) & ciacDecline.getByte(i)) != 0x00) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Build reasons
	 * 
	 * @param areTransactionConditionsAllowed flag indicating Transaction Conditions
	 *                                        Allowed.
	 * @return a list of Reason
	 */
	private List<Reason> buildReasons(boolean areTransactionConditionsAllowed) {
		// A new list is built on each call, so callers may add to it freely.
		List<Reason> reasons = new ArrayList<>();
		if (!areTransactionConditionsAllowed) {
			reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
		}
		return reasons;
	}
}
