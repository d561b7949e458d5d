/*
 * Stand-in for the maker's SDK base MIDlet (com.ea.sdk.SDKMIDlet), which is not available.
 * A small working replacement with only the members the game calls: a(String) reads an
 * application property of the running MIDlet, c() ends the MIDlet (destroyApp, then
 * notifyDestroyed).
 */
package com.ea.sdk;

import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public abstract class SDKMIDlet extends MIDlet {
    /** The running MIDlet. */
    public static SDKMIDlet instance;

    protected SDKMIDlet() {
        instance = this;
    }

    public static String a(String key) {
        return instance.getAppProperty(key);
    }

    public static void c() {
        try {
            instance.destroyApp(true);
        } catch (MIDletStateChangeException e) {
        }
        instance.notifyDestroyed();
    }
}
