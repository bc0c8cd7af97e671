package com.zalvator.armory;

import android.app.Activity;

import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;

/**
 * Base of the plug-ins that the game's scripts create. Each answer goes to the game object and method
 * named at creation, together with the callback id, so the game can match the answer to its call.
 */
public abstract class AndroidPluginBase
{
    private final String callbackId;
    private final String gameObjectName;
    private final String methodName;

    public AndroidPluginBase(String callbackId, String gameObjectName, String methodName)
    {
        this.callbackId = callbackId;
        this.gameObjectName = gameObjectName;
        this.methodName = methodName;
    }

    /**
     * The game's activity, on whose UI thread the plug-ins build their views.
     */
    public static Activity getActivity()
    {
        return UnityPlayer.currentActivity;
    }

    /**
     * Sends {"callback_id":..., "response":...}, the response being the plug-in's JSON answer as text.
     */
    public void sendResponseMessage(String response)
    {
        UnityPlayer.UnitySendMessage(gameObjectName, methodName,
                "{\"callback_id\":" + JSONObject.quote(callbackId) + ",\"response\":" + JSONObject.quote(response) + "}");
    }
}
