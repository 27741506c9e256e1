/*
 * Runs an embedded Jetty server with a single catch-all dispatcher servlet. Each request path is
 * matched against the servlets registered here, and the longest matching registered path wins;
 * unmatched requests go to a CXF servlet whose bus hosts the JAX-WS services published through
 * addService. initEngine must run first, because it builds Jetty, the bus and the CXF servlet that
 * addService and the dispatcher use; startEngine then opens the port. Web service messages are
 * logged through a per-thread WSLoggingHandler, incoming messages seen before a handler exists are
 * held per thread, and the dispatcher clears both thread-locals after each request.
 */
package de.pridanex.core.httpserver;

import de.pridanex.api.http.HTTPServerException;
import de.pridanex.core.ServerContext;
import de.pridanex.core.engine.AbstractServerEngine;
import de.pridanex.core.engine.EngineException;
import de.pridanex.core.engine.EngineState;
import de.pridanex.core.engine.StateException;
import de.pridanex.core.httpserver.WSLogEvent.Chain;

import jakarta.servlet.ServletConfig;
import jakarta.servlet.ServletContext;
import jakarta.servlet.ServletException;
import jakarta.servlet.http.HttpServlet;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletRequestWrapper;
import jakarta.servlet.http.HttpServletResponse;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.util.Collections;
import java.util.Enumeration;
import java.util.IdentityHashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.cxf.Bus;
import org.apache.cxf.BusFactory;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.endpoint.Server;
import org.apache.cxf.ext.logging.LoggingFeature;
import org.apache.cxf.ext.logging.LoggingInInterceptor;
import org.apache.cxf.ext.logging.LoggingOutInterceptor;
import org.apache.cxf.ext.logging.event.LogEvent;
import org.apache.cxf.ext.logging.event.LogEventSender;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsServerFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transport.servlet.CXFNonSpringServlet;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;
import org.apache.cxf.transports.http.configuration.ProxyServerType;
import org.eclipse.jetty.ee10.servlet.ServletContextHandler;
import org.eclipse.jetty.ee10.servlet.ServletHolder;
import org.eclipse.jetty.server.ServerConnector;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * HTTP-Server auf Basis eines eingebetteten Jetty (Port aus 'http.server.port'). Ein Verteiler-Servlet
 * leitet jede Anfrage an das Servlet mit dem längsten passenden Pfad weiter; alle übrigen Pfade gehen
 * an das CXF-Servlet, unter dem die Webservices veröffentlicht sind.
 */
public class DefaultHTTPServerEngine extends AbstractServerEngine implements HTTPServerEngine {

	private static final Logger LOG = LoggerFactory.getLogger(DefaultHTTPServerEngine.class);

	private final ServerContext serverContext;
	/**
	 * Keyed by normalized path; each Registration also records whether its servlet has been
	 * initialized yet.
	 */
	private final Map<String, Registration> servlets = new ConcurrentHashMap<>();
	/**
	 * IdentityHashMap keys on the implementor instance itself, so removeService finds the endpoint
	 * only by the same object. The synchronized wrapper still needs an explicit lock for
	 * iteration, which shutdownEngine takes.
	 */
	private final Map<Object, Server> services = Collections.synchronizedMap(new IdentityHashMap<>());

	/** Eingehende Anfrage des aktuellen Webservice-Aufrufs, bis ein Handler gesetzt wird */
	private final ThreadLocal<WSLogEvent> pendingInEvent = new ThreadLocal<>();
	/**
	 * The current thread's handler, set through setWSLoggingHandler and removed at the end of each
	 * dispatched request.
	 */
	private final ThreadLocal<WSLoggingHandler> requestHandler = new ThreadLocal<>();

	private org.eclipse.jetty.server.Server jetty;
	private CXFNonSpringServlet cxfServlet;
	private Bus bus;
	private int port;

	public DefaultHTTPServerEngine(ServerContext serverContext) {
		this.serverContext = serverContext;
	}

	@Override
	public String getEngineName() {
		return "HTTP Server Engine";
	}

