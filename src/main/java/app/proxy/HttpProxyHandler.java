/*
 * Relays HTTP traffic between one accepted client socket and a request handler that talks to the
 * upstream server, driven by selector events delivered to handleKey. Client bytes are read into
 * clientReadBuffer and parsed into requests by readRequest, which either starts a handler through
 * createRequestHandler or queues the request for startNextPipelinedRequest. Handlers fill
 * clientWriteBuffer, and writeToClient drains it under the throttle that TrafficMonitor applies. A
 * second "double tap" handler can race the first through connectOtherNetwork, and the first one to
 * become ready wins. reset must run before a pooled instance is reused, and close or
 * recycleHandler must run to give back server keys and handlers.
 */
package app.proxy;

import com.mobophiles.agent.messaging.model.ConnectionType;
import com.mobophiles.common.config.DataWhitelistAppConfig;
import com.mobophiles.common.config.MoboConfigInstance;

import app.config.policy.BuildFlags;
import app.config.policy.Charsets;
import app.config.policy.RuntimeMode;
import app.config.policy.errors.ProxyException;
import app.config.policy.LoggerFactory;
import agent.connectivity.v4.Notifier;
import app.http.cache.ResponseCache;
import app.http.host.HostNormalizer;
import app.http.message.HttpHeaders;
import app.http.message.HttpRequest;
import app.http.message.RequestParserListener;
import app.http.message.RequestParserState;
import app.nio.ConnectionBase;
import app.nio.ConnectionListener;
import app.nio.HandlerRecycler;
import app.nio.SelectorRegistration;
import app.nio.SelectorRegistry;
import app.nio.SocketCloser;
import app.optimization.policy.http.cache.settings.CacheSettings;
import app.tracking.ConnectionTracker;
import app.agent.text.utils.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.nio.channels.CancelledKeyException;
import java.nio.channels.ClosedChannelException;
import java.nio.channels.ClosedSelectorException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.text.ParseException;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import org.slf4j.Logger;

public class HttpProxyHandler extends ConnectionBase implements ConnectionListener, ProxyCallbacks {
	/**
	 * Capacity of the read buffer each new instance gets. It is a mutable static, so a change only
	 * affects handlers constructed afterwards.
	 */
	public static int BUFFER_SIZE = 8192;
	/**
	 * Capacity of the write buffer for responses, which is four times the read buffer with the
	 * defaults.
	 */
	public static int LARGE_BUFFER_SIZE = 32768;

	/**
	 * Canned reply written to the client when the proxy context reports traffic as blocked.
	 */
	public static final byte[] SERVICE_UNAVAILABLE_BYTES =
		"HTTP/1.1 503 Service Unavailable\r\n\r\n\r\n".getBytes(Charsets.HEADERS);
	/**
	 * Fixed reply to a proxy-validate request, built once with the validate and type headers
	 * followed by the blank line that ends the headers.
	 */
	public static final byte[] PROXY_VALIDATE_RESPONSE = new StringBuilder("HTTP/1.1 200 OK\r\n")
		.append(HttpHeaders.HeaderName.MOBO_PROXY_VALIDATE).append(": ").append("POLO").append("\r\n")
		.append(HttpHeaders.HeaderName.MOBO_PROXY_TYPE).append(": ").append(false).append("\r\n\r\n").toString().getBytes(Charsets.HEADERS);

	public final Logger log;
	/**
	 * Key of the client channel in the current selector, which onSelectorChanged sets and close
	 * clears.
	 */
	public SelectionKey clientKey;
	public SocketChannel clientChannel;
	public final ProxyContext proxyContext;
	public final int connectionId;

	/** Contains complete requests from client */
	public ProxyBuffer clientReadBuffer;

	/** Responses to be written to the client */
	public ProxyBuffer clientWriteBuffer;

	public String host;

	public SocketCloser socketCloser;
	public RequestHandler requestHandler;
	public RequestHandler otherRequestHandler;
	/**
	 * Server-side key kept from the last recycled handler, so a later handler can reuse the
	 * upstream connection; close shuts its channel.
	 */
	public SelectionKey serverKey;
	/**
	 * Set while the double-tap handler waits to be registered, which makes the next
	 * onSelectorChanged register that handler instead of re-attaching the client key.
	 */
	public boolean pendingRegistration;

	public HttpRequest currentRequest = null;
	/**
	 * Requests parsed while a handler kept from an earlier request has not yet produced response
	 * bytes; startNextPipelinedRequest takes them in arrival order.
	 */
	public Queue<HttpRequest> pipelinedRequests = new ConcurrentLinkedQueue<>();
	public RequestParserState requestParser = null;
	public boolean timedOut = false;

	public long tunnelBytesRead = 0;
	public long tunnelBytesWritten = 0;

	public CacheSettings cacheSettings;

	public HandlerSource handlerSource = null;
	public boolean closeConnection = false;
	public boolean proxyOnly = false;
	public final ProxySettings settings;
	public String referer = null;

	public boolean accepting = true;
	public boolean paused = false;

	public final SelectorRegistry selectorRegistry;
	public Selector selector;
	public HandlerRecycler recycler;
	public boolean waiting = false;
	public ResponseCache responseCache;
	public ConnectionTracker connectionTracker;

