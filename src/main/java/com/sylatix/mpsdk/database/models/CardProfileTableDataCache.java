package com.sylatix.mpsdk.database.models;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * In-memory copy of the card profile rows. The dirty flag tells callers whether these rows still
 * match the table.
 */
public class CardProfileTableDataCache {

    /** True if the cache set does not reflect the database table */
    private AtomicBoolean mIsDirty = new AtomicBoolean();

    /** Stored Card Profile objects */
    private final CopyOnWriteArrayList<CardProfileTableData> mCardProfileTableRows;



    /**
     * Default constructor
     */
    public CardProfileTableDataCache() {
        // Starts dirty because the list is empty and not yet loaded, so isDirty() stays true until
        // resetAndCreateCache runs.
        mIsDirty.set(true);
        mCardProfileTableRows = new CopyOnWriteArrayList<>();
    }

    /**
     * Invalidates the cache
     */
    public void setDirty() {
        mIsDirty.set(true);
    }

    /**
     * Resets cache. The given data is taken as the content of the database table
     * and the cache is created with it.
     *
     * @param cardProfileTableDataList The data from the database with which to create the cache
     */
    public synchronized void resetAndCreateCache(List<CardProfileTableData> cardProfileTableDataList) {

        // clear the cache
        mCardProfileTableRows.clear();

        // add the data
        for (CardProfileTableData tableDataEntry : cardProfileTableDataList) {
            // Rows are added by reference, not copied. An empty input leaves the cache empty but
            // marked clean.
            mCardProfileTableRows.add(tableDataEntry);
        }

        // we have new data. The cache is now in sync with the database.
        mIsDirty.set(false);
    }

    /**
     * Returns the dirty status of the cache
     *
     * @return True if the cache is dirty
     */
    public boolean isDirty() {
        return mIsDirty.get();
    }

    /**
     * Searches the cache for a particular card
     *
     * @param cardId Card identifier
     * @return Entry from the database or null if not found
     */
    public synchronized CardProfileTableData find(String cardId) {

        // perform brute force search
        for (CardProfileTableData cardProfileTableRow : mCardProfileTableRows) {

            // have we found the card we're looking for?
            if (cardProfileTableRow.getCardId().compareTo(cardId) == 0) {
                // First match wins; if two rows share a card ID, the later one is never returned.
                return cardProfileTableRow;
            }
        }

        return null;
    }

    /**
     * Gets the rows in the cache from the table
     *
     * @return List of card profiles
     */
    public synchronized List<CardProfileTableData> getCache() {
        // Returns the cache's own list, not a copy; being copy-on-write, it can be iterated while
        // the cache is reset.
        return mCardProfileTableRows;
    }
}
