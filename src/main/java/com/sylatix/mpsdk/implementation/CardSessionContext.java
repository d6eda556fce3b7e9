/*
 * Gathers in one object what a card session shares: crypto, card and remote managers, the
 * database, event and wallet callbacks, CDCVM and PIN providers, DOL lists and flags. The
 * constructor nulls three references, and the logger is built once for each instance.
 */
package com.sylatix.mpsdk.implementation;

import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletAdviceManager;
import com.sylatix.mchipengine.walletinterface.walletcallbacks.WalletConsentManager;
import com.sylatix.mchipengine.walletinterface.walletdatatypes.DolEntry;
import com.sylatix.mpsdk.componentinterface.CardManager;
import com.sylatix.mpsdk.componentinterface.DigitizedCard;
import com.sylatix.mpsdk.componentinterface.crypto.PinDataProvider;
import com.sylatix.mpsdk.componentinterface.crypto.TransactionCrypto;
import com.sylatix.mpsdk.componentinterface.database.McbpDataBase;
import com.sylatix.mpsdk.componentinterface.remotemanagement.RemoteCommunicationManager;
import com.sylatix.mpsdk.interfaces.CdCvmStatusProvider;
import com.sylatix.mpsdk.interfaces.CredentialsAccessibilityPolicy;
import com.sylatix.mpsdk.interfaces.McbpV1ToMcbpV2ProfileMappingDefaults;
import com.sylatix.mpsdk.interfaces.TransactionEventListener;
import com.sylatix.mpsdk.utils.log.LogUtils;

import java.util.List;

/**
 * Mutable holder for the state shared by one card session. Its fields are package-private and are
 * set directly by classes in this package.
 */
public class CardSessionContext
{
  CdCvmStatusProvider cdCvmStatusProvider;
  /**
   * Both DOL lists stay null until a package class assigns them, so readers must handle null as
   * well as an empty list.
   */
  List<DolEntry> cdolEntries;
  List<DolEntry> cdol2Entries;
  /**
   * All three booleans (active, walletPinMode, cdCvmRequired) start false, since nothing here sets
   * them.
   */
  boolean active;
  String referenceId;
  String cardId;
  boolean walletPinMode;
  TransactionCrypto transactionCrypto;
  CardManager cardManager;
  RemoteCommunicationManager remoteCommunicationManager;
  McbpDataBase database;
  TransactionEventListener transactionEventListener;
  WalletConsentManager consentManager;
  WalletAdviceManager adviceManager;
  McbpV1ToMcbpV2ProfileMappingDefaults profileMappingDefaults;
  CredentialsAccessibilityPolicy credentialsAccessibilityPolicies;
  boolean cdCvmRequired;
  DigitizedCard digitizedCard;
  PinDataProvider pinDataProvider;
  /**
   * The tag is "SDK | " followed by the fully qualified class name. Being private, this is the
   * only field package classes cannot replace.
   */
  private LogUtils logUtils = LogUtils.getInstance(new StringBuilder().append("SDK | ").append(CardSessionContext.class.getName()).toString());

  /**
   * Fields not listed here keep Java defaults: null references and false flags.
   */
  public CardSessionContext()
  {
    // The constructor body runs after the field initializers, leaving these three at null.
    this.referenceId = null;
    this.cdolEntries = null;
    this.cdol2Entries = null;
  }
}
