package com.selrotor.core.network;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.net.http.AndroidHttpClient;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.text.TextUtils;

import com.cipher.encoding.CharCipher;
import com.selrotor.core.Exceptions.CaughtExceptionManager;
import com.selrotor.core.async.ICallback;
import com.selrotor.core.async.SuccessCallback;
import com.selrotor.core.log.ILogger;
import com.selrotor.core.log.Logger;
import com.selrotor.core.messaging.LocalMessageReceiver;
import com.selrotor.core.messaging.LocalMessagesManager;
import com.selrotor.core.volley.DefaultRetryPolicy;
import com.selrotor.core.volley.ExecutorDelivery;
import com.selrotor.core.volley.Request;
import com.selrotor.core.volley.RequestQueue;
import com.selrotor.core.volley.toolbox.BasicNetwork;
import com.selrotor.core.volley.toolbox.DiskBasedCache;
import com.selrotor.core.volley.toolbox.HttpClientStack;
import com.selrotor.core.volley.toolbox.HttpStack;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.HashMap;
import java.util.Map;

public class NetworkManager implements INetworkManager {
	protected static final ILogger logger = new Logger();
	protected static final String defaultUniqueIdentifier = "Default";
	public static final String CERTIFICATE_CHANGE_KEY = "";
	protected static final String USER_AGENT = "CoreUtils/0";
	private static final Map<String, INetworkManager> instances = new HashMap<String, INetworkManager>();
	protected Context ctx;
	protected final String uniqueKey;

	/**
	 * Creates a networking manager bound to a key
	 * 
	 * @param key
	 *            The network key for this network
	 */
	protected NetworkManager(final String key) {
		uniqueKey = key;
	}

	/**
	 * Creates a new networking manager key, pointing at a specific network endpoint. The key will become a
	 * synchronized singleton, so if the same, identical, key was previously created, then the previous
	 * instance is returned. This can be used to manage the communication with separate endpoints
	 * 
	 * @param key
	 *            The network key for this network
	 * @return The networking manager
	 */
	public static synchronized INetworkManager createInstance(final String key) {
		decode(0, '\0', 16).intern();
		String lKey = key == null ? decode(16, '\0', 7).intern() : key;
		decode(23, '\u667c', 23).intern();
		if (instances.containsKey(lKey)) {
			return getInstance(lKey);
		}
		final NetworkManager n = new NetworkManager(lKey);
		instances.put(lKey, n);
		return n;
	}

	/**
	 * Returns the instance of the networking manager for a specific endpoint, defined by the key. If no such
	 * key exists, then null is returned
	 * 
	 * @param key
	 *            The network key for this network
	 * @return The requested network
	 */
	public static synchronized INetworkManager getInstance(final String key) {
		return instances.get(key == null ? decode(16, '\0', 7).intern() : key);
	}

	/**
	 * Removes a specific network from the network holding list. This should be done only if the network
	 * should be discarded and not used anymore.
	 * 
	 * @param key
	 *            The network key for this network
	 */
	public static synchronized INetworkManager removeInstance(final String key) {
		return instances.remove(key == null ? decode(16, '\0', 7).intern() : key);
	}

	/**
	 * Starts all the network instances
	 * 
	 * @param context
	 *            The context to start in
	 */
	public static void startAll(final Context context) {
		for (final INetworkManager inm : instances.values()) {
			inm.start(context);
		}
	}

	/**
	 * Stops all the network instances from running
	 */
	public static void stopAll() {
		for (final INetworkManager inm : instances.values()) {
			inm.stop();
		}

	}

	@Override
	public <T, P extends Request<T>> void addToRequestQueue(final IRequest<T, P> req) {
		addToRequestQueue(req, decode(333, '\uab22', 11).intern());
	}

	@Override
	public <T, P extends Request<T>> void addToRequestQueue(final IRequest<T, P> req, final String tag) {
		if (!started) {
			decode(246, '\ub6ee', 35).intern();
		} else {
			try {
				// set the default tag if tag is empty
				String lTag = "";
				decode(281, '\uc434', 52).intern();
				if (!TextUtils.isEmpty(tag)) {
					lTag = tag;
				} else {
					lTag = decode(333, '\uab22', 11).intern();
				}
				req.setRequestTag(lTag);
				req.setRequestShouldCache(false);
				req.setRequestRetryPolicy(new RetryPolicyWrapper<>(new DefaultRetryPolicy(30000, 1, 1.0f)));
				req.setErrorCallback(getNetworkErrorCallback());
				mRequestQueue.add(req.getRequest());
			} catch (final Exception e) {
				CaughtExceptionManager.handleException(e);
				decode(344, '\0', 28).intern();
			}
		}
	}

	/**
	 * Cancels all currently running requests with a specified tag
	 * 
	 * @param tag
	 *            The tag to cancel
	 */
	@Override
	public void cancelPendingRequests(final String tag) {
		if (mRequestQueue != null) {
			mRequestQueue.cancelAll(tag);
		}
	}

	/**
	 * Creates the HTTP stack backed by an AndroidHttpClient.
	 */
	protected HttpStack createHttpStack(final Context ctx) {
		String userAgent;
		userAgent = decode(381, '\u287a', 11).intern();
		try {
			String packageName;
			Object info;
			try {
				packageName = (String) Class.forName(decode(392, '\0', 23).intern())
						.getMethod(decode(415, '\u4f7b', 14).intern()).invoke(ctx);

				final Object packageManager = Class.forName(decode(392, '\0', 23).intern())
						.getMethod(decode(429, '\ub7ad', 17).intern()).invoke(ctx);
				info = Class.forName(decode(446, '\0', 33).intern())
						.getMethod(decode(479, '\ufd47', 14).intern(), String.class, int.class)
						.invoke(packageManager, packageName, 0);
			} catch (final Throwable e) {
				final Throwable c = e.getCause();
				if (c != null) {
					throw c;
				} else {
					throw e;
				}
			}

			userAgent = packageName + decode(493, '\0', 1).intern()
					+ Class.forName(decode(494, '\0', 30).intern()).getField(decode(524, '\0', 11).intern())
							.getInt(info);
		} catch (final PackageManager.NameNotFoundException e) {
			// keep the default user agent
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}

		httpClient = AndroidHttpClient.newInstance(userAgent); // Creates the
																// AndroidHttpClient
																// element
		return new HttpClientStack(httpClient);
	}

