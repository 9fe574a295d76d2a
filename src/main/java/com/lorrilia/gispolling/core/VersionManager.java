/*
 * Placeholder version API: checkUpdate does nothing, both versions read 0, and download and update
 * always report true.
 */
package com.lorrilia.gispolling.core;

public class VersionManager {

	public VersionManager()
	{
		
	}
	
	public void checkUpdate()
	{
		
	}
	
	public int getCurrentVersion()
	{
		return 0;
	}
	
	public int getLastVersion()
	{
		return 0;
	}
	public boolean downLastVersion()
	{
		return true;
	}
	
	public boolean doUpdate()
	{
		return true;
	}
}
