package com.cisco.anyconnect.vpn.android.service;

import android.os.Handler;

import com.cisco.anyconnect.vpn.android.util.AppLog;
import com.cisco.anyconnect.vpn.jni.IACImporter;
import com.cisco.anyconnect.vpn.jni.IVpnApi;
import com.cisco.anyconnect.vpn.jni.IVpnApiCB;
import com.cisco.anyconnect.vpn.jni.VpnApiImpl;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 *  Serializes native API calls (to ensure thread-safety) and posts callbacks on a handler.
 *  {@link SerializerProxy} wraps each IVpnApi call with a Callable and submits it to the
 *  single-threaded executor service.
 */
public class ApiService {
    
    public static class InitializationException extends Exception
    {
        private static final long serialVersionUID = 1L;

        public InitializationException(String reason) 
        {
            super(reason);
        }
    }

    /**
     * Wraps all IVpnAPI calls with a Callable and submits it to the
     * single-threaded mExecutorService. Imitates default Java behavior,
     * returning false, 0 or null on timeout or error.
     */
    public class SerializerProxy implements InvocationHandler {
        private final Object mTarget;

        public SerializerProxy(Object target) {
            mTarget = target;
        }

        @Override
        public Object invoke(Object proxy, final Method method, final Object[] args)
                throws Throwable {

            // The real call runs on the executor thread. The caller's thread only waits for the
            // result.
            Callable<Object> task = new Callable<Object>() {
                @Override
                public Object call() throws Exception {
                    return method.invoke(mTarget, args);
                }
            };

            /*
             * The proxied method may return a primitive, so a matching
             * default (false or 0) is needed instead of null.
             */
            Object defaultReturnValue = null;
            if (method.getReturnType().equals(boolean.class)) {
                defaultReturnValue = false;
            } else if (method.getReturnType().equals(int.class)) {
                defaultReturnValue = 0;
            }

            // The caller blocks for at most API_TIMEOUT_MILLISECONDS (20 s). A call that times out
            // is not cancelled, so it keeps the single thread busy and later calls queue behind
            // it.
            return runTask(task, method.getName(), defaultReturnValue);
        }
    }
    
    /**
     * Invokes all callback methods asynchronously on ApiService's handler.
     */
    public class PosterProxy implements InvocationHandler {
        private final Object mTarget;
        
        public PosterProxy(Object target) {
            mTarget = target;
        }

        @Override
        public Object invoke(Object proxy, final Method method, final Object[] args) throws Throwable {
            // Callbacks are always posted, never run inline. The native side returns at once with
            // null, and the callback runs later on the handler's thread.
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        // An exception from the callback is only logged and never reaches the
                        // native caller.
                        method.invoke(mTarget, args);
                    } catch (Exception e) {
                        AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                                "Failed to invoke API Callback: " + method.getName());
                    }
                }});
            return null;
        }

    }
    
    private static final String ENTITY_NAME = "ApiService";
    /**
     * 20000 ms = 20 s per proxied call.
     */
    private static final long API_TIMEOUT_MILLISECONDS = 20000;
    private final ExecutorService mExecutorService;
    private final IVpnApi mApiProxy;
    private final IACImporter mACImporterProxy;
    private IVpnApiCB mApiCallbackProxy;
    private final IACImporter.IACImporterCB mACImporterCBProxy;
    private final Handler mHandler;
    
    public ApiService(Handler handler, IVpnApiCB vpnAPICB, IACImporter.IACImporterCB acImporterCB) throws InitializationException {
        super();
        mHandler = handler;
        // One thread serves both mApiProxy and mACImporterProxy, so IVpnApi and IACImporter calls
        // never run at the same time, even with each other.
        mExecutorService = Executors.newSingleThreadExecutor();
        VpnApiImpl apiImpl = new VpnApiImpl();
        mApiProxy = (IVpnApi) Proxy.newProxyInstance(ApiService.class.getClassLoader(),
                new Class[] { IVpnApi.class}, new SerializerProxy(apiImpl));
        
        //The API expects all of its callbacks to be executed asynchronously.
        mApiCallbackProxy = (IVpnApiCB) Proxy.newProxyInstance(ApiService.class.getClassLoader(),
                new Class[] { IVpnApiCB.class}, new PosterProxy(vpnAPICB));
        
        // Init goes through the serializing proxy, so a timeout or error makes it return false and
        // the constructor throws.
        if (!mApiProxy.Init(mApiCallbackProxy))
        {
            mExecutorService.shutdown();
            throw new InitializationException("Failed to initialize VpnApi");
        }
        
        mACImporterCBProxy = (IACImporter.IACImporterCB) Proxy.newProxyInstance(
                ApiService.class.getClassLoader(), new Class[] { IACImporter.IACImporterCB.class}, new PosterProxy(acImporterCB));
        
        // This call uses apiImpl directly, not mApiProxy, so it runs on the constructing thread
        // rather than the executor.
        IACImporter acImporter = apiImpl.CreateACImporter(mACImporterCBProxy);

        if (null == acImporter) {
            mExecutorService.shutdown();
            throw new InitializationException("Failed to create ACImporter");
        }
        
        mACImporterProxy = (IACImporter) Proxy.newProxyInstance(ApiService.class.getClassLoader(),
                new Class[] { IACImporter.class}, new SerializerProxy(acImporter));
    }
    
    
    /**
     * Executes the task on the executor service.
     * @param task the task to execute
     * @param taskName the name of the task (used for logging.)
     * @return {@code null} if the task times out or any other exception is encountered.
     */
    private <T> T runTask(Callable<T> task, String taskName) {
        return runTask(task, taskName, null);
    }
    
    /**
     * Executes the task on the executor service.
     * @param task the task to execute
     * @param taskName the name of the task (used for logging.)
     * @param def the value to return on timeout or error.
     * @return {@code def} if the task times out or any other exception is encountered.
     */
    private <T> T runTask(Callable<T> task, String taskName, T def) {
        return runTask(task, taskName, API_TIMEOUT_MILLISECONDS, def);
    }
    
    /**
     * Executes the task on the executor service.
     * @param task the task to execute
     * @param taskName the name of the task (used for logging.)
     * @param timeoutMillis the number of milliseconds to wait for the task to complete.
     * @param def the value to return on timeout or error.
     * @return {@code def} if the task times out or any other exception is encountered.
     */
    private <T> T runTask(Callable<T> task, String taskName, long timeoutMillis, T def) {
        try {
            Future<T> future = mExecutorService.submit(task);
            return future.get(timeoutMillis, TimeUnit.MILLISECONDS);
        } catch (TimeoutException e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                    "Timed out executing task: " + taskName);
        } catch (Exception e) {
            AppLog.logDebugMessage(AppLog.Severity.DBG_ERROR, ENTITY_NAME, 
                    "Exception executing task:" + taskName, e); 
        }
        return def;
    }
    
    public IVpnApi getApi()
    {
        return mApiProxy;
    }

    public IACImporter getACImporter() {
        return mACImporterProxy;
    }

    public void shutdown() {
        // Already queued tasks still run. Calls made afterwards are rejected by submit, and that
        // rejection is caught in runTask, so they return their default value.
        mExecutorService.shutdown();
    }
}
