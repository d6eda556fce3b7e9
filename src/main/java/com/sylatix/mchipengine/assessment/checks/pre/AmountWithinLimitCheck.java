package com.sylatix.mchipengine.assessment.checks.pre;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.transactionmanagement.models.MchipQrcInputData;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class validates the transaction amount to ensure it is within the
 * acceptable limits. The maximum permitted transaction amount is 999999999999.
 * Any transaction exceeding this limit, or having an amount that cannot be
 * parsed into a long, is considered invalid. A DSRP amount must also be greater
 * than zero.
 */
public class AmountWithinLimitCheck extends AssessmentCheck {

	private static final long MAX_AMOUNT = 999999999999L;

	@Override
	public List<Reason> performCheck(TransactionContext transactionContext) {
		List<Reason> reasons = new ArrayList<>();
		if (transactionContext.getCredentialsScope() == CredentialsScope.DSRP) {
			// The cast relies on a DSRP scope always coming with a DsrpTransactionContext.
			MChipDsrpInputData mchipDsrpInputData = ((DsrpTransactionContext) transactionContext)
					.getDsrpInputData();
			try {
				// The bytes become a hex string parsed in base 16, e.g. {0x01, 0x00} gives "0100",
				// which is 256. A value above Long.MAX_VALUE, such as 8 bytes starting 0x80,
				// throws NumberFormatException, caught below.
				long transactionAmount = Long
						.valueOf(MChipByteArray.of(mchipDsrpInputData.getAmount()).toHexString(), 16);
				// DSRP rejects zero; the QRC branch below accepts it.
				if (transactionAmount <= 0 || transactionAmount > MAX_AMOUNT) {
					reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
				}
			} catch (NumberFormatException e) {
				reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
			}
		}
		if (transactionContext.getCredentialsScope() == CredentialsScope.QRC) {
			MchipQrcInputData qrcInputData = ((QrcTransactionContext) transactionContext).getQrcInputData();
			try {
				// A null or empty QRC amount is not checked and passes.
				if (qrcInputData.getAmount() != null && qrcInputData.getAmount().length > 0) {
					long transactionAmount = Long.valueOf(MChipByteArray.of(qrcInputData.getAmount()).toHexString(),
							16);
					if (transactionAmount < 0L || transactionAmount > MAX_AMOUNT) {
						reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
					}
				}
			} catch (NumberFormatException e) {
				reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
			}
		}
		return reasons;
	}

}
