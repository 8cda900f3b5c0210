/*
 * Manages one process-wide native runtime that runs custom control assemblies, and gives each
 * rendering API level its own class loader bound to a runtime context. A fair static lock guards
 * the initialized, loaded and ready flags, which all broker instances share, while each broker
 * keeps its own map from API level to class loader. getRenderClassLoaderForVersion runs under that
 * lock; for a broker's first new loader with custom components enabled, it loads the native
 * libraries and starts the runtime, then creates a context from the project's assemblies. The
 * execute and compute wrappers take the lock and switch to the current API level's context before
 * running caller code, and clearClassLoaders destroys the contexts and closes the loaders.
 */
package mono.android;

import static mono.android.HostProcessConnection.logError;
import static mono.android.HostProcessConnection.logInfo;
import static mono.android.HostProcessConnection.logWarning;
import static mono.android.HostProcessConnection.reportDisableCustomControls;
import static mono.android.HostProcessConnection.reportProgress;
import static mono.android.HostProcessConnection.shouldCrashForReason;
import static mono.android.HostProcessConnection.shouldFailCustomControlsForReason;
import static mono.android.JniHelper.executeWithTemporaryLibrarySearchPath;

import com.google.common.collect.Collections2;
import com.google.common.primitives.Ints;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

public class MonoDroidBroker
{
    public interface ThrowingRunnable
    {
        void run()
            throws Exception;
    }

    public interface ThrowingSupplier<T>
    {
        T get()
            throws Exception;
    }

    /**
     * Fair lock shared by every broker instance; it serializes runtime loading, initialization and
     * context switching, and the three static flags below are set by code that runs while it is
     * held.
     */
    private static final ReentrantLock monodroidLock = new ReentrantLock( true );
    /**
     * Set at the start of the first initialization attempt, even if that attempt then fails, so
     * later calls return the stored ready state instead of trying again; enableCustomComponents
     * clears it to allow another attempt when the runtime never became ready.
     */
    private static boolean monodroidInitialized;
    /**
     * Records that the native libraries were loaded, so another initialization attempt after a
     * failed runtime init does not load them a second time.
     */
    private static boolean monodroidLoaded;
    /**
     * True only after the runtime initialized without error; it gates context switching and
     * context destruction.
     */
    private static boolean monodroidReady;
    /**
     * Library name prefixes that end in a dot; getLibPath appends the platform's file extension.
     */
    private static final String LibMonoAndroidDebug = "libmono-android.debug.";
    private static final String LibMonoNative = "libmono-native.";

    private final Project project;
    private final DesignerSession session;
    /**
     * Keyed by rendering API level, with at most one loader per level for this broker.
     */
    private HashMap<Integer, LibraryClassLoader> classLoaders;
    /**
     * Read from the session again each time a new loader is created, and turned off when the
     * runtime library is missing.
     */
    private boolean enableMonoDroid;

    public MonoDroidBroker( Project project, DesignerSession session )
    {
        this.project = project;
        this.session = session;
        this.classLoaders = new HashMap<>();
        this.enableMonoDroid = session.enableCustomComponents;
    }

    public boolean isUsable()
    {
        // Reads the shared ready flag without taking the lock.
        return monodroidReady;
    }

    /**
     * Tears down all of this broker's loaders under the lock: it destroys their runtime contexts
     * in one call when the runtime is ready, then closes each loader, empties the map and requests
     * a garbage collection. Failures while destroying or closing are logged as warnings and do not
     * stop the remaining steps.
     */
    public void clearClassLoaders()
    {
        monodroidLock.lock();
        try
        {
            int numberOfClassLoaders = this.classLoaders.size();
            // With no loaders there is nothing to clear, so the method returns before logging or
            // requesting a collection.
            if ( numberOfClassLoaders == 0 )
                return;

            logInfo( String.format( "Clearing out %d existing ClassLoaders\n", numberOfClassLoaders ) );

            if ( monodroidReady )
            {
                try
                {
                    // Collects the context IDs of loaders not marked with -1; for example, loaders
                    // with IDs 5, -1 and 7 give the array {5, 7}.
                    int[] contextIds = Ints.toArray( Collections2.transform(
                        Collections2.filter( this.classLoaders.values(), cl -> cl.getContextID() != -1 ),
                        cl -> cl.getContextID() ) );
                    // Skips the native call when no loader holds a context.
                    if ( contextIds.length > 0 )
                        Runtime.destroyContexts( contextIds );
                }
                catch ( Throwable e )
                {
                    logWarning( "Couldn't dispose monodroid contexts" );
                }
            }

            // Loaders are closed even when context destruction failed or the runtime was never
            // ready.
            for ( LibraryClassLoader classLoader : this.classLoaders.values() )
            {
                try
                {
                    classLoader.close();
                }
                catch ( Throwable e )
                {
                    logWarning(
                        String.format( "Couldn't close ClassLoader with id %d on session %s", classLoader.getContextID(),
                            classLoader.getSessionId() ) );
                }
            }

            this.classLoaders.clear();

            // Asks the JVM to collect garbage, so the closed loaders and the classes they loaded
            // can be reclaimed.
            System.gc();
        }
        finally
        {
            monodroidLock.unlock();
        }
    }

