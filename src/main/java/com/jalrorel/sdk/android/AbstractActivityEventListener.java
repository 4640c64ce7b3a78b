package com.jalrorel.sdk.android;

import android.content.Intent;

/**
 * Receives the events that HCApplication hands on; a listener overrides only what it needs.
 */
public abstract class AbstractActivityEventListener {

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
    }

    public void onPause() {
    }

    public void onResume() {
    }

    public void onDestroy() {
    }
}
