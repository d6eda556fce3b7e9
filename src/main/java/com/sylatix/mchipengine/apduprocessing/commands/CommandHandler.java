package com.sylatix.mchipengine.apduprocessing.commands;

import com.sylatix.mchipengine.exceptionmanagement.MChipEngineException;
import com.sylatix.mchipengine.transactionmanagement.context.ContactlessTransactionContext;
import com.sylatix.mchipengine.utils.MChipByteArray;

import java.util.HashMap;
import java.util.Map;

/**
 * Answers one command of a contactless transaction. Each handler registers itself for its
 * instruction byte when its class is initialised.
 */
public abstract class CommandHandler {

    private static final Map<Byte, CommandHandler> sHandlers = new HashMap<>();

    protected static synchronized void register(int instruction, CommandHandler handler) {
        sHandlers.put((byte) instruction, handler);
    }

    /** The handler of the instruction, or null. */
    public static synchronized CommandHandler forInstruction(byte instruction) {
        return sHandlers.get(instruction);
    }

    /** Returns the whole response APDU, status word included. */
    public abstract MChipByteArray handle(byte[] apdu, ContactlessTransactionContext context)
            throws MChipEngineException;
}