    /**
     * Runs the action while holding the shared lock; when the runtime is ready it first switches
     * to the context for this session's API level, otherwise it runs the action directly.
     * Exceptions from the action propagate after the lock is released.
     */
    public void executeInMonoDroidContext( ThrowingRunnable runnable )
        throws Exception
    {
        try
        {
            monodroidLock.lock();
            if ( !monodroidReady )
            {
                runnable.run();
            }
            else
            {
                switchContextToCurrentApiLevel();
                runnable.run();
            }
        }
        finally
        {
            monodroidLock.unlock();
        }
    }

    /**
     * Uses the same locking and context switch as executeInMonoDroidContext and returns the
     * supplier's value.
     */
    public <T> T computeInMonoDroidContext( ThrowingSupplier<T> supplier )
        throws Exception
    {
        try
        {
            monodroidLock.lock();
            if ( !monodroidReady )
            {
                return supplier.get();
            }
            else
            {
                switchContextToCurrentApiLevel();
                return supplier.get();
            }
        }
        finally
        {
            monodroidLock.unlock();
        }
    }

    /**
     * Looks up the loader for the session's rendering SDK version; if no loader exists for that
     * level, the current runtime context is left unchanged. The wrappers above call it under the
     * lock after checking readiness.
     */
    void switchContextToCurrentApiLevel()
    {
        int apiLevel = this.session.renderingSdkVersion;
        LibraryClassLoader cl = this.classLoaders.get( apiLevel );
        if ( cl != null )
        {
            Runtime.switchToContext( cl.getContextID() );
        }
    }

    /**
     * Clears the initialized flag only when the earlier attempt never made the runtime ready, so
     * the next new loader tries initialization again; a runtime that is already ready is left as
     * it is.
     */
    public void enableCustomComponents()
    {
        try
        {
            monodroidLock.lock();
            if ( !monodroidReady && monodroidInitialized )
            {
                monodroidInitialized = false;
            }
        }
        finally
        {
            monodroidLock.unlock();
        }
    }

    /**
     * Builds the full path of a library in the SDK lib directory from a prefix that ends in a dot.
     * On macOS a .so file is chosen when it exists and .dylib otherwise, Windows gets .dll, and
     * every other system gets .so; for example, the native helper prefix becomes
     * libmono-native.dll on Windows.
     */
    static String getLibPath( String libraryName )
    {
        String libDirectory = AndroidDesignerHost.getXamarinAndroidSdkLibPath();

        JniHelper.OS currentOS = JniHelper.getCurrentOS();
        if ( currentOS == JniHelper.OS.Mac )
        {
            if ( Files.exists( Paths.get( libDirectory, libraryName.concat( "so" ) ) ) )
            {
                libraryName = libraryName.concat( "so" );
            }
            else
            {
                libraryName = libraryName.concat( "dylib" );
            }
        }
        else if ( currentOS == JniHelper.OS.Windows )
        {
            libraryName = libraryName.concat( "dll" );
        }
        else
        {
            libraryName = libraryName.concat( "so" );
        }

        return Paths.get( libDirectory, libraryName ).toString();
    }

    /**
     * Reports whether the debug runtime library exists as a regular file; custom components are
     * turned off when it does not.
     */
    static boolean getHasMonoDroid()
    {
        String path = getLibPath( LibMonoAndroidDebug );
        return new File( path ).isFile();
    }

