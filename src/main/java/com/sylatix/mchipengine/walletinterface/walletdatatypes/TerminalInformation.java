package com.sylatix.mchipengine.walletinterface.walletdatatypes;

import com.sylatix.mchipengine.walletinterface.walletcommonenumeration.TerminalTechnology;

/**
 * What the engine knows of the terminal.
 */
public interface TerminalInformation {

    TerminalTechnology getTerminalTechnology();
}