	public final HandlerFactory handlerFactory;
	public final ThrottleControl throttle;
	public TrafficMonitor trafficMonitor;
	public Boolean pendingFlag;
	public boolean throttleLogged = false;
	public Boolean throttleFlag;
	/**
	 * Milliseconds from System.nanoTime, not wall-clock time, so it only makes sense compared with
	 * another nanoTime reading, as isIdleTimedOut does.
	 */
	public long lastActivityMillis;
	public long timeoutMillis;
	/**
	 * Connection type saved from the last recycled handler, which getConnectionType reports while
	 * no handler is active.
	 */
	public ConnectionType connectionType;

	public boolean upgradeRequested;
	public boolean parseFailed;
	public final Notifier notifier;
	public boolean cancelled = false;
	public int statusCode = 0;

	public HttpProxyHandler(int connectionId, ProxyContext context, HandlerFactory factory,
			SocketCloser socketCloser, HandlerSource handlerSource,
			ConnectionTracker connectionTracker,
			ProxySettings settings, SelectorRegistry selectorRegistry,
			ResponseCache responseCache, Notifier notifier) {
		this.connectionId = connectionId;
		this.proxyContext = context;
		this.handlerFactory = factory;
		this.socketCloser = socketCloser;
		clientReadBuffer = new ProxyBuffer(connectionId, BUFFER_SIZE);
		clientWriteBuffer = new ProxyBuffer(connectionId, LARGE_BUFFER_SIZE);
		this.handlerSource = handlerSource;
		this.connectionTracker = connectionTracker;
		this.settings = settings;
		throttle = new ThrottleControl(context, connectionTracker, settings);
		this.responseCache = responseCache;
		// Test mode takes a logger named only by class; otherwise the connection id is appended,
		// giving names such as HttpProxyHandler42.
		log = RuntimeMode.isTestMode()?
				 LoggerFactory.INSTANCE.slf4jFactory.getLogger(this.getClass().getSimpleName())
		:LoggerFactory.INSTANCE.createLogger(this.getClass().getSimpleName() + connectionId);

		this.trafficMonitor = new TrafficMonitor(log, connectionId, source, this.connectionTracker);
		this.selectorRegistry = selectorRegistry;
		this.notifier = notifier;
	}

	public static int getMaxBufferSize() {
		// With the defaults this returns 8192, the read buffer size.
		return Math.min(BUFFER_SIZE, LARGE_BUFFER_SIZE);
	}

	/**
	 * Handle activity on a key.
	 * @return true if handling this key should end this connection
	 */
	@Override
	public boolean handleKey(SelectionKey key) {
		// Activity is recorded before anything else, so any key event pushes back the idle timeout
		// even if handling then fails.
		touch();

		try {
			if (log.isDebugEnabled()) {
				log.debug("Key ops: " + key.readyOps());
			}
			if (key.isValid()) {
				if (key.channel() == clientChannel) {
					// Pending output is written before new input is read in the same call; a
					// finished write with no handler ends the connection at once.
					if (key.isWritable()) {
						if (writeToClient(clientWriteBuffer)) return true;
					}
					if (key.isReadable()) {
						if (readFromClient(key)) {
							return true;
						}
					}
				} else if (requestHandler != null && key == ((TunnelRequestHandler) requestHandler).selectionKey) {
					// The primary handler became ready first, so the racing double-tap handler is
					// dropped.
					if (otherRequestHandler != null) {
						otherRequestHandler.detach();
						otherRequestHandler = null;
					}
					requestHandler.handleReady(key);
					if (requestHandler.done) {
						if (log.isDebugEnabled()) log.debug("Complete RequestHandler " + requestHandler);
						boolean tunnelled = ((TunnelRequestHandler) requestHandler).tunnel;
						// Because done is true in this branch, closeConnection is always set here.
						closeConnection = requestHandler.done;
						recycleHandler();

						// After recycling, the connection ends if the client key is gone, if the
						// finished handler was tunnelling, or if a close was requested and nothing
						// is left to send.
						if (clientKey == null) {
							return true;
						}
						if (tunnelled) {
							return true;
						}
						if (closeConnection && clientWriteBuffer.remaining() == 0) {
							return true;
						}
					}
				} else if (otherRequestHandler != null && key == ((TunnelRequestHandler) otherRequestHandler).selectionKey) {
					// The double-tap handler won the race: the primary is detached and the other
					// handler takes its place as requestHandler.
					requestHandler.detach();
					requestHandler = otherRequestHandler;
					otherRequestHandler = null;
					requestHandler.handleReady(key);
				} else {
					log.error("Orphan key: channel " + key.channel());
					// An unknown key loses its attachment, so later events on it no longer reach
					// this handler.
					key.attach(null);
				}
				// Interest ops are recomputed after every valid event; if the client key has
				// become invalid, this throws ClosedChannelException, which the catch below turns
				// into a true result.
				updateInterestOps();
			}
			// With a valid key, the connection only ends here when neither a client channel nor a
			// handler is left.
			return (clientChannel == null && requestHandler == null);
		} catch (ClosedChannelException e) {
			log.warn("Channel was closed by client or server.");
			return true;
		} catch (SocketException e) {
			log.warn("Socket was closed by client or server.", e);
			return true;
		} catch (CancelledKeyException e) {
			log.warn("Key was cancelled.");
			return true;
		} catch (IOException e) {
			log.error("Could not process: app={} server={} cause={}", appName, getHandlerKey(), e.getMessage());
			return true;
		} catch (ParseException e) {
			log.warn("Could not parse Http Request.", e);
			return true;
		}
	}