    /**
     * This methods returns a ClassLoader for our classes that is tied to a particular Xamarin.Android context.
     *
     * @param apiLevel API level the ClassLoader is created for
     * @return A ClassLoader bound to the current Xamarin.Android loaded AR context
     */
    public LibraryClassLoader getRenderClassLoaderForVersion( int apiLevel )
    {
        // Callers must hold the shared lock; the check runs only when assertions are enabled.
        assertHasMonodroidLock();
        // A loader already made for this level is reused, with a switch to its context when the
        // runtime is ready.
        LibraryClassLoader cl = this.classLoaders.get( apiLevel );
        if ( cl != null )
        {
            if ( monodroidReady )
                Runtime.switchToContext( cl.getContextID() );
            return cl;
        }

        // Reads the session setting again, so a change made since construction applies to the next
        // new loader.
        this.enableMonoDroid = session.enableCustomComponents;

        if ( this.enableMonoDroid && !getHasMonoDroid() )
        {
            logWarning( "No Xamarin.Android support for custom controls detected. Disabling." );
            reportDisableCustomControls( DisableCustomControlsReason.LIBRARY_NOT_FOUND );
            this.enableMonoDroid = false;
        }
        else if ( !this.enableMonoDroid )
        {
            logWarning( "Xamarin.Android support for custom controls has been disabled by IDE request." );
        }

        // Host-requested test crash: reason init always triggers it, reason initcustomcontrols
        // triggers it only while custom components are still enabled, and the process exits with
        // status 12983.
        if ( shouldCrashForReason( "init" ) ||
            this.enableMonoDroid && shouldCrashForReason( "initcustomcontrols" ) )
        {
            System.exit( 12983 );
        }

        cl = this.createRenderClassLoader( this.project, this.session, this.enableMonoDroid );

        if ( this.enableMonoDroid )
        {
            // Only a broker's first loader tries runtime initialization; because
            // initializeMonoDroid returns the stored ready state once the flag is set, other
            // brokers get the earlier outcome.
            if ( this.classLoaders.size() == 0 )
            {
                // Uses the JVM's java.io.tmpdir as the temp directory and passes the project's
                // package name to the runtime.
                if ( !this.initializeMonoDroid(
                    cl, System.getProperty( "java.io.tmpdir" ), this.project.getProjectPackageName() ) )
                {
                    // This would only happen if monodroid fails to initialize
                    this.classLoaders.put( apiLevel, cl );
                    // The loader is stored without a context, so later calls for this level return
                    // it directly and do not try initialization again.
                    return cl;
                }
            }

            // Creates a context from the project assemblies; if creation fails,
            // createMonoDroidContext returns 0, and that ID is still set on the loader.
            int contextId = this.createMonoDroidContext( cl );
            logInfo( String.format( "Setting id %d on newly created ClassLoader\n", contextId ) );
            cl.setContextID( contextId );
        }

        this.classLoaders.put( apiLevel, cl );
        return cl;
    }

    LibraryClassLoader createRenderClassLoader( Project project, DesignerSession session, boolean enableMonoDroid )
    {
        assertHasMonodroidLock();
        return LibraryClassLoader.create( project, session, enableMonoDroid );
    }

    /**
     * Loads the native libraries through executeWithTemporaryLibrarySearchPath, with the SDK lib
     * directory as the path. The debug runtime library is required, and the native helper library
     * is loaded only if its file exists. Any failure, including the host-requested loadlib test
     * failure, is logged, reported as a load failure and returned as false.
     */
    boolean tryLoadMonoDroid( ClassLoader classLoader )
    {
        assertHasMonodroidLock();
        try
        {
            if ( shouldFailCustomControlsForReason( "loadlib" ) )
            {
                throw new MonoRuntimeException( "TEST: failed to launch lib" );
            }

            executeWithTemporaryLibrarySearchPath( AndroidDesignerHost.getXamarinAndroidSdkLibPath(), () -> {
                String libPath = getLibPath( LibMonoAndroidDebug );
                System.load( libPath );
                logInfo( "[Success] Loaded libmono-android: " + libPath );

                libPath = getLibPath( LibMonoNative );
                if ( Files.exists( Paths.get( libPath ) ) )
                {
                    System.load( libPath );
                    logInfo( "[Success] Loaded libmono-native: " + libPath );
                }
            } );
            return true;
        }
        catch ( Throwable e )
        {
            logWarning( "Not loading Xamarin.Android support." );
            logError( e );
            reportDisableCustomControls( DisableCustomControlsReason.COULDNT_LOAD_LIBRARY );
            return false;
        }
    }

