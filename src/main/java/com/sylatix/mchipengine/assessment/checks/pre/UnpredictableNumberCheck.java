/*
 * For DSRP scope, parses the unpredictable number bytes as a hexadecimal long and fails the check
 * when the value is zero, at least MAX_RANGE, or unparsable. Other scopes always pass with an
 * empty list.
 */
package com.sylatix.mchipengine.assessment.checks.pre;

import com.sylatix.mchipengine.assessment.checks.AssessmentCheck;
import com.sylatix.mchipengine.transactionmanagement.context.DsrpTransactionContext;
import com.sylatix.mchipengine.transactionmanagement.context.TransactionContext;
import com.sylatix.mchipengine.transactionmanagement.models.MChipDsrpInputData;
import com.sylatix.mchipengine.utils.MChipByteArray;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.CredentialsScope;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.Reason;

import java.util.ArrayList;
import java.util.List;

/**
 * 
 * This class checks that the unpredictable number is within the valid range (1
 * to 4294967294). An unpredictable number outside this range (or one that
 * cannot be parsed) will cause the check to fail.
 * 
 */
public class UnpredictableNumberCheck extends AssessmentCheck {

	/**
	 * Because the comparison below is inclusive, this bound itself is rejected, so the accepted
	 * values run from 1 to 4294967294.
	 */
	private static final long MAX_RANGE = 4294967295L;

	@Override
	public List<Reason> performCheck(TransactionContext transactionContext) {

		List<Reason> reasons = new ArrayList<>();

		try {

			if (transactionContext.getCredentialsScope() == CredentialsScope.DSRP) {
				MChipDsrpInputData mchipDsrpInputData = ((DsrpTransactionContext) transactionContext)
						.getDsrpInputData();

				long unpredictableNumber = Long
						.valueOf(MChipByteArray.of(mchipDsrpInputData.getUnpredictableNumber()).toHexString(), 16);

				// E.g. bytes FF FF FF FF parse to 4294967295, equal to MAX_RANGE, and fail, while
				// FF FF FF FE parse to 4294967294 and pass.
				if (unpredictableNumber == 0 || unpredictableNumber >= MAX_RANGE) {
					reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
				}
			}
			
		} catch (NumberFormatException e) {
			// A hex string too long to fit in a long throws NumberFormatException and lands here,
			// giving the same single reason.
			reasons.add(Reason.TRANSACTION_CONDITIONS_NOT_ALLOWED);
		}

		return reasons;
	}
}
