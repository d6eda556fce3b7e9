/*
 * Parses the DSRP or QRC country code bytes as a hexadecimal integer and rejects values outside 0
 * to 999, or bytes that fail to parse. Scopes other than DSRP and QRC, and absent QRC codes, leave
 * the code at 0 and pass.
 */
package com.sylatix.mchipengine.assessment.checks.pre;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.QrcTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MchipQrcInputData;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class ensures that the country code is within the acceptable range (0 to
 * 999). If the code is invalid or cannot be parsed, the transaction fails
 * validation.
 */

public class CountryCodeCheck extends AssessmentCheck {

	@Override
	public List<Reason> performCheck(TransactionContext transactionContext) {

		List<Reason> reasons = new ArrayList<>();
		// Zero is the default that passes the range test when nothing is parsed.
		long countryCode = 0;
		try {
			if (transactionContext.getCredentialsScope() == CredentialsScope.DSRP) {
				byte[] countryCodeBytes = ((DsrpTransactionContext) transactionContext).getDsrpInputData()
						.getCountryCode();
				// A missing DSRP country code returns an empty list at once and skips the range
				// test.
				if (countryCodeBytes == null) {
					return reasons;
				}
				// The hex string is read as base 16; e.g. bytes 0x03 0xE7 become "03E7", which is
				// 999 and passes, while 0x04 0x00 gives 1024 and fails.
				countryCode = Integer.valueOf(MChipByteArray.of(countryCodeBytes).toHexString(), 16);
			}
			if (transactionContext.getCredentialsScope() == CredentialsScope.QRC) {
				MchipQrcInputData mchipQrcInputData = ((QrcTransactionContext) transactionContext).getQrcInputData();
				if (mchipQrcInputData.getCountryCode() != null && mchipQrcInputData.getCountryCode().length > 0) {
					countryCode = Integer.valueOf(MChipByteArray.of(mchipQrcInputData.getCountryCode()).toHexString(),
							16);
				}
			}
		} catch (NumberFormatException e) {
			// After a parse failure countryCode stays 0, so the range test below adds no second
			// reason.
			reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
		}
		if (countryCode < 0 || countryCode > 999) {
			reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
		}
		return reasons;
	}
}
