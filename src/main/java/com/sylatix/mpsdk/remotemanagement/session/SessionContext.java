/*
 * Wraps session data received for remote management, the host to reply to and two request
 * counters. A session stays valid until the data's expiry timestamp. After markSessionAsUsed is
 * called, it must also be before a second deadline, set to the moment of first use plus the data's
 * validity seconds. The provider calls isValidSession to decide whether a new context replaces the
 * stored one.
 */
package com.sylatix.mpsdk.remotemanagement.session;

import com.sylatix.mpsdk.componentinterface.crypto.SessionData;
import com.sylatix.mpsdk.utils.TimeUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.Date;
import java.util.regex.Pattern;

public class SessionContext {

    private SessionData mSessionData;
    private boolean bIsUsed = false;
    private String mUsedExpiryTimestamp;
    private String mResponseHost;
    private int mMpaToCmsDRequestCounter;
    private int mCmsDToMpaRequestCounter;
    /**
     * Instance of {@link LogUtils}.
     */
    private final LogUtils mLogUtils = LogUtils.getInstance("REMOTE MANAGEMENT | "
            + SessionContext.class.getName());

    public static final String URL_SCHEME_REGEX = "(\\W*((?i)https?(?-i))\\W*:\\/\\/?).*$";

    public static final String DEFAULT_URL_SCHEME = "https://";

    public SessionContext(SessionData sessionData, String responseHost) {
        mLogUtils.beginLog("constructor");

        mSessionData = sessionData;

        bIsUsed = false;

        if (Pattern.matches(URL_SCHEME_REGEX, responseHost)) {
            mResponseHost = responseHost;
        } else {
            mResponseHost = DEFAULT_URL_SCHEME + responseHost;
        }

        mMpaToCmsDRequestCounter = 0;
        mCmsDToMpaRequestCounter = 0;

        mLogUtils.debugLog("on new session reset, MPA to CMS counter= " + mMpaToCmsDRequestCounter);
        mLogUtils.debugLog("on new session reset, CMS to MPA counter= " + mCmsDToMpaRequestCounter);

        mLogUtils.debugLog("responseHost= " + mResponseHost);

        mLogUtils.endLog("constructor");
    }

    public boolean isValidSession() {
        mLogUtils.beginLog("isValidSession");

        if (mSessionData != null) {
            if (TimeUtils.isBefore(mSessionData.getExpiryTimestamp())) {
                // Before first use only the data expiry counts; after it, the session must also be
                // before the used deadline. This branch returns without calling endLog.
                return !bIsUsed || TimeUtils.isBefore(mUsedExpiryTimestamp);
            } else {
                mLogUtils.debugLog("session expired");
            }
        } else {
            mLogUtils.debugLog("mSessionData = null");
        }

        mLogUtils.endLog("isValidSession");
        return false;
    }

    public void markSessionAsUsed() {
        mLogUtils.beginLog("markSessionAsUsed");

        // Only the first call sets the used deadline, so later calls do not extend it.
        if (!bIsUsed) {
            setUsedExpiryTimestamp();
            bIsUsed = true;
            mLogUtils.debugLog("isUsed= true");
        }

        mLogUtils.endLog("markSessionAsUsed");
    }

    private void setUsedExpiryTimestamp() {
        mLogUtils.beginLog("setUsedExpiryTimestamp");

        // The deadline is now plus the validity seconds converted to milliseconds; for example, 60
        // seconds gives now + 60000 ms. It is formatted in a pattern that TimeUtils.isBefore can
        // parse back.
        long newExpiryTimeStamp = new Date().getTime() + (mSessionData.getValidForSeconds() * 1000);
        mUsedExpiryTimestamp = TimeUtils.getFormattedDate(new Date(newExpiryTimeStamp));

        mLogUtils.debugLog("Session used for the first time. expires in " + mUsedExpiryTimestamp + "milis");

        mLogUtils.endLog("setUsedExpiryTimestamp");
    }

    public SessionData getSessionData() {
        return mSessionData;
    }

    public String getResponseHost() {
        return mResponseHost;
    }

    public int getCmsDToMpaRequestCounter() {
        mLogUtils.debugLog("CMS to MPA Counter is currently: " + mCmsDToMpaRequestCounter);
        return this.mCmsDToMpaRequestCounter;
    }

    public void setCmsDToMpaRequestCounter(int counter) {
        this.mCmsDToMpaRequestCounter = counter;
        mLogUtils.debugLog("CMS to MPA Counter set to: " + mCmsDToMpaRequestCounter);
    }

    public int getMpaToCmsDRequestCounter() {
        mLogUtils.debugLog("MPA to CMS Counter is currently: " + mMpaToCmsDRequestCounter);
        return this.mMpaToCmsDRequestCounter;
    }

    public void increaseMpaToCmsDRequestCounter() {
        this.mMpaToCmsDRequestCounter++;
        mLogUtils.debugLog("MPA to CMS counter Increased to: " + mMpaToCmsDRequestCounter);
    }

}
