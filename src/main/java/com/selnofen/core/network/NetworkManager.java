/*
 * Keeps a registry of network managers keyed by a unique key, each owning a request queue that
 * runs HTTP requests on worker threads. Static methods create each manager once per key and start
 * or stop one or all of them. start builds a handler thread, an HTTP stack and a disk-cached queue
 * whose results are delivered on that thread, then registers a local receiver whose message stops
 * the manager from a separate thread. Requests can only be queued after start succeeds, and each
 * is given a tag, no caching, a fixed retry policy and the error callback. HTTPS uses a socket
 * factory built from the certificate when one is given, otherwise an AndroidHttpClient stack.
 */
package com.selnofen.core.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.selnofen.core.Exceptions.CaughtExceptionManager;
import com.selnofen.core.async.ICallback;
import com.selnofen.core.async.SuccessCallback;
import com.selnofen.core.log.ILogger;
import com.selnofen.core.log.Logger;
import com.selnofen.core.messaging.LocalMessageReceiver;
import com.selnofen.core.messaging.LocalMessagesManager;
import com.selnofen.core.security.ICert;
import com.selnofen.core.security.SecureUtility;
import com.selnofen.core.volley.DefaultRetryPolicy;
import com.selnofen.core.volley.ExecutorDelivery;
import com.selnofen.core.volley.Request;
import com.selnofen.core.volley.RequestQueue;
import com.selnofen.core.volley.toolbox.BasicNetwork;
import com.selnofen.core.volley.toolbox.DiskBasedCache;
import com.selnofen.core.volley.toolbox.HttpClientStack;
import com.selnofen.core.volley.toolbox.HttpStack;
import com.selnofen.core.volley.toolbox.HurlStack;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;

/**
 * Simplify all network access performed by the
 * {@link com.selnofen.core.network.IRequest} object through the
 * {@link com.selnofen.core.network.INetworkManager} object or extend from.
 *
 */
public class NetworkManager implements INetworkManager
{
    protected static final String USER_AGENT = "CoreUtils/0";
    protected static final ILogger logger = new Logger();
    public static final String CERTIFICATE_CHANGE_KEY = "";
    /**
     * Shared by every manager and read or changed only inside the static synchronized methods, so
     * all registry access holds the class lock.
     */
    private static final HashMap<String, INetworkManager> instances = new HashMap<>();
    protected final static String defaultUniqueIdentifier = "Default";

    /**
     * Wraps the connection's existing verifier, so a host passes only if the wrapped check accepts
     * it and the requested name also equals the session's peer host exactly, by case-sensitive
     * String.equals.
     */
    static final class HostMatchingVerifier implements HostnameVerifier
    {
        private final HostnameVerifier delegate;

        private HostMatchingVerifier(HostnameVerifier delegate)
        {
            this.delegate = delegate;
        }

        @Override
        public final boolean verify(String s, SSLSession sslSession)
        {
            return this.delegate.verify(s, sslSession) && s.equals(sslSession.getPeerHost());
        }
    }

    private final ICert cert;
    protected final String uniqueKey;
    protected Context ctx;
    /**
     * Both flags are volatile because isRunning, isStarted and addToRequestQueue read running
     * without the lock held by start and stop.
     */
    private volatile boolean running = false;
    private volatile boolean starting = false;
    private HandlerThread handlerThread;
    private Handler handler;
    private RequestQueue requestQueue;
    private AndroidHttpClient httpClient;
    /**
     * One receiver per manager, created with it, so the stop message always targets this manager's
     * key.
     */
    private StopReceiver receiver = new StopReceiver(this);

    protected NetworkManager(String uniqueKey, ICert cert)
    {
        this.uniqueKey = uniqueKey;
        this.cert = cert;
    }

    // Only creates an instance if it doesn't exist and returns the instance
    public static synchronized INetworkManager createInstance(String uniqueKey,ICert certificate)
    {
        decodeString(0, 16, '\0').intern();
        if (uniqueKey == null)
            uniqueKey = decodeString(16, 7, '\0').intern();

        decodeString(23, 23, '\0').intern();
        // An existing key returns the manager already stored, so a second call with a different
        // certificate keeps the first manager's certificate.
        if (!instances.containsKey(uniqueKey))
        {
            INetworkManager manager = new NetworkManager(uniqueKey,certificate);

            instances.put(uniqueKey, manager);

            return manager;
        }

        return getInstance(uniqueKey);
    }

