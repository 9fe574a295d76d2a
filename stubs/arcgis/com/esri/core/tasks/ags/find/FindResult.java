// Stand-in for com.esri.core.tasks.ags.find.FindResult of the ArcGIS Runtime for Android (own code): the app only
// names the type.
package com.esri.core.tasks.ags.find;

public class FindResult {
}