	@Override
	public void setStatusCode(int statusCode) {
		this.statusCode = statusCode;
	}

	@Override
	public int getStatusCode() {
		return statusCode;
	}

	@Override
	public boolean isProxyOnly() {
		return proxyOnly;
	}

	/**
	 * Read a new request if one is available.
	 * @return true if a new request was read and started
	 * @throws ParseException
	 * @throws IOException
	 */
	public boolean readRequest() throws ParseException, IOException {

		// A request whose headers arrived only in part stays in currentRequest, so the next call
		// resumes parsing it with the same requestParser.
		if (currentRequest == null) {
			currentRequest = new HttpRequest();
		}
		// The stream is null until the buffer holds complete request data, and then the method
		// returns false without parsing.
		InputStream is = clientReadBuffer.inputStream();
		boolean parsed = false;
		// clientReadBuffer is complete
		if (is != null) {
			// We read a request from the buffer
			try {
				parsed = currentRequest.parse(is, requestParser, log, RequestParserListener.INSTANCE);
				clientReadBuffer.release();
			}
			catch (ParseException e) {
				// On a parse error the parser switches to pass-through and a placeholder request
				// line is set; parseFailed makes reqToSend null below, which forces a tunnel.
				log.warn("Error parsing request, passing through " + e);
				requestParser.passThrough = true;
				parseFailed = true;
				currentRequest.requestLine = new HttpRequest.RequestLine("GET /failedRequest HTTP 1.1\r\n");
				parsed = true;
			}

			if (parsed) {
				// When no handler exists, keepHandler stays false and recycleHandler has nothing
				// to release.
				boolean keepHandler = false;
				if (requestHandler != null) {
					TunnelRequestHandler http = (TunnelRequestHandler) requestHandler;
					long bytesInNet = http.bytesFromNetwork;
					RequestHandler.ResponseSource responseSource = http.responseSource;
					long bytesInCache = responseSource == null ? 0 : responseSource.cachedBytes();
					http.logger.debug("responseStarted: bytesInFromNetwork={}, bytesInFromCache={}", bytesInNet, bytesInCache);
					// Only a handler whose response has not started yet is kept
					keepHandler = bytesInNet <= 0 && bytesInCache <= 0;
				}
				if (!keepHandler) {
					recycleHandler();
				}

				boolean result = true;
				// A request is only acted on once its headers are complete or the parser is in
				// pass-through; otherwise it counts as handled but no handler is started.
				if (requestParser.passThrough || currentRequest.headersComplete) {
					if (StringUtils.matchesIgnoreCase(currentRequest.headers.get(HttpHeaders.HeaderName.CONNECTION), "upgrade")) {
						upgradeRequested = true;
					}
					String hdr = currentRequest.headers.get(HttpHeaders.HeaderName.PROXY_CONNECTION);
					if (hdr != null) {
						if (log.isDebugEnabled()) {
							log.debug("PROXY-CONNECTION: " + hdr);
						}
						// A close from either Proxy-Connection or Connection marks the client
						// connection to close after this exchange.
						if (hdr.equalsIgnoreCase("close")) {
							closeConnection = true;
						}
						// Don't forward this to the server
						currentRequest.headers.remove(HttpHeaders.HeaderName.PROXY_CONNECTION);
					}
					if (!closeConnection) {
						hdr = currentRequest.headers.get(HttpHeaders.HeaderName.CONNECTION);
						if (hdr != null) {
							if (log.isDebugEnabled()) {
								log.debug("CONNECTION: " + hdr);
							}
							if (hdr.equalsIgnoreCase("close")) {
								closeConnection = true;
							}
						}
					}
					if (!proxyContext.getAppTracker().isIdentified()) {
						String userAgent = currentRequest.headers.get(HttpHeaders.HeaderName.USER_AGENT);
						if (userAgent != null) {
							// Only the first 40 characters of a long User-Agent are kept: a
							// 55-character value is cut to 40, while a 30-character value is used
							// whole.
							if (userAgent.length() > 40) {
								userAgentName = appName = userAgent.substring(0, 40);
							} else {
								userAgentName = appName = userAgent;
							}
						}
					}
					host = currentRequest.headers.get(HttpHeaders.HeaderName.HOST);
					referer = currentRequest.headers.get(HttpHeaders.HeaderName.REFERER);
					// The referer falls back to the Host header, and then to the request URL when
					// both headers are missing.
					if (referer == null) {
						referer = host;
					}
					if (referer == null) {
						referer = currentRequest.requestLine.url;
					}

					if (log.isInfoEnabled() && currentRequest.headers.get(HttpHeaders.HeaderName.MOBO_CAPTIVE_CHECK) != null) {
						log.info("Got X-Example-Captive-Check header on request to url: {}", currentRequest.requestLine.url);
					}

					boolean started = false;
					// Answer proxy liveness checks directly
					if (currentRequest.headers.get(HttpHeaders.HeaderName.MOBO_PROXY_VALIDATE) != null) {
						if (log.isDebugEnabled()) {
							log.debug("Got Proxy Test Header...");
						}
						// The validate reply is sent straight from the proxy; currentRequest is
						// cleared, and requestParser is not replaced on this path.
						clientWriteBuffer.put(PROXY_VALIDATE_RESPONSE);
						currentRequest = null;
						return false;
					}
					else if (proxyContext.isTrafficBlocked()) {
						log.warn("Traffic blocked");
						clientWriteBuffer.put(SERVICE_UNAVAILABLE_BYTES);
						currentRequest = null;
						return false;
					}
					else if (!MoboConfigInstance.get().getGlobal().getUsePersistentConnections() && !upgradeRequested) {
						currentRequest.headers.set(HttpHeaders.HeaderName.CONNECTION, "close");
					}

					HttpRequest reqToSend = parseFailed? null : currentRequest;
					DataWhitelistAppConfig[] optimizeAppsWhitelist = MoboConfigInstance.get().getGlobal().getOptimizeAppsWhitelist();
					// -2 is the value reset() assigns to source.
					if (optimizeAppsWhitelist != null &&
						optimizeAppsWhitelist.length > 0 &&
						source == -2) {
	                    proxyContext.getAppTracker().identify();
	                }

					// A kept handler still waits for its response, so the new request is queued; a
					// failed parse gives a null request, which is never queued and always gets a
					// new tunnelling handler.
					if (keepHandler && reqToSend != null) {
						pipelinedRequests.add(reqToSend);
						log.debug("Pipelined request: {}", reqToSend.summary());
					}
					else {
						requestHandler = createRequestHandler(reqToSend, false);
						started = true;
					}
					touch();
					// The return value is true only when a new handler was created here, which
					// lets readFromClient register it with the selector.
					result = started;
				}
				currentRequest = null;
				// A fresh parser state is made for the next request in the buffer.
				requestParser = new RequestParserState();
				return result;
			}

		}
		return false;
	}

