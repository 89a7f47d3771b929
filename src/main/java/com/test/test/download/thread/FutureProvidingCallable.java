/*
 * Callable that supplies its own RunnableFuture for TaskExecutor2 to run and return.
 */
package com.test.test.download.thread;

import java.util.concurrent.Callable;
import java.util.concurrent.RunnableFuture;

public interface FutureProvidingCallable extends Callable {

    RunnableFuture newTask();
}
