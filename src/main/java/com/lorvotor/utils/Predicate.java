/*
 * A single yes-or-no test on one value, answered by matches.
 */
package com.lorvotor.utils;

public interface Predicate<T> {

    boolean matches(T next);
  
}
