package com.torleren.android;

import com.facebook.soloader.SoLoader;

/** The host's part under Robolectric: Fresco's SoLoader needs test mode (no native library dir). */
public class TestTutusApplication extends TutusApplication {
    @Override
    public void onCreate() {
        SoLoader.setInTestMode();
        super.onCreate();
    }
}
