package com.garvarex.cloud.portal;

import com.vaadin.server.DefaultDeploymentConfiguration;
import com.vaadin.server.VaadinRequest;
import com.vaadin.server.VaadinServlet;
import com.vaadin.server.VaadinServletRequest;
import com.vaadin.server.VaadinServletService;
import com.vaadin.server.VaadinSession;
import com.vaadin.shared.communication.PushMode;
import com.vaadin.ui.UI;

import java.lang.reflect.Proxy;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.BooleanSupplier;

import javax.servlet.http.HttpServletRequest;

/**
 * The portal's UI as a browser's first request opens it, without a browser: a Vaadin session of
 * its own, the UI set current for the test thread and the threads it starts,
 * then init() with the page's URL parameters.
 */
public class PortalSession {
	static VaadinServletService service;

	@SuppressWarnings("serial")
	public static zTelyCloudPortalUI Open(String query) throws Exception {
		if (service == null) {
			Properties properties = new Properties();
			service = new VaadinServletService(new VaadinServlet(), new DefaultDeploymentConfiguration(zTelyCloudPortalUI.class, properties));
		}
		VaadinSession session = new VaadinSession(service) {
			final ReentrantLock lock = new ReentrantLock();

			@Override
			public Lock getLockInstance() {
				return lock;
			}
		};

		// The request: the URL parameters and the page's location
		Map<String, String> params = new HashMap<String, String>();
		for (String pair : query.split("&")) {
			if (pair.contains("=")) params.put(pair.split("=", 2)[0], URLDecoder.decode(pair.split("=", 2)[1], "UTF-8"));
		}
		params.putIfAbsent("v-loc", "http://127.0.0.1:8080/" + (query.isEmpty() ? "" : "?" + query));
		// The connection is to 127.0.0.1:8080, whatever location the page gives
		HttpServletRequest http = (HttpServletRequest) Proxy.newProxyInstance(PortalSession.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> method.getName().equals("getParameter") ? params.get(args[0]) : method.getName().equals("getLocalAddr") ? "127.0.0.1" : method.getName().equals("getLocalPort") ? (Object) 8080 : null);
		VaadinRequest request = new VaadinServletRequest(http, service);

		// The UI, current here and in the threads started from here; the caller holds the session
		// lock, as a request does
		zTelyCloudPortalUI ui = new zTelyCloudPortalUI();
		VaadinSession.setCurrent(session);
		session.lock();
		ui.setSession(session);
		UI.setCurrent(ui);
		ui.getPushConfiguration().setPushMode(PushMode.MANUAL);
		ui.doInit(request, 1, "");
		return ui;
	}

	/**
	 * Lets the UI's background work (a login) run for up to 20 s until done holds.
	 */
	public static boolean WaitFor(zTelyCloudPortalUI ui, BooleanSupplier done) throws InterruptedException {
		ui.getSession().unlock();
		try {
			for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
				Thread.sleep(100);
			}
		} finally {
			ui.getSession().lock();
		}
		return done.getAsBoolean();
	}
}
