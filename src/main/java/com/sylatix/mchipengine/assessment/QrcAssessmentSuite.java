/*
 * Runs four pre-assessments on the amount, country, currency and date, then the
 * allowed-conditions, consent and credentials checks.
 */
package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.checks.in.ConsentCheck;
import com.sylatix.mchipengine.assessment.checks.in.CredentialsAvailableCheck;
import com.sylatix.mchipengine.assessment.checks.in.TransactionConditionsAllowedCheck;
import com.sylatix.mchipengine.assessment.checks.pre.AmountWithinLimitCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CountryCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CurrencyCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.TransactionDateCheck;

/**
 * Checks of a QR-code transaction.
 */
public class QrcAssessmentSuite extends AssessmentSuiteBase {

    /**
     * This pre-assessment list lacks the transaction type and unpredictable number checks of the
     * DSRP suite.
     */
    public QrcAssessmentSuite() {
        addPreAssessment(new AmountWithinLimitCheck());
        addPreAssessment(new CountryCodeCheck());
        addPreAssessment(new CurrencyCodeCheck());
        addPreAssessment(new TransactionDateCheck());
        // These three transaction checks are the ones the DSRP suite uses, in the same order.
        addTransactionAssessment(new TransactionConditionsAllowedCheck());
        addTransactionAssessment(new ConsentCheck());
        addTransactionAssessment(new CredentialsAvailableCheck());
    }
}
