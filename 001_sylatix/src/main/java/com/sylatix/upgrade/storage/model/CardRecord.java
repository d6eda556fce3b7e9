package com.sylatix.upgrade.storage.model;

import com.sylatix.upgrade.core.profile.card.data.CardDataHolder;
import com.sylatix.upgrade.core.profile.card.data.CardIdentity;
import com.sylatix.upgrade.core.profile.card.data.ContactlessData;
import com.sylatix.upgrade.core.profile.card.data.DsrpCardData;
import java.io.Serializable;

/**
 * Serializable snapshot of CardDataHolder. It rewraps each nested part so the Envelope graph stays
 * writable.
 */
public class CardRecord
  implements CardDataHolder,  Serializable
{
  private CardIdentity cardIdentity;
  private ContactlessData contactlessData;
  private DsrpCardData dsrpCardData;
  
  public CardRecord(CardDataHolder source)
  {
    // Identity and contactless data are wrapped unconditionally, so the source must supply both. A
    // null throws NullPointerException.
    this.cardIdentity = new TwoByteArrays(source.getCardIdentity());
    this.contactlessData = new ExtendedRecord(source.getContactlessData());
    // DSRP data is optional. When absent, the field stays null and getDsrpCardData returns null.
    if (source.getDsrpCardData() != null) {
      this.dsrpCardData = new OctetBlocks(source.getDsrpCardData());
    }
  }
  
  @Override
  public final CardIdentity getCardIdentity()
  {
    return this.cardIdentity;
  }
  
  @Override
  public final ContactlessData getContactlessData()
  {
    return this.contactlessData;
  }
  
  @Override
  public final DsrpCardData getDsrpCardData()
  {
    return this.dsrpCardData;
  }
}
