/*
 * Empty class with no fields or methods.
 */
package com.lorrilia.gispolling.core;

public class MapParameter {
}
