package com.torrolio.woorirang.residentdemo;

import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

// Starts the app on Robolectric and prints its screen: mvn -q test -Dtest=ResidentLauncher
@RunWith(RobolectricTestRunner.class)
public class ResidentLauncher {
    @Test public void start() {
        AndroidKeyStoreStandIn.install();
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        for (TextView view : Screen.texts(activity)) System.out.println(view.getText());
    }
}