	@Override
	public boolean isTimedOut() {
		return timedOut;
	}

	/**
	 * Double tap: starts a second request handler for the current request.
	 * @return false if the second handler could not be started
	 */
	public boolean connectOtherNetwork() {
		log.debug("DT: id={} requestHandler={} selector={} requestHandler.isConnected={} requestHandler2={}",
			connectionId, requestHandler, selector,
			requestHandler == null ? false : ((TunnelRequestHandler) requestHandler).connected, otherRequestHandler);
		try {
			// Double tap only applies while a primary handler exists, a selector is known, no
			// second handler is running, and the primary has not connected yet; in every other
			// case the method returns true without doing anything.
			boolean canDoubleTap = requestHandler != null && selector != null && otherRequestHandler == null &&
				!((TunnelRequestHandler) requestHandler).connected;
			if (!canDoubleTap) {
				return true;
			}
		}
		catch (NullPointerException e) {
			return false;
		}
		try {
			// The second handler sends the same request and takes the primary's key as its host;
			// registration is deferred through pendingRegistration until the registry calls
			// onSelectorChanged.
			otherRequestHandler = createRequestHandler(requestHandler.request, true);
			((TunnelRequestHandler) otherRequestHandler).host = requestHandler.getKey();
			pendingRegistration = true;
			((SelectorRegistration)selectorRegistry).register(this);
			log.debug("DT: id={} connectOtherNetwork: Double tap ********************************************************", connectionId);
			return true;
		}
		catch (Exception e) {
			try {
				// If the second handler was never created, logging it throws, and the method
				// returns false before detaching.
				log.error("Can't register {} {}", otherRequestHandler, e);
			}
			catch (NullPointerException e2) {
				return false;
			}
			try {
				otherRequestHandler.detach();
			}
			catch (Exception e2) {
				// Ignored
			}
		}
		return false;
	}

	public RequestHandler createRequestHandler(HttpRequest reqToSend, boolean other) {
		// The pool creates the handler keyed by the current handler's key, which is null when no
		// handler exists.
		RequestHandler requestHandler = ((HandlerPool) handlerFactory).create(getHandlerKey(), reqToSend, source);
		if (log.isDebugEnabled()) {
			log.debug("Init RequestHandler {} reqHandlerHttpRequest {}", requestHandler, reqToSend);
		}
		if (source == -2) {
			proxyContext.getAppTracker().identify();
		}

		// Tunnel when there is no parsed request or the connection is upgraded
		boolean tunnel = (reqToSend == null || upgradeRequested || parseFailed);
		String hostname;
		// With no request, the throttle is keyed by the current handler's key; otherwise it uses
		// the normalized Host header, or null when there is none.
		if (reqToSend == null) {
			hostname = getHandlerKey();
		} else {
			hostname = null;
			HttpHeaders headers = reqToSend.headers;
			if (headers != null) {
				hostname = headers.get(HttpHeaders.HeaderName.HOST);
				if (hostname != null) {
					hostname = HostNormalizer.normalize(hostname);
				}
			}
		}
		// The throttle is updated before init, so the throttled flag passed to init reflects the
		// host of this request.
		throttle.update(source, hostname, tunnel);
		attachThrottle(hostname, reqToSend);

		requestHandler.init(connectionId, this, clientWriteBuffer, clientReadBuffer,
			reqToSend, getRemoteAddress(), serverKey, responseCache, tunnel, false,
			throttle.getMaxBytesPerSecond() > 0, false,
			cacheSettings, other);
		// Fill is called straight after init so that any response data already available is copied
		// into the client write buffer.
		requestHandler.fill(clientWriteBuffer);
		return requestHandler;
	}

