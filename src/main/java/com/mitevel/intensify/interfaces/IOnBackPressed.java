/*
 * A single callback that MainActivity.onBackPressed invokes on its top fragment; it returns a
 * boolean.
 */
package com.mitevel.intensify.interfaces;

/**
 * A fragment that handles Back itself. MainActivity.onBackPressed hands Back to the top fragment when it
 * implements this.
 */
public interface IOnBackPressed {
    boolean onBackPressed();
}
