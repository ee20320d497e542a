/*
 * Robolectric tests for IntroActivity's timing. The first test advances the main looper in steps
 * and checks the title text, the start of MainActivity and finishing. The second shows that an
 * intro which is not the task root finishes during setup and starts nothing.
 */
package com.brisatec.todayis;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class IntroActivityTest {

    @Test
    public void revealsTitleThenStartsMainAfterTwoSeconds() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        TextView title = intro.findViewById(R.id.txv_intro1);

        // "TODAY IS" 100 ms a letter, then each dot 400 ms apart.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        // TODAY IS has eight characters, about 800 ms at 100 ms each. At 1000 ms the text is
        // complete, no dot has appeared and nothing has started yet.
        assertEquals("TODAY IS", title.getText().toString());
        assertFalse(intro.isFinishing());
        assertEquals(null, shadowOf(intro).getNextStartedActivity());

        // By about 2000 ms in total, MainActivity has been started.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        Intent started = shadowOf(intro).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        // Each redraw of the title costs the fake clock a frame, so the last dot comes a little late.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals("TODAY IS...", title.getText().toString());
        assertTrue(intro.isFinishing());
    }

    @Test
    public void launchIntoRunningTaskFinishesAtOnce() {
        ActivityController<IntroActivity> controller = Robolectric.buildActivity(IntroActivity.class);
        // Set before setup so the activity is already not the task root while it is being created.
        shadowOf(controller.get()).setIsTaskRoot(false);
        IntroActivity intro = controller.setup().get();

        assertTrue(intro.isFinishing());
        // Two seconds would be enough for a normal launch to start MainActivity, so nothing
        // started shows the intro timer never ran.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        assertEquals(null, shadowOf(intro).getNextStartedActivity());
    }
}
