package com.fennotro.module;

/**
 * Checks of states that the code relies on.
 */
public final class Asserts {
    private Asserts() {
    }

    public static <T> T checkNotNull(T reference) {
        if (reference == null) {
            throw new NullPointerException();
        }
        return reference;
    }
}
