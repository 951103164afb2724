/*
 * Stands in for Google Play services' Task (com.google.android.gms.tasks) as returned by the fused
 * location stand-in: a task that is already complete, successful unless it holds an exception.
 */
package com.google.android.gms.tasks

import java.util.concurrent.Executor

fun interface OnCompleteListener<T> {
    fun onComplete(task: Task<T>)
}

class Task<T>(val exception: Exception?) {
    val isSuccessful get() = exception == null

    fun addOnCompleteListener(executor: Executor, listener: OnCompleteListener<T>): Task<T> {
        executor.execute { listener.onComplete(this) }
        return this
    }
}
