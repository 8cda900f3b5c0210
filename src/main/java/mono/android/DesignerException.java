/*
 * Exception type that turns any throwable into a displayable message, parsing managed-exception
 * text through ExceptionHelper and keeping the original as its cause.
 */
package mono.android;

public class DesignerException extends Exception
{
	private static final long serialVersionUID = 1L;
	private boolean isManagedException;
	
	public DesignerException(String message)
	{
		super(message);
	}
	
	public DesignerException(String message,Throwable cause)
	{
		super(message,cause);
	}
	
	public boolean getIsManagedException()
	{
		return isManagedException;
	}
	
	/**
	 * A given message takes priority over the throwable's own. For managed exceptions the message
	 * is replaced by the parsed text when parsing succeeds. Otherwise a null message becomes the
	 * throwable's class name.
	 */
	public static DesignerException fromThrowable(Throwable exc,String message)
	{
		boolean isManagedException = ExceptionHelper.isManagedException(exc);
		if(message == null)
			message = exc.getMessage();
		
		if (isManagedException) 
		{
			String parsedMessage = ExceptionHelper.getManagedExceptionMessage (message);
			if (parsedMessage != null)
				message = parsedMessage;
		}
		else if (message == null) 
			message = exc.getClass().getName();
		
		DesignerException designerException = new DesignerException(message,exc);
		designerException.isManagedException = isManagedException;
		return designerException;
	}
}