    /**
     * Makes at most one initialization attempt until enableCustomComponents resets the flag. It
     * loads the native libraries if needed, creates cache, data and assemblies directories under
     * the temp directory, starts the runtime and, on success, marks it ready.
     */
    boolean initializeMonoDroid( ClassLoader classLoader, String tempDirectory, String packageName )
    {
        assertHasMonodroidLock();
        // Repeat calls return the earlier result without touching the runtime.
        if ( monodroidInitialized )
        {
            return monodroidReady;
        }
        monodroidInitialized = true;
        if ( !monodroidLoaded )
        {
            // A failed load returns false with the initialized flag already set, so no new attempt
            // happens until the flag is reset.
            if ( !this.tryLoadMonoDroid( classLoader ) )
                return false;
            monodroidLoaded = true;
        }

        reportProgress( this.session.getTarget(), ProgressKind.INITIALIZING_CUSTOM_CONTROLS );

        Locale locale = Locale.getDefault();
        // Joins language and country with a hyphen, so en and US give en-US; an empty country
        // leaves a trailing hyphen.
        String cultureName = locale.getLanguage() + "-" + locale.getCountry();
        File cacheDirectory = new File( tempDirectory, "cache" );
        File dataDirectory = new File( tempDirectory, "data" );
        File assemblyDirectory = new File( tempDirectory, "assemblies" );

        // Each directory is created only if it is missing, and mkdir makes a single level, so the
        // temp directory itself must already exist.
        if ( !cacheDirectory.exists() )
            cacheDirectory.mkdir();
        if ( !dataDirectory.exists() )
            dataDirectory.mkdir();
        if ( !assemblyDirectory.exists() )
            assemblyDirectory.mkdir();

        // Both override entries point at the assemblies directory.
        String[] dynamicOverrides =
            new String[]{ assemblyDirectory.getAbsolutePath(), assemblyDirectory.getAbsolutePath() };

        // Runtime directories are passed in the order assemblies, cache, data.
        String[] runtimeDirectories =
            new String[]{ assemblyDirectory.getAbsolutePath(), cacheDirectory.getAbsolutePath(),
                dataDirectory.getAbsolutePath() };
        String[] apkOverride = new String[0];

        try
        {
            // Host-requested test failures: a MonoRuntimeException is reported as an out-of-sync
            // core library, and any other error is reported as a general initialization failure.
            if ( shouldFailCustomControlsForReason( "initwrongcorlib" ) )
            {
                throw new MonoRuntimeException( "TEST: corlib is out of sync" );
            }

            if ( shouldFailCustomControlsForReason( "initgenericerror" ) )
            {
                throw new Exception( "TEST: unknown initialization error" );
            }
            Runtime.init( cultureName, new String[0], tempDirectory, runtimeDirectories, classLoader,
                dynamicOverrides, apkOverride, packageName, this.session.renderingSdkVersion, new String[0] );
        }
        catch ( MonoRuntimeException e )
        {
            logWarning( "Mono runtime in host initialization failed. Disabling." );
            logError( e );
            reportDisableCustomControls( DisableCustomControlsReason.CORLIB_OUT_OF_SYNC );
            return false;
        }
        catch ( Throwable e )
        {
            logWarning( "Xamarin.Android host initialization failed. Disabling." );
            logError( e );
            reportDisableCustomControls( DisableCustomControlsReason.COULDNT_INITIALIZE_LIBRARY );
            return false;
        }

        // Installs the runtime's handler for uncaught exceptions on the current thread only; other
        // threads keep their own handlers.
        Thread.currentThread().setUncaughtExceptionHandler( Runtime::propagateUncaughtException );
        // Set only after init succeeded, so the wrappers and clearClassLoaders touch contexts only
        // for a started runtime.
        monodroidReady = true;
        return true;
    }

    /**
     * Sends each project assembly to the runtime through three parallel arrays indexed alike:
     * data[i] holds the bytes when the value is a byte array, and otherwise path[i] holds the
     * value as a string. On any failure it logs and returns 0, and the finished progress event is
     * sent in both cases.
     */
    int createMonoDroidContext( ClassLoader classLoader )
    {
        assertHasMonodroidLock();
        try
        {
            reportProgress( this.session.getTarget(), ProgressKind.CREATING_CONTEXT );

            Map<String, Object> assemblies = this.project.getAssemblies();

            String[] assemblyIDs = new String[assemblies.size()];
            byte[][] assemblyData = new byte[assemblies.size()][];
            String[] assemblyPath = new String[assemblies.size()];

            int i = 0;
            for ( Map.Entry<String, Object> pair : assemblies.entrySet() )
            {
                assemblyIDs[i] = pair.getKey();

                Object value = pair.getValue();
                if ( value instanceof byte[] )
                {
                    assemblyData[i] = (byte[]) value;
                    assemblyPath[i] = null;
                }
                else
                {
                    assemblyData[i] = null;
                    assemblyPath[i] = (String) value;
                }
                i++;
            }

            // The logged count is the number of entries, including those given by path.
            logInfo( String.format( "Loaded %d assemblies in memory", assemblyData.length ) );

            return Runtime.createNewContextWithData( new String[0], assemblyIDs, assemblyData, assemblyPath,
                classLoader, true );
        }
        catch ( Throwable e )
        {
            logWarning( "Xamarin.Android alternate context creation failed." );
            logError( e );
            return 0;
        }
        finally
        {
            reportProgress( this.session.getTarget(), ProgressKind.FINISHED_CREATING_CONTEXT );
        }
    }

    public void assertHasMonodroidLock()
    {
        // A Java assert, so it checks only when assertions are enabled and otherwise does nothing.
        assert ( monodroidLock.isHeldByCurrentThread() );
    }

}