    public static synchronized INetworkManager getInstance(String uniqueKey)
    {
        if (uniqueKey == null)
        {
            uniqueKey = decodeString(16, 7, '\0').intern();
        }
        return instances.get(uniqueKey);
    }

    public static synchronized INetworkManager removeInstance(String uniqueKey){
        if(uniqueKey == null){
            uniqueKey = decodeString(16, 7, '\0').intern();
        }

        INetworkManager manager = instances.remove(uniqueKey);
        return manager;
    }

    public String getUniqueKey()
    {
        return uniqueKey;
    }

    public static synchronized void stopAll()
    {
        // Runs under the class lock, so no instance can be added or removed while each one is
        // stopped.
        for (INetworkManager manager : instances.values())
        {
            manager.stop();
        }
    }

    public static synchronized void startAll(Context ctx)
    {
        for (INetworkManager manager : instances.values())
        {
            // Each manager is started without a completion callback; a manager that is already
            // running or still starting returns at once.
            manager.start(ctx);
        }
    }

    @Override
	public synchronized void start(Context ctx) throws NullPointerException
    {
        start(ctx, null);
    }

    @Override
    public synchronized void start(Context ctx, SuccessCallback<Boolean> onCompleted) throws NullPointerException
    {
        decodeString(46, 31, '\u3ae6').intern();
        if (ctx == null)
        {
            throw new NullPointerException(decodeString(77, 21, '\0').intern());
        }

        // A repeated start reports success again without rebuilding anything, while a start that
        // is still in progress returns without calling the callback at all.
        if (running)
        {
            decodeString(98, 23, '\0').intern();
            if (onCompleted != null)
            {
                onCompleted.onFinished(true);
            }

            return;
        }

        if (starting)
        {
            decodeString(121, 24, '\0').intern();
            return;
        }

        // Set before any work so a second caller sees the start in progress; it is cleared again
        // on success or on failure.
        starting = true;
        this.ctx = ctx;

        try
        {
            handlerThread = new HandlerThread(decodeString(145, 12, '\0').intern() + uniqueKey);
            handlerThread.start();
            handler = new Handler(handlerThread.getLooper());
        }
        catch (Throwable ex)
        {
            // A failure here leaves handler null, and the queue below then falls back to
            // delivering results on the main looper.
            CaughtExceptionManager.handleException(ex);
            decodeString(157, 53, '\u9948').intern();
        }

        try
        {
            File cacheDir = new File(ctx.getCacheDir(), decodeString(398, 9, '\0').intern());

            BasicNetwork network = new BasicNetwork(createHttpStack(ctx));

            Handler queueHandler = handler == null ? new Handler(Looper.getMainLooper()) : handler;
            // Uses four network threads, and responses are delivered through queueHandler, so
            // callbacks run on the manager's handler thread or, failing that, the main thread.
            requestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network, 4, new ExecutorDelivery(queueHandler));
            requestQueue.start();

            // running becomes true only after the queue has started, so requests are accepted only
            // once the queue exists.
            running = true;
            starting = false;

            LocalMessagesManager.getInstance(ctx).registerReceiver(getReceiver(), new IntentFilter(
                    decodeString(210, 36, '\u78f1').intern()));

            if (onCompleted != null)
            {
                onCompleted.onFinished(true);
            }
        }
        catch (Throwable ex)
        {
            starting = false;
            CaughtExceptionManager.handleException(ex);
            decodeString(157, 53, '\u9948').intern();
        }
    }

    protected LocalMessageReceiver getReceiver()
    {
        return receiver;
    }

    public boolean isRunning()
    {
        return running;
    }

    @Override
    public synchronized void stop()
    {
        // Cleared first so addToRequestQueue rejects new requests while the queue is torn down.
        // Every resource is nulled after release, so a later start rebuilds them.
        running = false;

        if(httpClient != null)
        {
            httpClient.close();
            httpClient = null;
        }

        if (requestQueue != null)
        {
            requestQueue.stop();
            requestQueue = null;
        }

        if (handlerThread != null)
        {
            handlerThread.quit();
            handlerThread = null;
        }
    }

    @Override
    public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> request, String tag)
    {
        // Requests arriving before start or after stop are dropped without any callback.
        if (!running)
        {
            decodeString(246, 35, '\u1eb2').intern();
            return;
        }

        try
        {
            decodeString(281, 52, '\0').intern();

            // Both null and empty tags get the same default as the one-argument overload, so
            // cancelPendingRequests with that default cancels untagged requests.
            if (TextUtils.isEmpty(tag))
            {
                tag = decodeString(333, 11, '\0').intern();
            }

            request.setRequestTag(tag);
            request.setRequestShouldCache(false);
            // Passes 30000 ms as the initial timeout, 1 retry and a backoff multiplier of 1,
            // wrapped in HookState.
            request.setRequestRetryPolicy(new HookState<>(new DefaultRetryPolicy(30000, 1, 1)));
            request.setErrorCallback(getNetworkErrorCallback());

            requestQueue.add(request.getRequest());
        }
        catch (Exception ex)
        {
            CaughtExceptionManager.handleException(ex);
            decodeString(344, 28, '\u78d5').intern();
        }
    }

    public ICallback<Exception> getNetworkErrorCallback()
    {
        // Returns null by default, which is then set on every request; subclasses can override
        // this to receive network errors.
        return null;
    }

    @Override
    public <T, P extends Request<T>> void addToRequestQueue(IRequest<T, P> object)
    {
        addToRequestQueue(object,decodeString(333, 11, '\0').intern());
    }

    @Override
    public boolean isStarted()
    {
        return running;
    }

    @Override
    public void cancelPendingRequests(String tag)
    {
        // Before start or after stop there is no queue, so the call does nothing.
        if (requestQueue == null)
        {
            return;
        }

        requestQueue.cancelAll(tag);
    }

    public SSLSocketFactory sslSocketFactoryInstance()
    {
        try
        {
            // Called only when cert is non-null. Any failure is rethrown unchecked, and a null
            // factory makes the method return null.
            SSLSocketFactory baseFactory = SecureUtility.sslSocketFactory(cert.getCert(), cert.getKeyStore());

            if(baseFactory != null)
            {
                return baseFactory;
            }
        }
        catch (Throwable ex)
        {
            decodeString(372, 26, '\u059e').intern();
            throw rethrowUnchecked(ex);
        }
        return null;
    }

    public HttpStack createHttpStack(Context ctx)
    {
        try
        {
            HttpStack stack = null;

            // Prefers a HurlStack over the certificate's socket factory; the AndroidHttpClient
            // branch runs only when there is no certificate or no factory.
            if(cert != null)
            {
                SSLSocketFactory sslSocketFactory = sslSocketFactoryInstance();
                if (sslSocketFactory != null)
                {
                    stack = createHurlStack(sslSocketFactory);
                }
            }

            if(stack == null)
            {
                String userAgent = decodeString(407, 11, '\ua406').intern();

                try
                {
                    String name;
                    Object info;

                    try
                    {
                        // The String from the first reflective call on ctx, with flag 0, is passed
                        // to a two-argument method on the object returned by the second call.
                        name = (String) Class.forName(decodeString(418, 23, '\0').intern())
                                .getMethod(decodeString(441, 14, '\0').intern()).invoke(ctx);

                        Object pinfo = Class.forName(decodeString(418, 23, '\0').intern())
                                .getMethod(decodeString(455, 17, '\0').intern()).invoke(ctx);

                        info = Class.forName(decodeString(472, 33, '\0').intern())
                                .getMethod(decodeString(505, 14, '\0').intern(), String.class, int.class)
                                .invoke(pinfo, name, 0);
                    }
                    catch (Throwable e)
                    {
                        // reflective calls wrap the real failure, so rethrow its cause
                        Throwable cause = e.getCause();
                        // Reflection wraps what the invoked method throws, so rethrowing the cause
                        // lets the NameNotFoundException handler below match it; other failures
                        // reach the outer catch.
                        if (cause != null)
                        {
                            throw cause;
                        }
                        throw e;
                    }

                    // The agent becomes that name, a one-character separator and an int field read
                    // from the returned info object.
                    userAgent = name + decodeString(519, 1, '\udd7c').intern()
                            + Class.forName(decodeString(520, 30, '\0').intern())
                            .getField(decodeString(550, 11, '\0').intern()).getInt(info);
                }
                catch (PackageManager.NameNotFoundException e)
                {
                    // the default user agent is kept
                }

                // Kept in a field so stop can close the client.
                httpClient = AndroidHttpClient.newInstance(userAgent);
                stack = new HttpClientStack(httpClient);
            }

            return stack;
        }
        catch (Throwable ex)
        {
            throw rethrowUnchecked(ex);
        }
    }

    protected HttpStack createHurlStack(SSLSocketFactory sslSocketFactory)
    {
        // Every HTTPS connection this stack opens has its current verifier wrapped, so both the
        // original check and the exact host match must pass.
        HurlStack stack = new HurlStack(null, sslSocketFactory)
        {
            @Override
            protected final HttpURLConnection createConnection(URL url)
                    throws IOException
            {
                HttpURLConnection connection = super.createConnection(url);
                if (connection instanceof HttpsURLConnection)
                {
                    HttpsURLConnection secureConnection = (HttpsURLConnection) connection;
                    HostnameVerifier current = secureConnection.getHostnameVerifier();
                    secureConnection.setHostnameVerifier(new HostMatchingVerifier(current));
                }
                return connection;
            }
        };

        return stack;
    }

    private static char[] encodedChars = new char[]{};

    private static long decodeKey = -5966605362369365139L;

    // Decodes a slice of encodedChars; several call sites build a message and discard it.
    private static String decodeString(int start, int length, char obfus)
    {
        char[] decodedChars = new char[length];
        for (int i = 0; i < length; i++)
        {
            // Each output char is the input char XOR i*decodeKey XOR obfus, cut to its low 16
            // bits, so the mask differs per position; at i = 0 it is just the input char XOR
            // obfus. start + length must not exceed encodedChars.length.
            decodedChars[i] = (char)(encodedChars[(start + i)] ^ i * decodeKey ^ obfus);
        }
        return new String(decodedChars);
    }

    // Throws any Throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T
    {
        throw (T) thrown;
    }

    // Stops the manager on a thread of its own when its local message arrives.
    private static final class StopReceiver extends LocalMessageReceiver
    {
        private static int decodeModulus = 98;
        final NetworkManager manager;

        StopReceiver(NetworkManager manager) {
            super();
            this.manager = manager;
        }

        @Override
        public final void onReceive(Context context, Intent intent)
        {
            // A fresh thread is used for each message so stop runs away from the thread delivering
            // the message.
            HandlerThread thread = new HandlerThread(decodeText(11, "", 207, 5, true).intern());
            thread.start();
            StopTask runnable = new StopTask(this, thread);
            new Handler(thread.getLooper()).post(runnable);
        }

        private static String decodeText(int len, String secondhalf, int key, int tempLength, boolean bool)
        {
            char[] secondChars = secondhalf != null ? secondhalf.toCharArray() : null;
            char[] temp = new char[len];
            for (int i = 0; i < len; i++)
            {
                // Each char gains key minus decodeModulus; with key 207 that is 207 - 98 = 109.
                // secondhalf must hold at least len chars.
                temp[i] = ((char)(secondChars[i] + key));
                temp[i] -= decodeModulus;
            }
            // Rotates left by tempLength: for len 5 and tempLength 2, [a,b,c,d,e] becomes
            // [c,d,e,a,b].
            if (tempLength > 0)
            {
                char[] clone = new char[len];
                System.arraycopy(temp, 0, clone, 0, len);
                System.arraycopy(clone, 0, temp, len - tempLength, tempLength);
                System.arraycopy(clone, tempLength, temp, 0, len - tempLength);
            }
            char[] firstChars;
            if (bool)
            {
                // reverse the characters
                firstChars = new char[len];
                // With the rotation example, [c,d,e,a,b] becomes [b,a,e,d,c].
                for (int j = 0; j < len; j++)
                {
                    firstChars[j] = temp[(len - j - 1)];
                }
            }
            else
            {
                firstChars = temp;
            }
            return new String(firstChars);
        }
    }

    // Stops the manager registered under the receiver's key, then ends its thread.
    private static final class StopTask
        implements Runnable
    {
        private StopReceiver outer;
        private HandlerThread thread;

        StopTask(StopReceiver outer, HandlerThread thread)
        {
            this.outer = outer;
            this.thread = thread;
        }

        @Override
        public final void run()
        {
            try
            {
                // Looks the key up at run time, so nothing is stopped after removeInstance, and
                // whichever manager is registered under that key then is the one stopped.
                INetworkManager manager = NetworkManager.getInstance(this.outer.manager.uniqueKey);
                if (manager != null)
                {
                    manager.stop();
                }
            }
            catch (Throwable ex)
            {
                CaughtExceptionManager.handleException(ex);
            }

            // Runs after any failure too, so each message's thread always ends.
            this.thread.quit();
        }
    }
}
