/*
 * The game's single activity, shared through a static reference that onCreate sets. That reference
 * is cleared in onDestroy only while it still points to the destroying activity. Listeners sit in
 * a static, duplicate-free Vector. Result, pause and resume events go to them after the superclass
 * call, while destroy goes to them before it. Each dispatch loops over a snapshot array, so a
 * listener can add or remove listeners during its callback.
 */
package com.jalrorel.sdk.android;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import java.util.Vector;

/**
 * The game's activity: the engine runs in it, and the purchase managers use it as their Activity
 * and Context. It hands its results and lifecycle events to the registered listeners.
 */
public class HCApplication extends Activity {

    /**
     * Null until the first onCreate and again after that activity's onDestroy, so callers of
     * getInstance must allow for null.
     */
    private static HCApplication instance = null;
    /**
     * Static and synchronized, so registrations outlive any one activity and can be made from any
     * thread.
     */
    private static final Vector<AbstractActivityEventListener> listeners = new Vector<AbstractActivityEventListener>();

    public static HCApplication getInstance() {
        return instance;
    }

    /**
     * Registering a listener twice has no effect; it is still called only once per event.
     */
    public static void addListener(AbstractActivityEventListener listener) {
        if (!listeners.contains(listener)) {
            listeners.add(listener);
        }
    }

    public static void removeListener(AbstractActivityEventListener listener) {
        listeners.remove(listener);
    }

    /**
     * Copied before each dispatch so a callback that calls addListener or removeListener does not
     * disturb the loop over the current listeners.
     */
    private static AbstractActivityEventListener[] getListeners() {
        return listeners.toArray(new AbstractActivityEventListener[0]);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        instance = this;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        for (AbstractActivityEventListener l : getListeners()) {
            l.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        for (AbstractActivityEventListener l : getListeners()) {
            l.onPause();
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        for (AbstractActivityEventListener l : getListeners()) {
            l.onResume();
        }
    }

    @Override
    protected void onDestroy() {
        // Listeners hear onDestroy before instance is cleared and before super.onDestroy, so they
        // can still use getInstance.
        for (AbstractActivityEventListener l : getListeners()) {
            l.onDestroy();
        }
        // If a newer activity has already run onCreate, instance points to it and is left alone.
        if (instance == this) {
            instance = null;
        }
        super.onDestroy();
    }
}
