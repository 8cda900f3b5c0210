/*
 * Routes the rendering library's log calls to the host connection, prefixing each message with
 * Bridge and its tag. When the last data argument is a Throwable its stack trace is appended, and
 * a separate exception argument is logged on its own first.
 */
package mono.android;

import static mono.android.HostProcessConnection.logError;
import static mono.android.HostProcessConnection.logWarning;

import com.android.ide.common.rendering.api.LayoutLog;
import com.google.common.base.Throwables;

class MyLayoutLog
    extends LayoutLog
{
    public void error( String tag, String message, Object data, Object moreData )
    {
        logError( formatMessage( tag, message, moreData ) );
    }

    public void error( String tag, String message, Throwable e, Object data, Object moreData )
    {
        if ( e != null )
        {
            logError( e );
        }

        logError( formatMessage( tag, message, moreData ) );
    }

    /**
     * Logs the exception as an error but the message itself as a warning.
     */
    public void fidelityWarning( String tag, String message, Throwable e, Object data, Object moreData )
    {
        if ( e != null )
        {
            logError( e );
        }

        logWarning( formatMessage( tag, message, moreData ) );
    }

    public void warning( String tag, String message, Object data, Object moreData )
    {
        logWarning( formatMessage( tag, message, moreData ) );
    }

    /**
     * Checks only the last argument; tag x and message y without a throwable give Bridge [x] y.
     */
    String formatMessage( String tag, String message, Object throwable )
    {
        if ( throwable instanceof Throwable )
        {
            String stackTrace = Throwables.getStackTraceAsString( (Throwable) throwable );
            return String.format( "Bridge [%s] %s. Exception: %s", tag, message, stackTrace );
        }
        else
        {
            return String.format( "Bridge [%s] %s", tag, message );
        }
    }
}
