/*
 * Package-internal view of a card that TransactionCredentialsManager relies on. It supplies the
 * current single use key, is told when credentials are consumed, and records each key's ATC as
 * used. It also offers command processing, transaction finishing, cache clearing and transaction
 * log storage.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mpsdk.componentinterface.Card;
import com.sylatix.mpsdk.componentinterface.ContactlessPaymentNotSupportedException;
import com.sylatix.mpsdk.componentinterface.SingleUseKey;
import com.sylatix.mpsdk.componentinterface.SingleUseKeyStatus;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.componentinterface.database.exception.InvalidInput;

abstract interface InternalCard
  extends Card
{
  public abstract void clearCachedState();

  public abstract void finishTransaction();

  public abstract SingleUseKey getSingleUseKey();

  public abstract void onCredentialsConsumed();

  public abstract byte[] processCommand(byte[] command)
    throws ContactlessPaymentNotSupportedException;

  /**
   * TransactionCredentialsManager calls this from a short-lived background thread, keyed by the
   * ATC.
   */
  public abstract void setSingleUseKeyStatus(int atc, SingleUseKeyStatus.Status status);

  public abstract void storeTransactionLog(TransactionLog transactionLog)
    throws InvalidInput;
}
