package com.ralrirex.connectedmesh.start;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start: `mvn -q test -Dtest=AppStart`. Starts the app from its launcher with the
 * mesh node stand-in on the air, lets the scan run and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {
    @Test
    public void start() throws Exception {
        Activity screen = AppHost.start();
        AppHost.run(3000);
        System.out.println("=== " + screen.getClass().getSimpleName() + " ===");
        System.out.print(AppHost.screen(screen));
    }
}
