// Stand-in for com.esri.core.map.CallbackListener of the ArcGIS Runtime for Android (own code, members the app calls).
package com.esri.core.map;

public interface CallbackListener<T> {

	void onCallback(T result);

	void onError(Throwable e);
}
