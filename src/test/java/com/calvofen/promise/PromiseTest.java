/*
 * Tests the promise library's chaining, error routing, lazy body execution and callback dispatch.
 * setUp gives Promise a handler on the main looper. Callbacks are then only queued, and they run
 * when the test idles that looper, so every assertion before idle() sees no callback effects. The
 * last test clears the handler, and after that callbacks run at once on the calling thread.
 */
package com.calvofen.promise;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;

import com.calvofen.promise.solve.ThenPromise;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PromiseTest {
    private final List<Object> seen = new ArrayList<>();

    @Before
    public void setUp() {
        Promise.setHandler(new Handler(Looper.getMainLooper()));
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void chainsValuesAndFollowsNestedPromises() {
        // Traced: 2 becomes 6 through a nested resolved promise, then "v6" through a promise
        // resolved with another promise, which is followed, then "v6!" through the two-argument
        // solver callback.
        new Promise<Integer>(solver -> solver.resolve(2))
                .then((ThenPromise<Integer, Integer>) value -> Promise.resolve(value * 3))
                .then((ThenPromise<Integer, String>) value ->
                        new Promise<String>(solver -> solver.resolve(Promise.resolve("v" + value))))
                .then((value, solver) -> solver.resolve(value + "!"))
                .then(value -> {
                    seen.add(value);
                });

        // callbacks wait for the handler's looper
        assertEquals(0, seen.size());
        idle();
        assertEquals(List.of("v6!"), seen);
    }

    @Test
    public void errorsSkipThenCallbacksAndReachError() {
        // Four chains reject in different ways: a throwing body, a throwing then callback, a then
        // that returns a rejected promise, and a body that calls reject. In each one the later
        // then callbacks are skipped.
        new Promise<Integer>(solver -> {
            throw new IllegalStateException("body");
        }).then(value -> {
            seen.add("then");
        }).error(error -> seen.add(error.getMessage()));

        Promise.resolve(1).then(value -> {
            if (value > 0) throw new IllegalArgumentException("callback");
        }).error(error -> seen.add(error.getMessage()));

        Promise.resolve(1)
                .then((ThenPromise<Integer, Integer>) value -> Promise.reject(new Exception("nested")))
                .then(value -> {
                    seen.add("then");
                }).error(error -> seen.add(error.getMessage()));

        new Promise<Integer>((resolve, reject) -> reject.reject(new Exception("two-argument body")))
                .error(error -> seen.add(error.getMessage()));

        // A promise that never rejects must not run its error callback, which is why exactly four
        // messages are expected.
        Promise.resolve(1).error(error -> seen.add("error without a rejection"));

        idle();
        assertEquals(4, seen.size());
        assertTrue(seen.containsAll(List.of("body", "callback", "nested", "two-argument body")));
    }

    @Test
    public void bodyRunsOnceWhenConsumed() {
        // An array cell, because a lambda cannot assign a captured local int.
        int[] runs = {0};
        Promise<String> lazy = new Promise<>(solver -> {
            runs[0]++;
            solver.resolve("done");
        });
        Promise<String> follower = new Promise<>(solver -> solver.resolve(lazy));

        // The body has not run yet, since nothing has consumed lazy so far.
        assertEquals(0, runs[0]);
        follower.then(value -> {
            seen.add("follower " + value);
        });
        // Calling then on the follower consumed lazy and ran its body once; the then and error
        // calls on lazy afterwards do not run it again.
        assertEquals(1, runs[0]);
        lazy.then(value -> {
            seen.add("lazy " + value);
        });
        lazy.error(error -> seen.add(error));
        assertEquals(1, runs[0]);

        idle();
        assertEquals(2, seen.size());
        // containsAll, not list equality, since the order of the two callbacks is not asserted.
        assertTrue(seen.containsAll(List.of("lazy done", "follower done")));

        // without a handler, callbacks run at once
        Promise.setHandler(null);
        Promise.resolve("now").then(value -> {
            seen.add(value);
        });
        // Index 2 being set right after then shows the callback ran synchronously with no idle.
        assertEquals("now", seen.get(2));
    }
}
