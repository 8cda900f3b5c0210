/*
 * Raised when the Mono runtime that runs custom controls fails, for instance when its core
 * library does not match the runtime.
 */
package mono.android;

public class MonoRuntimeException extends RuntimeException
{
	private static final long serialVersionUID = 1L;

	public MonoRuntimeException (String message)
	{
		super (message);
	}
}