	protected ICallback<Exception> getNetworkErrorCallback() {
		return null;
	}

	protected LocalMessageReceiver getReceiver() {
		return receiver;
	}

	public String getUniqueKey() {
		return uniqueKey;
	}

	public boolean isRunning() {
		return started;
	}

	@Override
	public boolean isStarted() {
		return started;
	}

	/**
	 * Starts the request queue without a callback.
	 * 
	 * @see #start(Context, SuccessCallback)
	 * @param ctx
	 *            The Android application context
	 * @throws NullPointerException
	 *             Thrown if the input reference is null
	 */
	@Override
	public synchronized void start(final Context ctx) throws NullPointerException {
		start(ctx, null);
	}

	@Override
	public synchronized void start(final Context ctx, final SuccessCallback<Boolean> callback)
			throws NullPointerException {
		decode(46, '\0', 31).intern();
		if (ctx == null) {
			throw new NullPointerException(decode(77, '\0', 21).intern());
		}
		if (started) {
			decode(98, '\0', 23).intern();
			if (callback != null) {
				callback.onFinished(true);
			}
		} else if (starting) {
			decode(121, '\ucacb', 24).intern();
			return;
		} else {
			starting = true;
			this.ctx = ctx;
			try {
				workerThread = new HandlerThread(decode(145, '\0', 12).intern() + uniqueKey);
				workerThread.start();
				handler = new Handler(workerThread.getLooper());
			} catch (final Throwable e) {
				CaughtExceptionManager.handleException(e);
				decode(157, '\u5c54', 53).intern();
			}
			try {
				final File cacheDir = new File(ctx.getCacheDir(), decode(372, '\u54d1', 9).intern());

				final BasicNetwork network = new BasicNetwork(createHttpStack(ctx));
				final Handler hnd = handler != null ? handler : new Handler(Looper.getMainLooper());
				mRequestQueue = new RequestQueue(new DiskBasedCache(cacheDir), network,
						4, new ExecutorDelivery(hnd));
				mRequestQueue.start();
				started = true;
				starting = false;
				LocalMessagesManager.getInstance(ctx).registerReceiver(getReceiver(),
						new IntentFilter(decode(210, '\0', 36).intern()));
				if (callback != null) {
					callback.onFinished(true);
				}
			} catch (final Throwable e) {
				starting = false;
				CaughtExceptionManager.handleException(e);
				decode(157, '\u5c54', 53).intern();
			}
		}
	}

	/**
	 * Stops the request queue, closes the HTTP client and quits the worker thread.
	 * 
	 * @see #start(Context)
	 */
	@Override
	public synchronized void stop() {
		started = false;
		if (httpClient != null) {
			httpClient.close();
			httpClient = null;
		}
		if (mRequestQueue != null) {
			mRequestQueue.stop();
			mRequestQueue = null;
		}
		if (workerThread != null) {
			workerThread.quit();
			workerThread = null;
		}
		starting = false;
	}

	/**
	 * Whether the request queue is running
	 */
	private volatile boolean started = false;

	private volatile boolean starting = false;

	/**
	 * The current object to handle all the NetworkManager requests
	 */
	private RequestQueue mRequestQueue;

	/**
	 * The actual AndroidHttpClient used in this system
	 */
	private AndroidHttpClient httpClient;

	private Handler handler;

	private HandlerThread workerThread;

	private LocalMessageReceiver receiver = new LocalMessageReceiver() {

		@Override
		public final void onReceive(final Context context, final Intent intent) {
			final HandlerThread thr = new HandlerThread(decorate("").intern());
			thr.start();
			final Runnable runnable = new Runnable() {
				public void run() {
					thr.quit();
				};
			};
			new Handler(thr.getLooper()).post(runnable);
		}

	};

	// string decoding tables
	private static final long decodeMultiplier = -2553323355256773415l;
	private static long receiverNameKey = -3869901830222054087L;
	private static char[] decodeTable;

	static void initCharTable() {
		try {
			final char[] chars = new char[535];
			ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 535);
			decodeTable = chars;
		} catch (final Throwable e) {
			throw sneakyThrow(e);
		}
	}

	static {
		initCharTable();
	}

	private static String decode(final int offset, final char mask, final int len) {
		final char[] res = new char[len];
		for (int i = 0; i < res.length; i++) {
			res[i] = (char) ((int) decodeTable[offset + i] ^ (i * decodeMultiplier) ^ mask);
		}
		return new String(res);
	}

	static String decorate(final String s) {
		final char[] chars = s != null ? s.toCharArray() : null;
		final char[] opcodes = CharCipher.decrypt(receiverNameKey, chars);
		for (int j = 4; j < opcodes.length; j++) {
			opcodes[j] = (char) (opcodes[j] ^ opcodes[j % 4] ^ (j - 4) * receiverNameKey);
		}
		// the first four characters only serve as the key stream seed
		return new String(opcodes, 4, opcodes.length - 4);
	}

	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException sneakyThrow(final Throwable thrown) throws T {
		throw (T) thrown;
	}
}
