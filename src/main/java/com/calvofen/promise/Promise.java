/*
 * Each promise keeps its body until the first subscriber arrives. subscribe queues a listener, or
 * posts it at once if the promise has settled, and then start runs the body once with the shared
 * solver. The solver's resolve and reject call settle, which records the first outcome and posts
 * each queued listener; resolving with a promise goes through follow. Each then variant makes a
 * pending next promise whose listener passes on a rejection, or runs the callback and settles
 * next.
 */
package com.calvofen.promise;

import android.os.Handler;

import com.calvofen.promise.solve.ErrorPromise;
import com.calvofen.promise.solve.PromiseResolveReject;
import com.calvofen.promise.solve.PromiseSolver;
import com.calvofen.promise.solve.Solver;
import com.calvofen.promise.solve.ThenCallable;
import com.calvofen.promise.solve.ThenPromise;
import com.calvofen.promise.solve.ThenVoid;

import java.util.ArrayList;
import java.util.List;

/**
 * A value or an error to come. The body runs once, on the caller's thread, when the promise is
 * consumed: then or error is called on it, or another promise follows it. Callbacks are posted to
 * the handler given to {@link #setHandler(Handler)}, or run at once without one. A throw in a body
 * or a then callback rejects, and a rejection travels down the chain to the first error callback.
 */
public class Promise<T> {

    /**
     * Shared by every promise. When set, even a promise that has already settled hands its
     * callbacks over later through the handler, not inside the call to then.
     */
    private static Handler handler;

    private interface Listener<T> {
        void onSettled(boolean resolved, T value, Throwable error);
    }

    private PromiseSolver<T> body;
    private boolean settled;
    private boolean resolved;
    private T value;
    private Throwable error;
    private final List<Listener<T>> listeners = new ArrayList<>();

    /**
     * The one settling path given to bodies and callbacks. settle ignores every call after the
     * first, so a body that resolves and then throws stays resolved.
     */
    private final Solver<T> solver = new Solver<T>() {
        @Override
        public void resolve(T value) {
            settle(true, value, null);
        }

        @Override
        public void resolve(Promise<T> promise) {
            follow(promise);
        }

        @Override
        public void reject(Throwable error) {
            settle(false, null, error);
        }
    };

    private Promise() {
    }

    public Promise(PromiseSolver<T> body) {
        this.body = body;
    }

    public Promise(PromiseResolveReject<T> body) {
        // Both arguments are the same solver, so calling resolve on the reject argument resolves
        // the promise.
        this.body = solver -> body.onCall(solver, solver);
    }

    public static void setHandler(Handler handler) {
        Promise.handler = handler;
    }

    public static <T> Promise<T> resolve(T value) {
        Promise<T> promise = new Promise<>();
        promise.settle(true, value, null);
        return promise;
    }

    public static <T> Promise<T> reject(Throwable error) {
        Promise<T> promise = new Promise<>();
        promise.settle(false, null, error);
        return promise;
    }

    public static <T> void reject(Solver<T> solver, Throwable error) {
        solver.reject(error);
    }

    /**
     * The returned promise follows the promise the callback returns.
     */
    public <R> Promise<R> then(ThenPromise<? super T, R> callback) {
        // Example: Promise.resolve(2).then(v -> Promise.resolve(v * 2)) follows the inner promise
        // and resolves with 4. A rejected source skips the callback and rejects next with the same
        // error.
        Promise<R> next = new Promise<>();
        subscribe((resolved, value, error) -> {
            if (!resolved) {
                next.solver.reject(error);
                return;
            }
            try {
                next.follow(callback.call(value));
            } catch (Throwable throwable) {
                next.solver.reject(throwable);
            }
        });
        return next;
    }

    /**
     * The returned promise resolves with the same value once the callback has run.
     */
    public Promise<T> then(ThenVoid<? super T> callback) {
        Promise<T> next = new Promise<>();
        subscribe((resolved, value, error) -> {
            if (!resolved) {
                next.solver.reject(error);
                return;
            }
            try {
                callback.call(value);
                next.solver.resolve(value);
            } catch (Throwable throwable) {
                next.solver.reject(throwable);
            }
        });
        return next;
    }

    /**
     * The callback settles the returned promise through the solver it is given.
     */
    public <R> Promise<R> then(ThenCallable<? super T, R> callback) {
        Promise<R> next = new Promise<>();
        subscribe((resolved, value, error) -> {
            if (!resolved) {
                next.solver.reject(error);
                return;
            }
            try {
                // The callback may settle next later; a throw after it has settled is ignored.
                callback.call(value, next.solver);
            } catch (Throwable throwable) {
                next.solver.reject(throwable);
            }
        });
        return next;
    }

    public void error(ErrorPromise callback) {
        subscribe((resolved, value, error) -> {
            // Ends the chain: nothing is returned, and a resolved value is dropped.
            if (!resolved) callback.onError(error);
        });
    }

    @SuppressWarnings("unchecked")
    private void follow(Promise<? extends T> other) {
        // A null promise resolves with null, and a promise told to follow itself stays pending.
        // Subscribing to the other promise also runs its body if it has not run yet.
        if (null == other) {
            settle(true, null, null);
        } else if (other != this) {
            ((Promise<T>) other).subscribe(this::settle);
        }
    }

    private void subscribe(Listener<T> listener) {
        boolean now;
        synchronized (this) {
            now = settled;
            if (!now) listeners.add(listener);
        }
        if (now) post(listener);
        // Runs after the listener is queued, so a body that settles at once still reaches it.
        // Later subscribers find the body gone.
        start();
    }

    private void start() {
        PromiseSolver<T> toRun;
        synchronized (this) {
            // Taking the body and clearing it under the lock lets only one subscriber run it.
            toRun = body;
            body = null;
        }
        if (null == toRun) return;

        try {
            toRun.onCall(solver);
        } catch (Throwable throwable) {
            // A throw from the body rejects the promise, unless the body has already settled it.
            solver.reject(throwable);
        }
    }

    private void settle(boolean resolved, T value, Throwable error) {
        List<Listener<T>> toCall;
        synchronized (this) {
            if (settled) return;
            settled = true;
            this.resolved = resolved;
            this.value = value;
            this.error = error;
            // The listeners are copied so they run outside the lock. The list is cleared because a
            // settled promise posts each new subscriber directly.
            toCall = new ArrayList<>(listeners);
            listeners.clear();
        }
        for (Listener<T> listener : toCall) post(listener);
    }

    private void post(Listener<T> listener) {
        Runnable call = () -> listener.onSettled(resolved, value, error);
        Handler current = handler;
        if (null != current) {
            current.post(call);
        } else {
            // Without a handler, the listener runs on the thread that settles or subscribes.
            call.run();
        }
    }
}
