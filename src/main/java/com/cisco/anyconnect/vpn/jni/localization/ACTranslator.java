/*
 * Wraps a native translation library behind a single enum instance whose constructor loads the
 * shared libraries and starts Uninitialized. Initialize moves it to Initialized through
 * nativeInit, after which Translate passes non-empty strings to native code; before that, text
 * comes back unchanged. Free returns to Uninitialized, drops every registered listener and
 * invalidates the native side. The static OnTranslationTableChanged fans out to the listeners held
 * in the shared, lock-guarded list.
 */
package com.cisco.anyconnect.vpn.jni.localization;

import java.util.ArrayList;
import java.util.List;

/**
 * Anyconnect translation layer. The actual translation is done in native code.
 *
 */
public enum ACTranslator
{
    /**
     * The sole instance; its constructor runs when the enum class initializes, so the libraries
     * are loaded once, on first use of the enum.
     */
    INSTANCE;

    private enum State
    {
        Uninitialized,
        Initialized
    }

    private static void loadLibraries()
    {
    	//This order list must be maintained, do not change
    	System.loadLibrary("stlport_shared");
        System.loadLibrary("acciscocrypto");
        System.loadLibrary("acciscossl");
        System.loadLibrary("vpncommon");
        System.loadLibrary("vpncommoncrypt");
        System.loadLibrary("vpnapi");
        System.loadLibrary("vpnagentutilities");
        System.loadLibrary("aclocalejni");
    }
    
    //-------PUBLIC INTERFACE ------------//

    public void RegisterListener(IListener listener)
    {
        if ( listener == null )
        {
            throw new IllegalArgumentException("unexpected null listener");
        }

        // Every access to mListeners locks the list itself, since OnTranslationTableChanged and
        // Free also read or clear it.
        synchronized ( mListeners )
        {
            mListeners.add( listener );   
        }
    }

    public void UnregisterListener(IListener listener)
    {
        if ( listener == null )
        {
            throw new IllegalArgumentException("unexpected null listener");
        }

        synchronized ( mListeners )
        {
            mListeners.remove( listener );
        }
    }

    /**
     * Listeners run while the list lock is held; they are notified from a copy of the list, so a
     * listener may register or unregister from inside this callback.
     */
    public static void OnTranslationTableChanged()
    {
        synchronized ( INSTANCE.mListeners )
        {
            for ( IListener l : new ArrayList<IListener>( INSTANCE.mListeners ) )
            {
                l.OnTranslationTableChanged();
            }
        }
    }

    public void Initialize() throws Exception
    {
        try
        {
            // Calling Initialize again once Initialized does nothing.
            if ( State.Initialized != mState )
            {
                if ( mState != State.Uninitialized )
                {
                    throw new Exception("ACTranslator cannot be bootstrap. Current state: " + mState );
                }
                nativeInit();
                mState = State.Initialized;
            }
        }
        catch ( Exception e )
        {
            // Any failure, including one from nativeInit, resets the state, clears listeners and
            // invalidates the native side before the exception is rethrown, so a later Initialize
            // starts again from Uninitialized.
            Free();
            throw e;
        }
    }

    public String Translate(String english)
    {
        // Before Initialize, or for an empty string, the input is returned as is; a null argument
        // throws NullPointerException here.
        if ( mState == State.Initialized && english.length() != 0 )
        {
            try
            {
                english = nativeTranslate( english );
            }
            catch ( Exception e )
            {
                // Native failures become an unchecked Error, so callers of Translate need no
                // checked exception handling.
                throw new Error(e);
            }
        }
        return english;
    }

    public void Free()
    {
        mState = State.Uninitialized;
        synchronized ( mListeners )
        {
            mListeners.clear();
        }

        try
        {
            // An UnsatisfiedLinkError here is swallowed, so Free still completes when the native
            // method cannot be linked.
            nativeInvalidate();
        }
        catch ( UnsatisfiedLinkError e )
        {
            //para crear que es indempotent a constructor / destructor mismatchs
        }

    }


    //------PRIVATE IMPLEMENTATION---------//

    private final List<IListener> mListeners = new ArrayList<IListener>();

    private State mState;


    public interface IListener
    {
        public void OnTranslationTableChanged();
    }

    private ACTranslator()
    {
        loadLibraries();
        mState = State.Uninitialized;
    }

    private native void nativeInit() throws Exception;

    private native String nativeTranslate(String english) throws Exception;

    private native void nativeInvalidate();
}
