package pl.com.norveno.android.libs.commons.lang;

/**
 * Runnable carrying one value to its run().
 */
public abstract class RunnableWithParam<T> implements Runnable {

	protected final T param;

	public RunnableWithParam(T param) {
		this.param = param;
	}

	public T getParam() {
		return param;
	}
}
