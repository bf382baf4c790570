/*
 * Connects the servlet container's lifecycle to the application. On start it stores the context
 * path and servlet context in static Context fields, builds and initialises the shared Context,
 * and aborts deployment if that fails. On shutdown it destroys the context.
 */
package com.garvarex.cloud;

import com.garvarex.cloud.api.zTelyCloudAPI;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.annotation.WebListener;

@WebListener
public class ContextListener implements ServletContextListener {
	public void contextInitialized(ServletContextEvent event) {
		// Set before Init runs, since ServerProperties.Init reads Context.contextpath to find its
		// properties file.
		Context.contextpath=event.getServletContext().getContextPath();
		Context.servletcontext=event.getServletContext();
		
		// Create instance
		zTelyCloudAPI.context=new Context();

		boolean success=zTelyCloudAPI.context.Init();
		if(!success) {
			Context.log.severe(String.format("Context Initialization failed - Aborting Servlet"));
			// Throwing here makes the container fail the start instead of serving requests with a
			// half-built context.
			throw new RuntimeException();
		}
		
		return;
	}
	
	// Release the context on shutdown
	public void contextDestroyed(ServletContextEvent event) {
		if(zTelyCloudAPI.context!=null) {
			zTelyCloudAPI.context.Destroy();
		}
		return;
	}
}