	@Override
	public void initEngine() throws EngineException, StateException {
		setEngineState(EngineState.INITIALIZING);
		// Defaults to 8080 when the key is missing, and surrounding whitespace is trimmed. A
		// non-numeric value throws NumberFormatException out of initEngine.
		port = Integer.parseInt(serverContext.getServerConfig().getString("http.server.port", "8080").trim());
		// A bus of this engine's own, shared by the CXF servlet and every endpoint published
		// through addService.
		bus = BusFactory.newInstance().createBus();
		cxfServlet = new CXFNonSpringServlet();
		cxfServlet.setBus(bus);

		jetty = new org.eclipse.jetty.server.Server();
		ServerConnector connector = new ServerConnector(jetty);
		connector.setPort(port);
		jetty.addConnector(connector);
		ServletContextHandler context = new ServletContextHandler("/");
		ServletHolder holder = new ServletHolder("dispatcher", new DispatcherServlet());
		holder.setInitOrder(1);
		context.addServlet(holder, "/*");
		jetty.setHandler(context);
		setEngineState(EngineState.INITIALIZED);
	}

	@Override
	public void startEngine() throws EngineException, StateException {
		ensureEngineState(EngineState.INITIALIZED);
		setEngineState(EngineState.STARTING);
		try {
			jetty.start();
		} catch (Exception e) {
			// On failure the state becomes FAILED and the port is not announced to the server
			// context.
			setEngineState(EngineState.FAILED);
			throw new EngineException("Der HTTP-Server konnte auf Port " + port + " nicht gestartet werden: " + e.getLocalizedMessage(), e);
		}
		// The port is announced only after Jetty has actually started.
		serverContext.addListenerPort(port);
		LOG.info("HTTP-Server lauscht auf Port " + port);
		setEngineState(EngineState.STARTED);
	}

	@Override
	public void shutdownEngine() throws StateException {
		setEngineState(EngineState.STOPPING);
		// The lock is held while iterating, as a synchronized map requires, and every published
		// endpoint is destroyed before Jetty stops.
		synchronized (services) {
			services.values().forEach(Server::destroy);
			services.clear();
		}
		try {
			// The null checks let shutdown run even if initEngine never did. A Jetty stop error is
			// only logged, so the bus is still shut down.
			if (jetty != null) {
				jetty.stop();
			}
		} catch (Exception e) {
			LOG.error("Fehler beim Beenden des HTTP-Servers", e);
		}
		if (bus != null) {
			bus.shutdown(true);
		}
		setEngineState(EngineState.STOPPED);
	}

	@Override
	public void addServlet(HttpServlet servlet, String path) throws HTTPServerException {
		String normalized = normalize(path);
		// putIfAbsent makes the duplicate check atomic. Paths are compared after normalizing, so
		// "x" and "/x/" collide. The servlet is not initialized here; the dispatcher does that on
		// its first request.
		if (servlets.putIfAbsent(normalized, new Registration(normalized, servlet)) != null) {
			throw new HTTPServerException("Unter dem Pfad " + normalized + " ist bereits ein Servlet angemeldet");
		}
		LOG.debug("Servlet " + servlet.getClass().getName() + " unter " + normalized + " angemeldet");
	}

	@Override
	public void removeServlet(HttpServlet servlet) {
		// Every registration of this servlet instance (compared by identity) is removed, and
		// destroy is called only if a request has initialized it.
		servlets.values().removeIf(r -> {
			if (r.servlet != servlet) {
				return false;
			}
			if (r.initialized) {
				servlet.destroy();
			}
			return true;
		});
	}

	@Override
	public void addService(Object implementor, String path) throws HTTPServerException {
		JaxWsServerFactoryBean factory = new JaxWsServerFactoryBean();
		factory.setBus(bus);
		factory.setServiceBean(implementor);
		factory.setAddress(normalize(path));
		// Each service gets its own logging feature, which feeds the per-thread handler.
		factory.getFeatures().add(createServerLoggingFeature());
		try {
			services.put(implementor, factory.create());
		} catch (RuntimeException e) {
			// CXF reports publishing failures as runtime exceptions, which are wrapped in the
			// declared HTTPServerException.
			throw new HTTPServerException("Der Webservice " + implementor.getClass().getName() + " konnte nicht unter " + path + " veröffentlicht werden", e);
		}
		LOG.debug("Webservice " + implementor.getClass().getName() + " unter " + path + " veröffentlicht");
	}