	@Override
	public Long getTimeout() {
		return requestHandler == null ? null :
			requestHandler.getConnectionTimeout();
	}

	@Override
	public boolean isConnected() {
		return requestHandler != null && ((TunnelRequestHandler) requestHandler).connected;
	}

	@Override
	public boolean isConnectionTimedOut() {
		boolean timedOut = false;
		if (requestHandler != null) {
			TunnelRequestHandler http =  ((TunnelRequestHandler) requestHandler);
			// Only a connect attempt that has started and not yet finished can time out: with a
			// 10000 ms timeout and a start at t, a check at t+10001 returns true, while one at
			// t+10000 does not.
			if (!http.connected && http.connectionStartTime != 0) {
				Long connectionTimeout = http.getConnectionTimeout();
				Long currentTime = System.currentTimeMillis();
				if (connectionTimeout != null && currentTime - http.connectionStartTime > connectionTimeout) {
					timedOut = true;
					if (http.logger.isDebugEnabled()) {
						http.logger.debug(
								new StringBuilder("isConnectionTimedOut=true connectionStartTime=").append(http.connectionStartTime)
									.append(" connectionTimeout=").append(connectionTimeout).toString());
					}
				}
			}
		}
		return timedOut;
	}

	@Override
	public void onResponseSourceFilled(long bytes) {
		log.trace("onResponseSourceFilled: bytes={}", bytes);
	}

	@Override
	public String toString() {
		return this.getClass().getSimpleName() + connectionId;
	}

	/**
	 * Returns this instance to the pool's idle list under that list's lock; if it is already
	 * there, a warning is logged and it is not added again.
	 */
	@Override
	public void recycle() {
		if (handlerFactory != null) {
			HandlerPool pool = (HandlerPool) handlerFactory;
			if (HandlerPool.LOG.isDebugEnabled()) {
				HandlerPool.LOG.debug("Recycling: " + this);
			}
			synchronized (pool.idleHandlers) {
				if (pool.idleHandlers.contains(this)) {
					HandlerPool.LOG.warn("Handler already recycled: " + this);
				} else {
					pool.idleHandlers.add(this);
				}
			}
			if (HandlerPool.LOG.isDebugEnabled()) {
				HandlerPool.LOG.debug(String.format("HttpHandlers created: %d, queued: %d", pool.createdCount.intValue(),
						pool.idleHandlers.size()));
			}
		}
		// The recycler is released once and then dropped, so a second recycle call does not
		// release it again.
		if (recycler != null) {
			recycler.release(this);
			recycler = null;
		}
		// statusCode is set to -1 here, while the field starts at 0.
		statusCode = -1;
	}

	@Override
	public boolean isIdleTimedOut() {
		// Both sides are milliseconds derived from nanoTime; with the five-minute timeout set by
		// reset, the check is true after 300000 ms with no touch call.
		return System.nanoTime() / 1000000 - lastActivityMillis > timeoutMillis;
	}

	@Override
	public void resume() {
		log.warn("Resume");
		// Only accepting is cleared here; cancel also clears it and also sets cancelled.
		accepting = false;
	}

	@Override
	public int getPriority() {
		return 6;
	}

	@Override
	public void unpause() {
		paused = false;
		// Unpausing drops any current handler, and with it the double-tap handler.
		recycleHandler();
	}

	@Override
	public boolean isCacheComplete() {
		TunnelRequestHandler http = (TunnelRequestHandler) requestHandler;
		return (http != null && http.responseSource != null && http.responseSource.isComplete());
	}

	@Override
	public boolean startNextPipelinedRequest() {
		// We need to have no more output data left to send
		if (clientWriteBuffer.remaining() == 0) {
			// And no request handler
			if (requestHandler == null) {
				if (!pipelinedRequests.isEmpty()) {
					HttpRequest nextRequest = pipelinedRequests.poll();
					if (nextRequest != null) {
						log.debug("Pipelined request complete, next request {}", nextRequest.summary());

						// Unlike createRequestHandler, this path never tunnels, passes no hostname
						// to attachThrottle, and does not call fill after init.
						requestHandler = ((HandlerPool)handlerFactory).create(
								getHandlerKey(), nextRequest, source);
						log.debug("Init RequestHandler {}", requestHandler);

						String host = null;
						HttpHeaders headers = nextRequest.headers;
						if (headers != null) {
							host = headers.get(HttpHeaders.HeaderName.HOST);
							if (host != null) {
								host = HostNormalizer.normalize(host);
							}
						}
						throttle.update(source, host, false);
						attachThrottle(null, nextRequest);

						requestHandler.init(connectionId, this, clientWriteBuffer,
								clientReadBuffer, nextRequest, getRemoteAddress(), serverKey, responseCache, false,
								false, throttle.getMaxBytesPerSecond() > 0, false, cacheSettings,
								false);
						touch();
						return true;
					}
				}
			}
		}
		return false;
	}

	@Override
	public void cancel() {
		log.warn("Cancel");
		cancelled = true;
		accepting = false;
	}

	@Override
	public void onIdle() {
	}

