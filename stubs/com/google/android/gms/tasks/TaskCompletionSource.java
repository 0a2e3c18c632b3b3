// Stand-in for Google Play services' TaskCompletionSource: the real library's dependencies are not served here.
package com.google.android.gms.tasks;

public class TaskCompletionSource<TResult> {
	final Task<TResult> task = new Task<>();

	public Task<TResult> getTask() { return task; }

	public void setResult(TResult result) { task.complete(result, null); }

	public void setException(Exception error) { task.complete(null, error); }
}
