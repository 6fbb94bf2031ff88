package com.google.common.util.concurrent;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.Future;

public abstract class Futures extends GwtFuturesCatchingSpecialization {

    /**
     * Listener that reports a completed future to a callback. addCallback registers it through
     * addListener, which runs it only after completion, so getDone never blocks here.
     */
    public static final class CallbackListener implements Runnable {

        public final Future future;

        public final FutureCallback callback;

        public CallbackListener(
            final Future future,
            final FutureCallback callback) {
            this.future = future;
            this.callback = callback;
        }

        @Override // java.lang.Runnable
        public void run() {
            final Object result;
            try {
                result = Futures.getDone(this.future);
            } catch (final ExecutionException executionException) {
                this.callback.onFailure(executionException.getCause());
                return;
            } catch (final RuntimeException | Error throwable) {
                this.callback.onFailure(throwable);
                return;
            }
            // onSuccess sits outside the try, so an exception it throws is never fed back into
            // onFailure.
            this.callback.onSuccess(result);
        }

        @Override
        public String toString() {
            return MoreObjects.toStringHelper(this).addValue(this.callback).toString();
        }
    }

    public static void addCallback(
        ListenableFuture future,
        FutureCallback callback,
        Executor executor) {
        // A null callback fails here, at registration, instead of later on the executor thread.
        Preconditions.checkNotNull(callback);
        future.addListener(new CallbackListener(future, callback), executor);
    }

    public static Object getDone(Future future) throws ExecutionException {
        // Throws IllegalStateException instead of waiting when the future is not finished; the
        // message includes the future.
        Preconditions.checkState(future.isDone(), "Future was expected to be done: %s", future);
        return Uninterruptibles.getUninterruptibly(future);
    }
}