	@Override
	public void close() {
		// Recycling first moves the handler's server key into serverKey, so the close below also
		// shuts the upstream channel.
		recycleHandler();
		if (clientKey != null) {
			log.debug("Detach key");
			clientKey.attach(null);
			clientKey = null;
		}
		if (clientChannel != null) {
			socketCloser.close(clientChannel);
			clientChannel = null;
		}
		if (serverKey != null) {
			socketCloser.close(serverKey.channel());
			serverKey.attach(null);
			serverKey = null;
			log.debug("Closed serverChannel,serverKey");
			// The connection info is cleared after serverKey is nulled, which meets the null-key
			// case of the check in setConnectionInfo.
			setConnectionInfo(null, null);
		}
		clientReadBuffer.reset();
		clientWriteBuffer.reset();
	}

	public void reset() {
		// The sentinel -2 marks a source not yet set for this connection; readRequest and
		// createRequestHandler use it to trigger app identification.
		source = -2;
		clientReadBuffer.reset();
		clientWriteBuffer.reset();
		currentRequest = null;
		requestHandler = null;
		if (otherRequestHandler != null) {
			log.error("Init: requestHandler2 left around!!!");
		}
		// A leftover double-tap handler is logged and then dropped without being detached.
		otherRequestHandler = null;
		pendingRegistration = false;
		requestParser = new RequestParserState();
		// Five minutes of inactivity, checked by isIdleTimedOut.
		timeoutMillis = 5 * 60 * 1000;
		tunnelBytesRead = 0;
		tunnelBytesWritten = 0;
		timedOut = false;
		proxyOnly = false;
		host = null;
		upgradeRequested = false;
		parseFailed = false;
		accepting = true;
		cancelled = false;
		pendingFlag = null;
		throttleLogged = false;
		pipelinedRequests.clear();
		paused = false;
		selector = null;
		waiting = false;
		throttleFlag = null;
		// The traffic monitor's throttle state and counters are cleared so statistics start over
		// for the reused connection.
		TrafficMonitor tm = trafficMonitor;
		tm.throttled = false;
		tm.deferred = false;
		tm.deferredAt = 0;
		tm.totalBytes = 0;
		tm.startTime = 0;
		tm.lastReport = 0;
		tm.totalWrites = 0;
		// The idle timer is restarted so a reused connection is not judged by its old activity
		// time.
		touch();
	}

	public boolean hasPipelinedRequests() {
		return !pipelinedRequests.isEmpty();
	}

	public void attachThrottle(String hostname, HttpRequest request) {
		int maxBytesPerSecond = throttle.getMaxBytesPerSecond();
		// The throttle is logged at most once between resets, and only when a limit is set; 125000
		// bytes per second is logged as 1000 kbps.
		if (!throttleLogged) {
			if (maxBytesPerSecond > 0) {
				log.info(new StringBuilder("id=").append(connectionId)
					.append(" Throttled request: maxKbps=").append(8 * maxBytesPerSecond / 1000)
					.append(" maxBytesPerSecond=").append(maxBytesPerSecond)
					.append(" source=").append(source).append('/')
					.append(userAgentName).append(" hostname=").append(hostname).append(" request=")
					.append(request == null || request.requestLine == null ? "<null>" : request.requestLine.toString())
					.toString());
				throttleLogged = true;
			}
		}
	}

