/*
 * Checks that the injected AsyncService runs a task, makes its value or exception available
 * through the returned Future at once, and posts the callback to the main looper, so the callback
 * runs only when the looper is idled. A UiCallback is delivered only when its owner can still take
 * it: no owner, or a live activity. Each test appends to the shared delivered list from its
 * callbacks, and the assertions read that list to check both content and order. execute is checked
 * separately with a plain Runnable.
 */
package com.solvanor.android.util.async;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import com.solvanor.android.app.Launcher;
import com.solvanor.async.AsyncResult;
import com.solvanor.async.AsyncService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class HandlerCallbackAsyncServiceTest {
    /**
     * Taken from the application injector, so the tests exercise whatever AsyncService the app
     * binds.
     */
    private final AsyncService service = Launcher.injector().getInstance(AsyncService.class);
    /**
     * Callbacks append here; the order of entries is the order in which results reached the test.
     */
    private final List<String> delivered = new ArrayList<String>();

    @Test
    public void deliversTheResultOnTheMainLooper() throws Exception {
        // The callback records result, state and whether it ran on the main looper, so a correct
        // delivery reads "done state true".
        Future<String> future = service.submit(() -> "done", "state", (AsyncResult<String> result) ->
                delivered.add(result.getResult() + " " + result.getState() + " " + (Looper.myLooper() == Looper.getMainLooper())));
        assertEquals("done", future.get());
        // The future is already complete but the callback is still queued on the main looper, so
        // nothing has been recorded yet.
        assertTrue(delivered.isEmpty());
        ShadowLooper.idleMainLooper();
        assertEquals(List.of("done state true"), delivered);

        // A throwing task completes its future exceptionally; get wraps the cause in an
        // ExecutionException, while the callback gets the same exception through getError.
        Future<String> failing = service.submit(() -> {
            throw new IllegalStateException("failed");
        }, (AsyncResult<String> result) -> delivered.add(result.getError().getMessage()));
        try {
            failing.get();
        } catch (ExecutionException e) {
            delivered.add("future " + e.getCause().getMessage());
        }
        ShadowLooper.idleMainLooper();
        // "future failed" comes before "failed" because the catch runs at once, while the callback
        // waits for the looper to be idled.
        assertEquals(List.of("done state true", "future failed", "failed"), delivered);
    }

    @Test
    public void deliversOnlyWhereTheOwnerCanReceive() throws Exception {
        // Finishing the activity keeps it as an owner that must no longer receive results.
        Activity finishing = Robolectric.buildActivity(Activity.class).setup().get();
        finishing.finish();
        // A new Fragment is never added and the View is never attached; null stands for a callback
        // with no owner at all.
        Object[] owners = {finishing, new Fragment(), new View(RuntimeEnvironment.getApplication()),
            Robolectric.buildActivity(Activity.class).setup().get(), null};
        String[] names = {"finishing activity", "hidden fragment", "detached view", "live activity", "no owner"};
        for (int i = 0; i < owners.length; i++) {
            final String name = names[i];
            // get() waits for each task, so all five callbacks are queued before the single idle
            // below.
            service.submit(() -> name, new UiCallback<String>(owners[i]) {
                @Override
                public void done(AsyncResult<String> result) {
                    delivered.add(result.getResult());
                }
            }).get();
        }
        ShadowLooper.idleMainLooper();
        // Of the five owners only the live activity and the null owner get their result.
        assertEquals(List.of("live activity", "no owner"), delivered);
    }

    @Test
    public void executeRunsARunnable() throws InterruptedException {
        CountDownLatch ran = new CountDownLatch(1);
        service.execute(ran::countDown);
        // The latch counts down only when the Runnable runs; waiting at most 5 seconds keeps a
        // failure from hanging the test.
        assertTrue(ran.await(5, TimeUnit.SECONDS));
    }
}
