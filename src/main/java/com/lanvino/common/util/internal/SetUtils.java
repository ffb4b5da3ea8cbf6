package com.lanvino.common.util.internal;

import java.util.HashSet;
import java.util.Set;

/**
 * Set operations that leave their arguments unchanged.
 */
public class SetUtils {

    /**
     * @return a new set of the elements of a that are not in b.
     */
    public static <T> Set<T> difference(Set<T> a, Set<T> b) {
        Set<T> result = new HashSet<T>(a);
        result.removeAll(b);
        return result;
    }

    /**
     * @return a new set of the elements of a that are also in b.
     */
    public static <T> Set<T> intersection(Set<T> a, Set<T> b) {
        Set<T> result = new HashSet<T>(a);
        result.retainAll(b);
        return result;
    }
}
