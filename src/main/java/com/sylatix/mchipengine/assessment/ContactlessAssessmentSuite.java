/*
 * Fills only the transaction assessment list, with five checks, so the pre-assessments of this
 * suite always return an empty list.
 */
package com.sylatix.mchipengine.assessment;

import com.sylatix.mchipengine.assessment.checks.in.ConsentCheck;
import com.sylatix.mchipengine.assessment.checks.in.CredentialsAvailableCheck;
import com.sylatix.mchipengine.assessment.checks.in.PreviousTapContextCheck;
import com.sylatix.mchipengine.assessment.checks.in.TransactionConditionsAllowedCheck;
import com.sylatix.mchipengine.assessment.checks.in.TransitTransactionCheck;

/**
 * Checks of a contactless transaction, run at GENERATE AC or COMPUTE CRYPTOGRAPHIC CHECKSUM.
 */
public class ContactlessAssessmentSuite extends AssessmentSuiteBase {

    public ContactlessAssessmentSuite() {
        addTransactionAssessment(new TransactionConditionsAllowedCheck());
        addTransactionAssessment(new TransitTransactionCheck());
        // Of the three suites, only this one adds the previous tap check.
        addTransactionAssessment(new PreviousTapContextCheck());
        addTransactionAssessment(new ConsentCheck());
        addTransactionAssessment(new CredentialsAvailableCheck());
    }
}
