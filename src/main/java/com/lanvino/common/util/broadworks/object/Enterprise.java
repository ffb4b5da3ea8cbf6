/*
 * Describes one page of directory results: three counts copied as given and the
 * EnterpriseDirectory holding that page's users; nothing ties the counts to each other or to the
 * size of that list.
 */
package com.lanvino.common.util.broadworks.object;

/**
 * One page of the enterprise directory: where it starts, how many records it holds and how many there are in all.
 */
public class Enterprise {
    /**
     * Stored as received; nothing here decides whether counting starts at 0 or 1, so paging code
     * follows the server's convention when asking for the next page.
     */
    private int mStartIndex;
    private int mNumberOfRecords;
    private int mTotalAvailableRecords;
    private EnterpriseDirectory mEnterpriseDirectory;

    public int getStartIndex() {
        return mStartIndex;
    }

    public void setStartIndex(int startIndex) {
        mStartIndex = startIndex;
    }

    public int getNumberOfRecords() {
        return mNumberOfRecords;
    }

    public void setNumberOfRecords(int numberOfRecords) {
        mNumberOfRecords = numberOfRecords;
    }

    public int getTotalAvailableRecords() {
        return mTotalAvailableRecords;
    }

    public void setTotalAvailableRecords(int totalAvailableRecords) {
        mTotalAvailableRecords = totalAvailableRecords;
    }

    public EnterpriseDirectory getEnterpriseDirectory() {
        return mEnterpriseDirectory;
    }

    public void setEnterpriseDirectory(EnterpriseDirectory enterpriseDirectory) {
        mEnterpriseDirectory = enterpriseDirectory;
    }
}
