// Stand-in for Unity's player (Unity is a host engine, not rebuilt here): only UnitySendMessage,
// which prints what the game object would receive.
package com.unity3d.player;

public class UnityPlayer {
    public static void UnitySendMessage(String gameObject, String method, String message) {
        System.out.println("UnitySendMessage " + gameObject + "." + method + "(" + message + ")");
    }
}