	@Override
	public void removeService(Object implementor) {
		Server server = services.remove(implementor);
		if (server != null) {
			server.destroy();
		}
	}

	@Override
	public Client configureSOAPClient(Object port) {
		Client client = ClientProxy.getClient(port);
		Proxy proxy = serverContext.getProxyConfiguration();
		// Only an HTTP proxy with an InetSocketAddress is applied, and any other or missing proxy
		// leaves the conduit unchanged. An existing client policy is reused, so its other settings
		// stay.
		if (proxy != null && proxy.type() == Proxy.Type.HTTP && proxy.address() instanceof InetSocketAddress) {
			InetSocketAddress address = (InetSocketAddress) proxy.address();
			HTTPConduit conduit = (HTTPConduit) client.getConduit();
			HTTPClientPolicy policy = conduit.getClient() != null ? conduit.getClient() : new HTTPClientPolicy();
			policy.setProxyServerType(ProxyServerType.HTTP);
			policy.setProxyServer(address.getHostString());
			policy.setProxyServerPort(address.getPort());
			conduit.setClient(policy);
		}
		return client;
	}

	@Override
	public void setWSLoggingHandler(Object port, WSLoggingHandler handler) {
		Client client = ClientProxy.getClient(port);
		// The interceptors added earlier are removed first, so a repeated call replaces the
		// handler instead of adding a second one. One sender then serves outgoing messages,
		// incoming messages and incoming faults.
		client.getOutInterceptors().removeIf(i -> i instanceof HandlerOutInterceptor);
		client.getInInterceptors().removeIf(i -> i instanceof HandlerInInterceptor);
		client.getInFaultInterceptors().removeIf(i -> i instanceof HandlerInInterceptor);
		LogEventSender sender = event -> handler.handle(toWSLogEvent(event));
		client.getOutInterceptors().add(new HandlerOutInterceptor(sender));
		client.getInInterceptors().add(new HandlerInInterceptor(sender));
		client.getInFaultInterceptors().add(new HandlerInInterceptor(sender));
	}

	@Override
	public void setWSLoggingHandler(WSLoggingHandler handler) {
		// The handler binds only to the calling thread. If this thread logged an incoming request
		// before any handler existed, that request is delivered now, so the handler still sees the
		// message that started the call.
		requestHandler.set(handler);
		WSLogEvent pending = pendingInEvent.get();
		if (pending != null) {
			pendingInEvent.remove();
			handler.handle(pending);
		}
	}

	private LoggingFeature createServerLoggingFeature() {
		LoggingFeature feature = new LoggingFeature();
		// -1 disables the payload size limit, so whole messages are logged.
		feature.setLimit(-1);
		feature.setSender(event -> {
			WSLogEvent wsEvent = toWSLogEvent(event);
			WSLoggingHandler handler = requestHandler.get();
			if (handler != null) {
				handler.handle(wsEvent);
			} else if (wsEvent.getChain() == Chain.IN) {
				pendingInEvent.set(wsEvent);
			}
		});
		return feature;
	}

	static WSLogEvent toWSLogEvent(LogEvent event) {
		Chain chain;
		// REQ_IN and RESP_IN map to IN, FAULT_IN and FAULT_OUT map to their fault chains, and
		// every other type, such as REQ_OUT or RESP_OUT, maps to OUT. The third argument is always
		// null.
		switch (event.getType()) {
			case REQ_IN:
			case RESP_IN:
				chain = Chain.IN;
				break;
			case FAULT_IN:
				chain = Chain.IN_FAULT;
				break;
			case FAULT_OUT:
				chain = Chain.OUT_FAULT;
				break;
			default:
				chain = Chain.OUT;
		}
		return new WSLogEvent(chain, event.getPayload(), null);
	}

	private static String normalize(String path) {
		// Examples: "ws" becomes "/ws", "/ws/" becomes "/ws", and "/" stays "/". Only one trailing
		// slash is removed, so "/ws//" becomes "/ws/".
		String p = path.startsWith("/") ? path : "/" + path;
		return p.length() > 1 && p.endsWith("/") ? p.substring(0, p.length() - 1) : p;
	}

