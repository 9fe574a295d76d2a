/*
 * Fixed check outcomes, each with an optional UpgradeInformation and a message; Success starts
 * with no message. Because constants are shared, setMessage changes the message for every user of
 * that constant.
 */
package com.lorrilia.gispolling.core;

public enum UpgradeResult {
    Failed(null, "检测更新失败"),
    Updated(null, "未检测到更新"),
    Success(new UpgradeInformation());

    public String message;

    public String getMessage() {
        return message;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    private UpgradeInformation info;

    public UpgradeInformation getInfo() {
        return info;
    }

    UpgradeResult(UpgradeInformation info) {
        this.info=info;
    }
    UpgradeResult(UpgradeInformation info,String message) {
        this.info=info;
        setMessage(message);
    }
}