	/**
	 * Read data from the client
	 * @return true if the client closed the connection, false otherwise
	 * @throws IOException
	 * @throws ParseException
	 */
	public final boolean readFromClient(SelectionKey key) throws IOException, ParseException {
		log.debug("Reading");
		int readBytes;
		try {
			// The finally block puts the buffer out of read mode even when the read throws.
			readBytes = clientReadBuffer.readFrom(clientChannel);
		} finally {
			clientReadBuffer.setReadMode(false);
		}
		if (log.isDebugEnabled()) {
			log.debug("Read {} from client", readBytes);
		}
		// End of stream from the client always ends the connection; a tunnel that sent bytes to
		// the client but got none back also updates the handler pool's whitelist.
		if (readBytes == -1) {
              if (tunnelBytesWritten > 0 && requestHandler != null && ((TunnelRequestHandler) requestHandler).tunnel && handlerSource != null) {
			// The client closed a tunnel without sending anything after the connect response
                    String handlerKey = requestHandler.getKey();
                    boolean whitelisted = ((TunnelRequestHandler) requestHandler).whitelisted;
                    HandlerPool hp = (HandlerPool) handlerSource;
                    // With no bytes read from the client: a blacklisted key is only logged, a
                    // whitelisted one is removed, any other key is added, and the lists are then
                    // persisted.
                    if (tunnelBytesRead == 0) {
                        HandlerPool.LOG.info("Client closed after connect response: " + handlerKey);
                        if (hp.blacklist.contains(handlerKey)) {
                            HandlerPool.LOG.info("Blacklisted: " + handlerKey);
                        } else if (whitelisted) {
                            HandlerPool.LOG.info("Removing from whitelist: " + handlerKey);
                            hp.whitelist.remove(handlerKey);
                        } else {
                            HandlerPool.LOG.info("Whitelisting: " + handlerKey);
                            hp.whitelist.add(handlerKey);
                        }
                        hp.persist();
                    }
                }
			return true;
		}
		// In tunnel mode the bytes are only counted, and the handler forwards them; otherwise the
		// buffer is parsed for a request.
		if (requestHandler != null && ((TunnelRequestHandler) requestHandler).tunnel) {
			// In tunnel mode
			tunnelBytesRead += clientReadBuffer.remaining();
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("Tunnelled bytes read: ").append(tunnelBytesRead).toString());
			}
		}
		else {
			boolean read = readRequest();
			// A newly started handler that fails to register with the client's selector is
			// recycled at once.
			if (read && !requestHandler.registerWith(key.selector())) {
				recycleHandler();
			}
		}
		return false;
	}

	public int writeBuffer(ProxyBuffer buffer, long maxWrite) throws IOException {
		return buffer.writeTo(clientChannel, log, maxWrite);
	}

	/**
	 * Send data to the client.
	 * @return true if the write failed, or if all data was sent and there is no active handler.
	 *         In the latter case, a new request should be attempted.
	 * @throws IOException
	 */
	public boolean writeToClient(ProxyBuffer buffer) throws IOException {
		int bytesWritten = 0;
		boolean done = false;

		final TrafficMonitor tm = trafficMonitor;
		// The monitor is set up on every call, so a throttle rate change applies to the next
		// write.
		tm.configure(throttle.getMaxBytesPerSecond(), throttleFlag);

		// A skipped write leaves bytesWritten at 0, so the drain check below still runs on an
		// untouched buffer.
		if (tm.shouldSkip(buffer.remaining())) {
			if (tm.log.isTraceEnabled()) {
				tm.log.trace("id={} skip, remaining={}", tm.id, buffer.remaining());
			}
			tm.onSkipped();
		}
		else {
			tm.prepare(requestHandler);
			// Under throttle a write is capped at the monitor's per-write limit; otherwise the
			// whole remaining buffer is offered.
			long maxWrite = tm.throttled? tm.maxWrite : buffer.remaining();
            bytesWritten = writeBuffer(buffer, maxWrite);
			if (tm.throttled && bytesWritten > 0) {
				tm.tracker.record(tm.sendTime, tm.sendSize);
				// The throttle tracker slot is released once the buffer is fully drained.
				if (buffer.remaining() == 0) {
					tm.tracker.release(tm.id);
				}
				if (tm.startTime > 0) {
					tm.totalBytes += bytesWritten;
					tm.totalWrites++;
					tm.log.warn("id={} wrote={}", tm.id, bytesWritten);
		            long now = System.currentTimeMillis();
		            if (now - tm.lastReport > 1000) {
						// Bytes times 8 divided by elapsed milliseconds gives kilobits per second:
						// 250000 bytes over 2000 ms reports 1000.
						tm.log.warn("id={} totalWrites={} totalBytes={} Kbps={}", tm.id, tm.totalWrites, tm.totalBytes, tm.totalBytes * 8 / (now - tm.startTime));
		            	tm.lastReport = now;
		            }
				}
			}
		}
		if (log.isTraceEnabled()) {
			log.trace("id={} wrote={} remaining={}", connectionId, bytesWritten, buffer.remaining());
		}
		if (bytesWritten == -1) {
			if (log.isDebugEnabled()) {
				log.debug(new StringBuilder("wrote -1 on ").append(clientChannel.socket()).toString());
			}
			done = true;
		}
		else {
			if (this.requestHandler != null) {
				this.requestHandler.lastActive = System.currentTimeMillis();
			}
			if (log.isDebugEnabled()) {
				log.debug("Wrote {} to client", bytesWritten);
			}
			// handleKey passes clientWriteBuffer as the argument, so this check is on the same
			// buffer that was just written.
			if (clientWriteBuffer.remaining() == 0) { // Finished sending buffer
				if (this.requestHandler == null) {
					if (log.isDebugEnabled()) {
						log.debug("Done with request");
					}
					// An empty buffer with no handler means the response is complete, and done
					// tells handleKey to end the connection.
					done = true; // Done with this request, wait for another
				} else {
					// An empty buffer with a live handler is refilled from that handler straight
					// away.
					this.requestHandler.fill(clientWriteBuffer); // Copy more data to send
				}
			}
			addTunnelledWrite(bytesWritten);
		}
		return done;
	}

	public void recycleHandler() {
		try {
			// The tracker slot for this connection is released even when no handler exists.
			connectionTracker.release(connectionId);
			if (requestHandler != null) {
				log.debug("id={} recycling requestHandler",  connectionId);
				// Detaching returns the handler's server key, which is kept in serverKey so the
				// upstream connection can be reused; a different open key that has lost its
				// attachment is logged as leaking.
				SelectionKey key = requestHandler.detach();
				if (serverKey != null && serverKey.channel() != null && serverKey.channel().isOpen() && key != null) {
					if (serverKey.channel() != key.channel() && serverKey.attachment() == null) {
						log.warn("Leaking key1: was {} now {}", serverKey.channel(), key.channel());
					}
				}
				serverKey = key;
				if (key != null) {
					setConnectionInfo(requestHandler.getConnectionType(), requestHandler.getLocalAddress());
				}
				if (serverKey != null && serverKey.isValid()) {
					// The kept key is detached from the old handler so its events no longer reach
					// it.
					serverKey.attach(null);
				}
				RequestHandler handler = requestHandler;
				requestHandler = null;
				if (handlerFactory != null) {
					((HandlerPool) handlerFactory).release(handler);
				}
			}
			if (otherRequestHandler != null) {
				log.debug("id={} recycling requestHandler2", connectionId);
				otherRequestHandler.detach();
				otherRequestHandler = null;
			}
			// Any unparsed client bytes are dropped along with the handler.
			if (clientReadBuffer != null) clientReadBuffer.reset();
		}
		catch (Exception e) {
			// Failures are logged and swallowed, so a caller such as close goes on to close the
			// sockets.
			log.info("Error recycling RequestHandler", e);
		}
	}

	public void registerOtherHandler() throws IOException {
		if (otherRequestHandler != null) {
			log.warn("id={} registering other request handler", connectionId);
			// The registration result is ignored, and the pending flag is cleared in either case.
			otherRequestHandler.registerWith(selector);
		}
		pendingRegistration = false;
	}

	@Override
	public InetSocketAddress getLocalAddress() {
		return (InetSocketAddress) clientChannel.socket().getLocalSocketAddress();
	}

	@Override
	public InetSocketAddress getRemoteAddress() {
		// Always null, so handlers are initialized without a remote address.
		return null;
	}

	public void setConnectionInfo(ConnectionType connectionType, String localAddress) {
		// A non-null type needs a server key, and a null type is allowed with no key; in test mode
		// a type may also be stored without a key.
		BuildFlags.check(
			serverKey != null && connectionType != null ||
			serverKey == null && (connectionType == null || RuntimeMode.isTestMode()), "setStashedConnectionInfo: serverKey=" + serverKey + " type=" + connectionType);
		this.connectionType = connectionType;
	}

	public void touch() {
		lastActivityMillis = System.nanoTime() / 1000000;
	}

	@Override
	public ConnectionType getConnectionType() {
		ConnectionType type;
		// The active handler's type wins; the saved type is used only between handlers, and NONE
		// is used when nothing is known.
		if (requestHandler == null) {
			if (connectionType == null) {
				type = ConnectionType.NONE;
			} else {
				BuildFlags.verify(serverKey != null || RuntimeMode.isTestMode());
				type = this.connectionType;
			}
		} else {
			type = requestHandler.getConnectionType();
		}
		return type;
	}

	@Override
	public boolean isPaused() {
		return paused;
	}

	public int getThrottleRate() {
		return throttle.getMaxBytesPerSecond();
	}

	public void updateInterestOps()
		throws ClosedChannelException, CancelledKeyException, ClosedSelectorException {
		// An invalid or missing client key is reported as a closed channel, which handleKey treats
		// as the end of the connection.
		if (clientKey == null || !clientKey.isValid() || clientChannel == null) {
			log.debug("register null key");
			throw new ClosedChannelException();
		}
		else {
			int ops = 0;
			// Reading is enabled only while the read buffer has free space, and writing only while
			// output is pending; if both are false the ops become 0 and the key sits idle until a
			// later update.
			if (clientReadBuffer.freeSpace() > 0 && !clientChannel.socket().isInputShutdown()) {
				ops = SelectionKey.OP_READ;
			}
			if (clientWriteBuffer.remaining() > 0 && !clientChannel.socket().isOutputShutdown()) {
				ops |= SelectionKey.OP_WRITE;
			}
			clientKey.interestOps(ops);
			if (log.isDebugEnabled()) {
				log.debug("clientChannel registered for: " + ops);
			}
		}
	}

	@Override
	public void onSelectorChanged(ConnectionListener.Info info) throws IOException {
		// A pending double-tap registration takes this callback instead of attaching the client
		// channel.
		if (pendingRegistration) {
			registerOtherHandler();
		}
		else {
			log.debug("Attach key");
			if (clientChannel == null) {
				log.error("Register null channel");
			}
			else {
				selector = info.selector;
				// The client channel is registered with no interest ops and this object as its
				// attachment, and updateInterestOps then sets the real ops.
				clientKey = clientChannel.register(selector, 0, this);
				if (clientKey.channel() != this.clientChannel) {
					log.error("key.channel() not our channel!");
				}
				recycler = info.recycler;
				updateInterestOps();
			}
		}
	}

	public void addTunnelledWrite(int bytesWritten) {
		// Bytes are only counted while the handler tunnels; readFromClient compares this count
		// with tunnelBytesRead at end of stream.
		if (requestHandler != null && ((TunnelRequestHandler) requestHandler).tunnel) {
			// The request handler is in tunnel
			tunnelBytesWritten += bytesWritten;
		}
	}

	@Override
	public boolean isUpgraded() {
		return requestHandler != null && ((TunnelRequestHandler) requestHandler).upgraded;
	}

	public String getHandlerKey() {
		return requestHandler == null ? null : requestHandler.getKey();
	}

	@Override
	public void onHandlerReady(RequestHandler requestHandler) {
	}

	@Override
	public void onSelector(Selector selector) {
	}

	@Override
	public void onTimeout() {
		if (requestHandler != null) {
			// A handler reporting its own timeout is failed with a connection-timeout error;
			// otherwise its timeout handler gets a socket timeout, and only in that case is
			// timedOut set.
			boolean timeout =  ((TunnelRequestHandler) requestHandler).hasTimeout();
			if (timeout) {
				 ((TunnelRequestHandler) requestHandler).fail(new ProxyException("Connection timeout", -1), true,
					((TunnelRequestHandler) requestHandler).selectionKey);
			}
			else {
				 ((TunnelRequestHandler) requestHandler).timeoutHandler.handleTimeout(
					((TunnelRequestHandler) requestHandler).timeoutContext, new SocketTimeoutException());
			}
			if (!timeout) {
				this.timedOut = true;
			}
		}
	}
}