	/** Liefert die Anmeldung mit dem längsten Pfad, der den Anfragepfad abdeckt */
	Registration lookup(String path) {
		Registration best = null;
		for (Registration r : servlets.values()) {
			// A registration matches on the exact path, on any path below it ("/a" covers "/a/b"
			// but not "/ab"), or because it sits at "/". The longest match wins, so "/" gets only
			// what nothing else matches. Keys are unique, so no tie can occur, and null means the
			// CXF servlet takes the request.
			if ((path.equals(r.path) || path.startsWith(r.path + "/") || "/".equals(r.path)) && (best == null || r.path.length() > best.path.length())) {
				best = r;
			}
		}
		return best;
	}

	/**
	 * HandlerOutInterceptor and HandlerInInterceptor are marker subclasses, so setWSLoggingHandler
	 * can find and remove exactly the interceptors it added.
	 */
	private static final class HandlerOutInterceptor extends LoggingOutInterceptor {
		HandlerOutInterceptor(LogEventSender sender) {
			super(sender);
		}
	}

	private static final class HandlerInInterceptor extends LoggingInInterceptor {
		HandlerInInterceptor(LogEventSender sender) {
			super(sender);
		}
	}

	static final class Registration {
		final String path;
		final HttpServlet servlet;
		/**
		 * volatile so that removeServlet, which reads the flag without the registration lock, sees
		 * an initialization done on a request thread.
		 */
		volatile boolean initialized;

		Registration(String path, HttpServlet servlet) {
			this.path = path;
			this.servlet = servlet;
		}
	}

	/** Verteilt die Anfragen auf die angemeldeten Servlets und das CXF-Servlet */
	private class DispatcherServlet extends HttpServlet {

		private static final long serialVersionUID = 1L;

		@Override
		public void init() throws ServletException {
			// The CXF servlet is initialized with the dispatcher's config, so both share one
			// servlet context.
			cxfServlet.init(getServletConfig());
		}

		@Override
		public void destroy() {
			cxfServlet.destroy();
		}

		@Override
		protected void service(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
			// A request to the context root has no path info and is treated as "/".
			String path = req.getPathInfo() != null ? req.getPathInfo() : "/";
			Registration registration = lookup(path);
			try {
				if (registration == null) {
					cxfServlet.service(req, resp);
					return;
				}
				// Locking on the registration initializes each servlet exactly once, even under
				// concurrent first requests, while different servlets initialize independently.
				synchronized (registration) {
					if (!registration.initialized) {
						registration.servlet.init(new RegistrationConfig(registration, getServletContext()));
						registration.initialized = true;
					}
				}
				// The request is rewritten as if the servlet were mapped at its registered path.
				// For "/api" and "/api/x/y" the servletPath is "/api" and the pathInfo is "/x/y",
				// while the exact path "/api" gives null pathInfo. A servlet registered at "/"
				// gets "" and the whole path.
				String servletPath = "/".equals(registration.path) ? "" : registration.path;
				String pathInfo = path.length() > servletPath.length() ? path.substring(servletPath.length()) : null;
				registration.servlet.service(new HttpServletRequestWrapper(req) {
					@Override
					public String getServletPath() {
						return servletPath;
					}

					@Override
					public String getPathInfo() {
						return pathInfo;
					}
				}, resp);
			} finally {
				// Clearing both thread-locals stops a handler or held event from leaking into the
				// next request on the same pooled thread, and this also runs for CXF requests.
				pendingInEvent.remove();
				requestHandler.remove();
			}
		}
	}

	/**
	 * Minimal config for registered servlets: the name is the servlet's class name, and it has no
	 * init parameters.
	 */
	private static final class RegistrationConfig implements ServletConfig {
		private final Registration registration;
		private final ServletContext context;

		RegistrationConfig(Registration registration, ServletContext context) {
			this.registration = registration;
			this.context = context;
		}

		@Override
		public String getServletName() {
			return registration.servlet.getClass().getName();
		}

		@Override
		public ServletContext getServletContext() {
			return context;
		}

		@Override
		public String getInitParameter(String name) {
			return null;
		}

		@Override
		public Enumeration<String> getInitParameterNames() {
			return Collections.emptyEnumeration();
		}
	}
}
