// Stand-in for Unity's UnityPlayer, which the plug-in reaches by reflection: the activity Unity runs in,
// and UnitySendMessage, which prints one line a message and keeps the messages for the tests to read.
package com.unity3d.player;

import android.app.Activity;

import java.util.ArrayList;
import java.util.List;

public class UnityPlayer {
    public static Activity currentActivity;
    public static final List<String> messages = new ArrayList<>();

    public static void UnitySendMessage(String gameObject, String method, String message) {
        String line = gameObject + "." + method + ": " + message;
        System.out.println("Unity <- " + line);
        messages.add(line);
    }
}
