/*
 * Two public fields read directly, with a setter for url only.
 */
package com.lorrilia.gispolling.core;

/**
 * 版本更新信息: the back end's newest version and its package address.
 */
public class UpgradeInformation {
    public String versionName;
    public String url;

    public void setUrl(String url) {
        this.url = url;
    }
}
