/*
 * Carries one event: a MessageType fixed at construction, plus an optional string parameter, a
 * boolean flag and a KPError that callers set afterwards. These default to null, false and null.
 * The enum names the kinds of event, from SDK initialisation results to player, dialog and ad
 * lifecycle steps.
 */
package com.cymevia.general;

import com.cymevia.sdk.KPError;

public class EventMessage {

    public enum MessageType {
        VIDEO_UNIT_BUTTON_READY,
        INIT_SDK,
        INIT_SDK_FAIL_NO_SERVER_RESULT,
        INIT_SDK_FAIL_STYLE_PARSER,
        INIT_SDK_FAIL_VALIDATION_EXCEPTION,
        INIT_FEED_BUTTON,
        PLAYER_OPEN,
        MAXIMIZED_PLAYER_OPEN,
        MAXIMIZED_PLAYER_CLOSE,
        PLAYER_CLOSE,
        HTML_FULL_VIEW_CLOSE,
        INTERSTITIAL_AD_CLOSE,
        PARENTAL_DIALOG_CLOSE,
        WEB_PLAYER_DIALOG_CLOSED,
        CLOSE_VIDEO_UNIT,
        CLOSE_FULL_SCREEN_AD,
        ON_AD_SHOWN,
        CLOSED,
        READY,
        LOAD_FAILED,
        NO_OFFERS,
        REWARDED,
        REWARDED_VIDEO_STARTED,
        ON_AD_IMPRESSION,
        ON_AD_FAILED_TO_SHOW,
        ERROR_RECEIVED
    }
    public MessageType getMessageType() {
        return mMessageType;
    }

    private MessageType mMessageType;

    /**
     * There is no setter for the type, so it cannot change after construction. A null type is
     * stored as given.
     */
    public EventMessage(MessageType type) {
        this.mMessageType = type;
    }

    public String getAdditionalParam() {
        return mParam;
    }
    public void setAdditionalParam(String mParam) {
        this.mParam = mParam;
    }

    private String mParam;
    private boolean mFlag;
    private KPError error;

    public KPError getError() {
        return error;
    }

    public void setError(KPError error) {
        this.error = error;
    }

    public boolean isFlag() {
        return mFlag;
    }

    public void setFlag(boolean mFlag) {
        this.mFlag = mFlag;
    }
}
