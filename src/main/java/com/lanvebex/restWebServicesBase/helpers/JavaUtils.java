package com.lanvebex.restWebServicesBase.helpers;

import java.util.List;
import java.util.Map;
import java.util.Optional;

public final class JavaUtils {

    private JavaUtils() {
    }

    /**
     * The value under the key, empty when the map holds none.
     */
    public static <K, V> Optional<V> getFromMap(K key, Map<K, V> map) {
        // A key mapped to null also gives empty.
        return Optional.ofNullable(map.get(key));
    }

    /**
     * Throws IndexOutOfBoundsException on an empty list.
     */
    public static <T> T getLastElement(List<T> list) {
        return list.get(list.size() - 1);
    }
}
