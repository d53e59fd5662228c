/*
 * Static FIFO queues through which Java code passes events and push payloads to whatever calls the
 * pop methods, plus flags for the enabled and background states. push stores the name and data
 * joined by a slash. The pop methods remove the oldest entry and return an empty string when none
 * is left. Activity lifecycle calls set the background flag, and GcmIntentService reads it to
 * choose between posting a notification and queueing an event.
 */
package com.callalin.quizplanet;

import android.os.Build;
import android.util.Log;

import java.util.ArrayList;

public class NativeEventQueue {
    static ArrayList<String> EventQueue = new ArrayList<String>();
    static ArrayList<String> PushQueue = new ArrayList<String>();    
    static boolean _isEnabled = false;
    /**
     * Starts as true, so before the first resume call, pushes are shown as notifications instead
     * of being queued.
     */
    static boolean _isBackground = true;
    
    //Event Intent Name
    public static String EVENT_NAME_NPA_LOGIN = "_npaLoginComplete";
    public static String EVENT_NAME_NPA_LOGOUT = "_npaLogoutComplete";
    public static String EVENT_NAME_FB_SHARE_COMPLETE = "_shareFacebookComplete";
    public static String EVENT_NAME_FB_SHARE_FAILED = "_shareFacebookFail";
    public static String EVENT_NAME_KAKAO_STORY_SHARE_COMPLETE = "_shareKakaoStoryComplete";
    public static String EVENT_NAME_KAKAO_STORY_SHARE_FAILED = "_shareKakaoStoryFail";    
    
    //Reason
    public static String EVENT_DATA_NO_KAKAO_STORY_USER = "NoKakaoStoryUser";
    public static String EVENT_DATA_KAKAO_STORY_IMAGE_UPLOAD_FAILED = "KakaoImageUploadFailed";
    public static String EVENT_DATA_KAKAO_LOGIN_FAILED = "KakaoLoginFailed";
    
    public static String EVENT_DATA_NO_OR_OLD_FACEBOOK = "NoOrOldFacebook";
    public static String EVENT_DATA_CANCELLED_FACEBOOK = "CancelledFacebook";
    public static String EVENT_IMAGE_PICKED = "_pickImageComplete";
    public static String EVENT_IMAGE_PICK_FAILED = "_pickImageFailed";

    public static String EVENT_DATA_IMAGE_PICK_CANCEL = "Cancelled";
    
    public static void init() {
        Log.i(QPApplication.TAG, "NativeEventQueue::init()");
        _isEnabled = true;
    }

    public static void setEnabled(boolean isEnable) {
        _isEnabled = isEnable;
    }

    public static String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    public static boolean isEnabled() {
        return _isEnabled;
    }

    public static boolean isBackground() {
        return _isBackground;
    }

    public static void push(String name, String data) {
        // For example, push("_pushReceived", "{}") stores "_pushReceived/{}"; the data itself is
        // not escaped.
        String event = name + "/" + data;

        EventQueue.add(event);
    }
    
    public static void pushPushMessage(String event) {
        PushQueue.add(event);
    }
    
    public static String popPushMessage() {
        // An empty string means the queue is empty, so a pushed empty string can't be told apart
        // from no message.
        if(PushQueue.isEmpty())
            return "";

        // Removing index 0 returns entries oldest-first.
        return PushQueue.remove(0);
    }    

    public static String pop() {
        if(EventQueue.isEmpty())
            return "";

        return EventQueue.remove(0);
    }

    public static void onActivityPause() {
        _isBackground = true;
    }

    public static void onActivityResume() {
        _isBackground = false;
    }

    /**
     * A destroyed activity counts as background, the same as a paused one.
     */
    public static void onActivityDestroy() {
        _isBackground = true;
    }
}
