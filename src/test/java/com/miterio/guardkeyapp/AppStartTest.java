package com.miterio.guardkeyapp;

import static org.junit.Assert.assertNotNull;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The README's start command: the launcher activity as Android runs it, printing each screen it reaches. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void newUserReachesTheBindingScreen() {
        AppRun run = AppRun.launch();
        for (Activity screen : run.stack) {
            System.out.println("== " + screen.getClass().getSimpleName() + "\n" + AppRun.screenText(screen));
        }
        assertNotNull(run.find(ImportKeyActivity.class));
    }
}
