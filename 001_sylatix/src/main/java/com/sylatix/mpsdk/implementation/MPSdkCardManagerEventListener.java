/*
 * Answers every card-manager event by returning false without reading any argument, so successes
 * and failures are handled alike. The events cover provisioning, deletion, replenishment, wallet
 * and card PIN set, change and reset, system health, task status and session requests.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.interfaces.CardManagerEventListener;

public class MPSdkCardManagerEventListener implements CardManagerEventListener {
    @Override
    public boolean onCardProvisionCompleted(String s) {
        return false;
    }

    /**
     * No handler here reads its string, int or exception arguments, so a failure's exception is
     * dropped without being logged or rethrown.
     */
    @Override
    public boolean onCardProvisionFailure(String s, String s1, Exception e) {
        return false;
    }

    @Override
    public boolean onSetWalletPinCompleted() {
        return false;
    }

    /**
     * Wallet PIN failures pass an extra int ahead of the strings, and like the other arguments it
     * is ignored.
     */
    @Override
    public boolean onSetWalletPinFailed(int i, String s, String s1, Exception e) {
        return false;
    }

    @Override
    public boolean onReplenishCompleted(String s, int i) {
        return false;
    }

    @Override
    public boolean onReplenishFailed(String s, String s1, String s2, Exception e) {
        return false;
    }

    @Override
    public boolean onDeleteCardCompleted(String s) {
        return false;
    }

    @Override
    public boolean onWalletPinChangeCompleted() {
        return false;
    }

    @Override
    public boolean onWalletPinChangeFailed(int i, String s, String s1, Exception e) {
        return false;
    }

    @Override
    public boolean onSystemHealthCompleted() {
        return false;
    }

    @Override
    public boolean onTaskStatusCompleted(String s) {
        return false;
    }

    @Override
    public boolean onTaskStatusFailed(String s, String s1, Exception e) {
        return false;
    }

    @Override
    public boolean onRequestSessionCompleted() {
        return false;
    }

    @Override
    public boolean onRequestSessionFailed(String s, String s1, Exception e) {
        return false;
    }

    @Override
    public boolean onCardPinSetCompleted(String s) {
        return false;
    }

    /**
     * Card PIN failures take five arguments, the largest count here, shared with
     * onCardPinChangeFailed, and still return false like their success handlers.
     */
    @Override
    public boolean onCardPinSetFailed(String s, int i, String s1, String s2, Exception e) {
        return false;
    }

    @Override
    public boolean onCardPinChangeCompleted(String s) {
        return false;
    }

    @Override
    public boolean onCardPinChangeFailed(String s, int i, String s1, String s2, Exception e) {
        return false;
    }

    @Override
    public boolean onDeleteCardFailed(String s, String s1, String s2, Exception e) {
        return false;
    }

    @Override
    public boolean onSystemHealthFailure(String s, String s1, Exception e) {
        return false;
    }

    /**
     * The two "started" handlers report the start of a mobile PIN change rather than a result, yet
     * they return false just as the completion and failure handlers do.
     */
    @Override
    public boolean onChangeCardMobilePinStarted(String s, String s1) {
        return false;
    }

    @Override
    public boolean onChangeWalletMobilePinStarted(String s) {
        return false;
    }

    @Override
    public boolean onCardMobilePinResetCompleted(String s) {
        return false;
    }

    @Override
    public boolean onWalletMobilePinResetCompleted() {
        return false;
    }
}
