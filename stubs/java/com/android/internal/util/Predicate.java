/*
 * Stand-in for the platform-hidden com.android.internal.util.Predicate, which Fresco 0.10 refers to
 * and android-all 35 no longer carries.
 */
package com.android.internal.util;

public interface Predicate<T> {
    boolean apply(T t);
}
