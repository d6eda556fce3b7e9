/*
 * Records one transaction for a token: reference, unpredictable number, creation time, amount,
 * currency code, cryptogram format and transaction id. A log is built from a contactless log, from
 * DSRP input, or from stored fields when read back. serialize turns any TransactionLog into JSON
 * bytes through TransactionLogJson, and fromValue parses them back. Getters return the stored
 * arrays themselves, and wipe clears those arrays in place.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;
import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TransactionOutcome;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.ContactlessLog;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DsrpInputData;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.TerminalInformation;
import com.sylatix.mpsdk.componentinterface.database.TransactionLog;
import com.sylatix.mpsdk.utils.Utils;
import com.sylatix.mpsdk.utils.bytes.ByteArray;
import com.sylatix.mpsdk.utils.json.JsonUtils;
import com.sylatix.mpsdk.utils.log.LogUtils;

import flexjson.JSONDeserializer;

public class TransactionLogImpl
  implements TransactionLog
{
  /**
   * getTransactionTechnology and the DSRP constructor use the literals 1 to 4 that match these
   * constants; 0 means unknown and has no constant.
   */
  public static final byte FORMAT_MCHIP = 1;
  public static final byte FORMAT_MAGSTRIPE = 2;
  public static final byte FORMAT_PPMC_DSRP = 3;
  public static final byte FORMAT_FAILED = 4;
  private static LogUtils sLogUtils = LogUtils.getInstance(new StringBuilder().append("SDK | ").append(TransactionLogImpl.class.getName()).toString());
  private final String mTokenUniqueReference;
  private final byte[] mUnpredictableNumber;
  private final long mDate;
  private final long mAmount;
  private final int mCurrencyCode;
  private final byte mCryptogramFormat;
  private final byte[] mTransactionId;

  /**
   * The date is taken at construction, and no unpredictable number is kept for contactless logs.
   */
  public TransactionLogImpl(String tokenUniqueReference, ContactlessLog contactlessLog)
  {
    this.mTokenUniqueReference = tokenUniqueReference;
    this.mUnpredictableNumber = null;
    this.mDate = System.currentTimeMillis();
    // Amount and currency code are BCD encoded, so their hex digits are read as decimal
    this.mAmount = Long.valueOf(ByteArray.of(contactlessLog.getTransactionInformation().getAuthorizedAmount()).toHexString());
    // Example: bytes 09 78 give "0978" and then 978.
    this.mCurrencyCode = Integer.valueOf(ByteArray.of(contactlessLog.getTransactionInformation().getCurrencyCode()).toHexString(), 10);
    this.mCryptogramFormat = getTransactionTechnology(contactlessLog);
    this.mTransactionId = contactlessLog.getTransactionId();
  }

  /**
   * Here amount and currency hex strings are parsed in base 16; for example, bytes 01 00 give 256.
   * The format is 3, FORMAT_PPMC_DSRP.
   */
  public TransactionLogImpl(String tokenUniqueReference, DsrpInputData dsrpInputData, byte[] transactionId)
  {
    this.mTokenUniqueReference = tokenUniqueReference;
    this.mUnpredictableNumber = dsrpInputData.getUnpredictableNumber();
    this.mDate = System.currentTimeMillis();
    this.mAmount = Long.valueOf(ByteArray.of(dsrpInputData.getAmount()).toHexString(), 16);
    this.mCurrencyCode = Integer.valueOf(ByteArray.of(dsrpInputData.getCurrencyCode()).toHexString(), 16);
    this.mCryptogramFormat = 3;
    this.mTransactionId = transactionId;
  }

  /**
   * Used by fromValue; the arrays are stored as given, not copied.
   */
  public TransactionLogImpl(String tokenUniqueReference, byte[] unpredictableNumber, long date, long amount, int currencyCode, byte cryptogramFormat, byte[] transactionId)
  {
    this.mTokenUniqueReference = tokenUniqueReference;
    this.mUnpredictableNumber = unpredictableNumber;
    this.mDate = date;
    this.mAmount = amount;
    this.mCurrencyCode = currencyCode;
    this.mCryptogramFormat = cryptogramFormat;
    this.mTransactionId = transactionId;
  }

  /**
   * An online authorisation maps to 1 for contactless EMV and 2 for contactless magstripe. Offline
   * authentication, either decline, or a wallet action maps to 4. A missing log, terminal info,
   * technology or outcome, or any other combination, maps to 0.
   */
  private static byte getTransactionTechnology(ContactlessLog contactlessLog)
  {
    if (contactlessLog == null)
      return 0;
    TerminalInformation terminalInformation = contactlessLog.getTerminalInformation();
    if (terminalInformation == null)
      return 0;
    TerminalTechnology terminalTechnology = terminalInformation.getTerminalTechnology();
    TransactionOutcome transactionOutcome = contactlessLog.getTransactionOutcome();
    if ((terminalTechnology != null) && (transactionOutcome != null))
    {
      switch (transactionOutcome)
      {
      case AUTHORIZE_ONLINE:
        switch (terminalTechnology)
        {
        case CONTACTLESS_EMV:
          return 1;
        case CONTACTLESS_MAGSTRIPE:
          return 2;
        default:
          return 0;
        }
      case AUTHENTICATE_OFFLINE:
      case DECLINE_BY_CARD:
      case DECLINE_BY_TERMINAL:
      case WALLET_ACTION_REQUIRED:
        return 4;
      default:
        return 0;
      }
    }
    return 0;
  }

  /**
   * Reads only through the interface getters, so any TransactionLog can be stored. getBytes and
   * fromValue's new String both use the platform default charset.
   */
  public static byte[] serialize(TransactionLog transactionLog)
  {
    TransactionLogJson transactionLogJson = new TransactionLogJson(transactionLog.getCardId(), transactionLog.getUnpredictableNumber(), transactionLog.getDate(), transactionLog.getAmount(), transactionLog.getCurrencyCode(), transactionLog.getCryptogramFormat(), transactionLog.getTransactionId());
    return new JsonUtils<>(TransactionLogJson.class).toJsonString(transactionLogJson).getBytes();
  }

  /**
   * A missing unpredictable number becomes an empty array rather than null, so a read-back
   * contactless log differs there from the one that was stored.
   */
  public static TransactionLog fromValue(byte[] value)
  {
    String json = new String(value);
    TransactionLogJson transactionLogJson = (TransactionLogJson)new JSONDeserializer().deserialize(json, TransactionLogJson.class);
    TransactionLogImpl transactionLog = new TransactionLogImpl(transactionLogJson.getTokenUniqueReference(),
        transactionLogJson.getUnpredictableNumber() == null ? new byte[0] : ByteArray.of(transactionLogJson.getUnpredictableNumber()).getBytes(),
        transactionLogJson.getDate(), transactionLogJson.getAmount(), transactionLogJson.getCurrencyCode(), transactionLogJson.getCryptogramFormat(),
        ByteArray.of(transactionLogJson.getTransactionId()).getBytes());
    return transactionLog;
  }

  @Override
  public byte[] getUnpredictableNumber()
  {
    byte[] unpredictableNumber = this.mUnpredictableNumber == null ? null : this.mUnpredictableNumber;
    new StringBuilder("UnpredictableNumber= ").append(Utils.fromByteArrayToHexString(unpredictableNumber));
    return unpredictableNumber;
  }

  @Override
  public byte[] getTransactionId()
  {
    byte[] transactionId = this.mTransactionId == null ? null : this.mTransactionId;
    new StringBuilder("TransactionId= ").append(Utils.fromByteArrayToHexString(transactionId));
    return transactionId;
  }

  @Override
  public byte getCryptogramFormat()
  {
    new StringBuilder("mCryptogramFormat= ").append(Utils.fromByteArrayToHexString(new byte[] { this.mCryptogramFormat }));
    return this.mCryptogramFormat;
  }

  @Override
  public long getDate()
  {
    new StringBuilder("Date= ").append(this.mDate);
    return this.mDate;
  }

  @Override
  public long getAmount()
  {
    new StringBuilder("Amount ").append(this.mAmount);
    return this.mAmount;
  }

  @Override
  public int getCurrencyCode()
  {
    new StringBuilder("CurrencyCode= ").append(this.mCurrencyCode);
    return this.mCurrencyCode;
  }

  @Override
  public String getCardId()
  {
    new StringBuilder("TokenUniqueReference= ").append(this.mTokenUniqueReference);
    return this.mTokenUniqueReference;
  }

  /**
   * Because the getters hand out these same arrays, callers holding them see the cleared contents.
   */
  public void wipe()
  {
    Utils.clearByteArray(this.mTransactionId);
    Utils.clearByteArray(this.mUnpredictableNumber);
  }

  /**
   * Every instance reports itself valid.
   */
  @Override
  public boolean isValid()
  {
    return true;
  }
}
