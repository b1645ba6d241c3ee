package com.abc.def.googlelogin;

import com.unity3d.player.UnityPlayer;

/** The bridge to Unity: hands each sign-in result to one game object. */
public class AndroidBriage {
    // The game's OAuth web client ID for Sign in with Google: replace this placeholder.
    public static final String WEB_CLIENT_ID = "YOUR_WEB_CLIENT_ID.apps.googleusercontent.com";
    public static final String GAME_OBJECT = "GoogleLogin";
    public static final String SUCCESS_METHOD = "OnLoginSuccess";
    public static final String FAILED_METHOD = "OnLoginFailed";

    public static void SendSuccess(String json) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, SUCCESS_METHOD, json);
    }

    public static void SendFailed(String error) {
        UnityPlayer.UnitySendMessage(GAME_OBJECT, FAILED_METHOD, error);
    }
}
