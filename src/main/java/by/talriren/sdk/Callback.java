package by.talriren.sdk;

public abstract class Callback<T> {

	/**
	 * Only one fire call of either kind is allowed. Any second call throws RuntimeException.
	 */
	private boolean fired = false;

	public abstract void onSuccess(T result);

	public abstract void onFailure(Throwable error);
	
	public void fire(T result) {
		if(fired) {
			throw new RuntimeException("Already called callback");
		}
		fired = true;
		onSuccess(result);
	}
	
	public void fire(Throwable err) {
		if(fired) {
			throw new RuntimeException("Already called callback");
		}
		fired = true;
		onFailure(err);
	}
}
