/*
 * Holds a task's target weakly; getTarget returns null once the target is collected, so every
 * subclass checks it before use.
 */
package com.test.test.task;

import java.lang.ref.WeakReference;

/**
 * Container for a weak-reference to the context hosting this runnable.
 */
public abstract class WeakTask<T> implements Runnable {

    protected WeakReference<T> ref;

    protected WeakTask(T target) {
        this.ref = new WeakReference<>(target);
    }

    protected T getTarget() {
        return ref.get();
    }
}
