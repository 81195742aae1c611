/*
 * An immutable pair; computeActions returns its actions and quantities as one.
 */
package com.lanvebex.restWebServicesBase.helpers.tuples;

public record Tuple2<A, B>(A _1, B _2) {

    public static <A, B> Tuple2<A, B> of(A a, B b) {
        return new Tuple2<>(a, b);
    }
}
