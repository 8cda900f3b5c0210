/*
 * Adapts a formatted-message logger interface to the host connection, formatting each message with
 * String.format before forwarding it.
 */
package mono.android;

import static mono.android.HostProcessConnection.logError;
import static mono.android.HostProcessConnection.logInfo;
import static mono.android.HostProcessConnection.logWarning;

import com.android.utils.ILogger;

public class MyLogger
    implements ILogger
{
    @Override
    public void error( Throwable e, String msgFormat, Object... args )
    {
        if ( e != null )
        {
            logError( e );
        }
        // Any exception is logged before the formatted message.
        logError( String.format( msgFormat, args ) );
    }

    public void info( String msgFormat, Object... args )
    {
        logInfo( String.format( msgFormat, args ) );
    }

    public void warning( String msgFormat, Object... args )
    {
        logWarning( String.format( msgFormat, args ) );
    }

    /**
     * Verbose output goes to the info log, since there is no separate level.
     */
    public void verbose( String msgFormat, Object... args )
    {
        logInfo( String.format( msgFormat, args ) );
    }
}
