package com.bridetro.talkingsmeshariki.animation;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PlaybackHandlerTest {
    private RunningScene scene;

    @Before
    public void setUp() throws Exception {
        org.robolectric.shadows.ShadowLog.stream = System.out;
        scene = new RunningScene().start();
    }

    @After
    public void tearDown() {
        scene.stop();
    }

    @Test
    public void splashThenHelloOnGreetThenIdle() throws Exception {
        scene.waitForDrawn("splash.jpg");
        long t0 = System.currentTimeMillis();
        scene.microphone.countDown();
        int hello = scene.waitForDrawn("skins/classic/hello/hello/001.jpg");
        scene.waitForDrawn("skins/classic/idle/idle/001.jpg");
        System.out.println("TOOK " + (System.currentTimeMillis() - t0) + " " + scene.drawn);
    }
}
