/*
 * Callback contract for objects that react when some state changes.
 */
package com.lorrilia.gispolling.core;

public interface Statable {
    void onStateChange();
}
