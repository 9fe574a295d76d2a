/*
 * A final class in the logic package that declares no fields or methods.
 */
package com.lorrilia.gispolling.logic;

public final class MapToolsLogic {

}
