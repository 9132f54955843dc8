/*
 * Builds PluginDownloadThreadIF instances reflectively from a class chosen at runtime. The
 * constructor loads PluginDownloadThread by name, and setProductionClass can swap in another
 * class. createDownloadThread then calls that class's public constructor taking a ServerSocket and
 * a String.
 */
package com.cymelia.psip.rmi.fetchServer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

public class PluginDownloadThreadFactory {
	
	private Class<PluginDownloadThreadIF> pluginDownloadThreadIFClass = null;
	
	@SuppressWarnings("unchecked")
	public PluginDownloadThreadFactory() {
		try {
			// The cast is unchecked, so nothing here verifies that the loaded class implements
			// PluginDownloadThreadIF. If loading fails, the field stays null.
			pluginDownloadThreadIFClass = (Class<PluginDownloadThreadIF>) Class.forName("com.cymelia.psip.rmi.fetchServer.PluginDownloadThread");
		} catch (ClassNotFoundException e) {
			System.err.println("PluginDownloadThreadFactory.constructor caught ClassNotFoundException: "+ e.getMessage());
		}
	}
	
	public PluginDownloadThreadIF createDownloadThread(ServerSocket pServerSocket, String pFilename) {
		PluginDownloadThreadIF pdtIF = null;
		List<Class> paramTypes = new ArrayList<Class>();
		try {
			paramTypes.add(Class.forName("java.net.ServerSocket"));
			paramTypes.add(Class.forName("java.lang.String"));
			// getConstructor finds only public constructors, so the production class must declare
			// a public (ServerSocket, String) constructor.
			Constructor<PluginDownloadThreadIF> constructor = pluginDownloadThreadIFClass.getConstructor(paramTypes.toArray(new Class[paramTypes.size()]));
			pdtIF = constructor.newInstance( new Object[]{ pServerSocket, pFilename } );
		} catch (ClassNotFoundException e) {
			System.err.println("PluginDownloadThreadFactory.createDownloadThread caught ClassNotFoundException: "+ e.getMessage());
		}  catch (IllegalAccessException e) {
			System.err.println("PluginDownloadThreadFactory.createDownloadThread caught IllegalAccessException: "+ e.getMessage());
		}  catch (NoSuchMethodException e) {
			System.err.println("PluginDownloadThreadFactory.createDownloadThread caught NoSuchMethodException: "+ e.getMessage());
		}  catch (InvocationTargetException e) {
			System.err.println("PluginDownloadThreadFactory.createDownloadThread caught InvocationTargetException: "+ e.getMessage());
		} catch (InstantiationException e) {
			System.err.println("PluginDownloadThreadFactory.createDownloadThread caught InstantiationException: "+ e.getMessage());
		}
		// Any reflection failure is logged, and null is returned instead of a thread.
		return pdtIF;
	}
	
	/**
	 * The replacement class must declare the same public (ServerSocket, String) constructor. It
	 * takes effect on the next createDownloadThread call.
	 */
	public void setProductionClass(Class<PluginDownloadThreadIF> newProduction) {
		System.out.println("PluginDownloadThreadFactory.setProductionClass set factory to "+newProduction.toString());
		pluginDownloadThreadIFClass = newProduction;
	}

}
