/*
 * Stand-in for the QQ open SDK (not served by any registry): the session of one app id.
 */
package com.tencent.connect.auth;

public class QQToken {
    private final String appId;
    private String openId = "";
    private String accessToken = "";

    public QQToken(String appId) {
        this.appId = appId;
    }

    public String getAppId() {
        return appId;
    }

    public synchronized void signedIn(String openId, String accessToken) {
        this.openId = openId;
        this.accessToken = accessToken;
    }

    public synchronized boolean removeSession(String appId) {
        if (!this.appId.equals(appId)) return false;
        openId = "";
        accessToken = "";
        return true;
    }
}
