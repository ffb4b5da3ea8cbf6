package com.lanvino.common;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Holds the UI side's storage of screen states, kept while the screens themselves come and go.
 */
public class SlotUIObserver {

    /**
     * Saved states of the screens, each under the key of the screen (class id plus instance ids)
     * that saved it. A state stays until the same key saves another.
     */
    public static class ScreenStateStorage {

        private final Map<ScreenKey, ScreenState> mStates = new HashMap<ScreenKey, ScreenState>();

        public synchronized void save(ScreenKey aKey, ScreenState aState) {
            mStates.put(aKey, aState);
        }

        /**
         * @return the state saved under an equal key, or null when none was saved.
         */
        public synchronized ScreenState restore(ScreenKey aKey) {
            return mStates.get(aKey);
        }

        /**
         * Identifies one screen: its class id (EScreen's screen id) and the ids of the instance,
         * such as a mode or contact type. Keys with equal class and instance ids are equal.
         */
        public static class ScreenKey {
            private final int mScreenClassId;
            private final ArrayList<Object> mScreenInstanceId = new ArrayList<Object>();

            public ScreenKey(int aScreenClassId, Object... aScreenInstanceIds) {
                mScreenClassId = aScreenClassId;
                Collections.addAll(mScreenInstanceId, aScreenInstanceIds);
            }

            public int getScreenClassId() {
                return mScreenClassId;
            }

            public ArrayList<Object> getScreenInstanceId() {
                return mScreenInstanceId;
            }

            @Override
            public boolean equals(Object o) {
                if (this == o) return true;
                if (!(o instanceof ScreenKey)) return false;
                ScreenKey other = (ScreenKey) o;
                return mScreenClassId == other.mScreenClassId && mScreenInstanceId.equals(other.mScreenInstanceId);
            }

            @Override
            public int hashCode() {
                return 31 * mScreenClassId + mScreenInstanceId.hashCode();
            }
        }

        /**
         * Named values that a screen saves when it is destroyed and reads back when it is created.
         */
        public static class ScreenState {
            private final Map<String, Object> mData = new HashMap<String, Object>();

            public void setData(String aKey, Object aValue) {
                mData.put(aKey, aValue);
            }

            public Object getData(String aKey) {
                return mData.get(aKey);
            }

            public boolean isEmpty() {
                return mData.isEmpty();
            }
        }
    }
}
