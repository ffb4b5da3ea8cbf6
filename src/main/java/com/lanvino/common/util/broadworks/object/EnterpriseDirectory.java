package com.lanvino.common.util.broadworks.object;

import java.util.ArrayList;
import java.util.List;

/**
 * The users of an enterprise directory page, in document order.
 */
public class EnterpriseDirectory {
    private final List<DirectoryDetails> mDirectoryDetails = new ArrayList<DirectoryDetails>();

    public void addDirectoryDetails(DirectoryDetails directoryDetails) {
        mDirectoryDetails.add(directoryDetails);
    }

    public List<DirectoryDetails> getDirectoryDetails() {
        return mDirectoryDetails;
    }
}
