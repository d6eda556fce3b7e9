/*
 * Parses the DSRP or QRC currency code bytes as a hexadecimal integer and fails the check when
 * parsing throws or the result lies outside 0 to 999. Scopes other than DSRP and QRC, and null or
 * empty QRC codes, leave the code at 0, which passes.
 */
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
 * This class checks that the currency code is valid. The currency code must be
 * between 0 and 999. Any code outside this range or any parsing error results
 * in a failed check.
 * 
 * 
 */
public class CurrencyCodeCheck extends AssessmentCheck {

	@Override
	public List<Reason> performCheck(TransactionContext transactionContext) {

		List<Reason> reasons = new ArrayList<>();
		int currencyCode = 0;

		try {
			if (transactionContext.getCredentialsScope() == CredentialsScope.DSRP) {
				MChipDsrpInputData mchipDsrpInputData = ((DsrpTransactionContext) transactionContext)
						.getDsrpInputData();

				// The bytes' hex string is parsed in base 16; e.g. 0x01 0x00 reads "0100", which
				// is 256 and passes, while 0x09 0x78 is 2424 and fails.
				currencyCode = Integer.valueOf(MChipByteArray.of(mchipDsrpInputData.getCurrencyCode()).toHexString(),
						16);

			}
			if (transactionContext.getCredentialsScope() == CredentialsScope.QRC) {
				MchipQrcInputData qrcInputData = ((QrcTransactionContext) transactionContext).getQrcInputData();
				// A null or empty QRC currency code is skipped, so it counts as 0 and passes.
				if (qrcInputData.getCurrencyCode() != null && qrcInputData.getCurrencyCode().length > 0) {
					currencyCode = Integer.valueOf(MChipByteArray.of(qrcInputData.getCurrencyCode()).toHexString(), 16);
				}
			}
		} catch (NumberFormatException e) {
			// A hex string too large for an int throws here, and currencyCode stays 0, so only
			// this one reason is added.
			reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
		}

		// Zero passes this test, so the default value never causes a failure by itself.
		if (currencyCode > 999 || currencyCode < 0) {
			reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);

		}

		return reasons;
	}
}
