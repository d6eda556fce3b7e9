/*
 * Runs six pre-assessments on the wallet's input, then the same three transaction checks as the
 * QR-code suite. Within each list, reasons come out in the order the checks are registered here.
 */
package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.checks.in.ConsentCheck;
import com.sylatix.mchipengine.assessment.checks.in.CredentialsAvailableCheck;
import com.sylatix.mchipengine.assessment.checks.in.TransactionConditionsAllowedCheck;
import com.sylatix.mchipengine.assessment.checks.pre.AmountWithinLimitCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CountryCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.CurrencyCodeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.TransactionDateCheck;
import com.sylatix.mchipengine.assessment.checks.pre.TransactionTypeCheck;
import com.sylatix.mchipengine.assessment.checks.pre.UnpredictableNumberCheck;

/**
 * Checks of a DSRP transaction.
 */
public class DsrpAssessmentSuite extends AssessmentSuiteBase {

    /**
     * Besides the pre-checks of the QR-code suite, DSRP also checks the transaction type and the
     * unpredictable number.
     */
    public DsrpAssessmentSuite() {
        addPreAssessment(new AmountWithinLimitCheck());
        addPreAssessment(new CountryCodeCheck());
        addPreAssessment(new CurrencyCodeCheck());
        addPreAssessment(new TransactionDateCheck());
        addPreAssessment(new TransactionTypeCheck());
        addPreAssessment(new UnpredictableNumberCheck());
        // Unlike the contactless suite, this one has no transit check and no previous tap check.
        addTransactionAssessment(new TransactionConditionsAllowedCheck());
        addTransactionAssessment(new ConsentCheck());
        addTransactionAssessment(new CredentialsAvailableCheck());
    }
}
