/*
 * Stand-in for the QQ open SDK (not served by any registry): the listener that a QQ login answers.
 */
package com.tencent.tauth;

public interface IUiListener {
    /** A JSONObject {ret, openid, access_token, expires_in}; ret 0 means signed in. */
    void onComplete(Object response);

    void onError(UiError error);

    void onCancel();

    void onWarning(int code);
}
