package com.lorrilia.gispolling.core;

/**
 * 微件: element of Config's widget container, saved with it in gispolling.config. The widgets
 * themselves are read from the server configuration (Configuration.Widget).
 */
public class WWidget {
}
