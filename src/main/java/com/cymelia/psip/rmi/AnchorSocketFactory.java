package com.cymelia.psip.rmi;

import java.io.IOException;
import java.io.Serializable;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.rmi.server.RMISocketFactory;
import java.util.HashMap;
import java.util.Map;

/**
 * RMI socket factory that enables WAN/LAN selection of PSIP Dashboard
 * components on e6psip.
 */
public class AnchorSocketFactory extends RMISocketFactory implements Serializable {

	/**
	 * The explicit null initializers below must stay above the static block. Initializers run in
	 * textual order, so an "= null" placed after the block would wipe the addresses it sets.
	 */
	private static final long serialVersionUID = -3358265383512798622L;
	private final InetAddress myAddress;
	private static final Object lock = new Object();
	private static Map<InetAddress,AnchorSocketFactory> factories = new HashMap<InetAddress,AnchorSocketFactory>();
	private static InetAddress wanHostName = null;
	private static InetAddress lanHostName = null;
	static {
		// Addresses must be resolved before createFactories, because each constructor logs them
		// and they become the map keys.
		setHostAddresses();
		createFactories();
	}

        /**
         * Constructor for storing host information by host type.
         * @param hostAddress InetAddress to store
         */
	private AnchorSocketFactory(InetAddress hostAddress) {
		System.out.println("AnchorSocketFactory.constructor[hostAddress: " + hostAddress.getHostAddress() + ']');
		printHostNames();
		myAddress = hostAddress;
	}

        /**
         * Return host LAN address given host type
         * @return LAN host address
         */
	private static String getLanHostNameFromAddress() {
		String retHostName = null;
		synchronized(lock) {
			retHostName = lanHostName.getHostAddress();
		}
		return retHostName;
	}

        /**
         * Return host WAN address given host type
         * @return WAN host address
         */
	private static String getWanHostNameFromAddress() {
		String retHostName = null;
		synchronized(lock) {
			retHostName = wanHostName.getHostAddress();
		}
		return retHostName;
	}

	public static String getLanHostName() {
		return getLanHostNameFromAddress();
	}
	public static String getWanHostName() {
		return getWanHostNameFromAddress();
	}

        /**
         * Determines the host type (e6psip, PWS or other) from the local
         * network interfaces and sets the WAN and LAN addresses accordingly.
         */
	private static void setHostAddresses() {
		synchronized(lock) {
			String e6psipName = "10.40.101.32";
			String pwsName    = "10.40.101.34";
			// getByInetAddress gives a non-null interface only when this machine owns that
			// address, so these lookups decide the host type. If both are local, the e6psip branch
			// wins.
			NetworkInterface e6psipNetwork = lookupHost(e6psipName);
			NetworkInterface pwsNetwork = lookupHost(pwsName);
			if (e6psipNetwork == null) {
				if (pwsNetwork == null) {
					// Must be other host type
					try {
						wanHostName = InetAddress.getLocalHost();
						lanHostName = InetAddress.getLocalHost();
						System.out.println("Host Type: other, WAN IP: " + wanHostName.getHostAddress() + ", LAN IP: " + lanHostName.getHostAddress());
					} catch (UnknownHostException e) {
						System.err.println("AnchorSocketFactory.setHostAddress (other) caught UnknownHostException: "+ e.getMessage());
					}
				} else {
					// Must be PWS
					try {
						// A PWS uses its single address for both roles.
						lanHostName = InetAddress.getByName(pwsName);
						wanHostName = InetAddress.getByName(pwsName);
						System.out.println("Host Type: pws, WAN IP: " + wanHostName.getHostAddress() + ", LAN IP: " + lanHostName.getHostAddress());
					} catch (UnknownHostException e) {
						System.err.println("AnchorSocketFactory.setHostAddress (pws) caught UnknownHostException: "+ e.getMessage());
					}
				}
			} else {
				// Must be e6psip
				try {
					lanHostName = InetAddress.getByName(e6psipName);
					// On e6psip, WAN traffic uses the local host's default address and LAN traffic
					// uses the e6psip address.
					wanHostName = InetAddress.getLocalHost();
					System.out.println("Host Type: e6psip, WAN IP: " + wanHostName.getHostAddress() + ", LAN IP: " + lanHostName.getHostAddress());
				} catch (UnknownHostException e) {
					System.err.println("AnchorSocketFactory.setHostAddress (e6psip) caught UnknownHostException: "+ e.getMessage());
				}
			}
		}
	}

    /**
     * Attempts to return the NetworkInterface associated with the IP address given.
     * If an exception occurs null is returned.
     * @param host String - host IP (LAN) address we are looking up
     * @return NetworkInterface associated with host we are looking up, or null
     */
	private static NetworkInterface lookupHost( String host ){
		// Any lookup failure yields null, which setHostAddresses reads as "this host does not own
		// that address".
		NetworkInterface network = null;
		try {
			network = NetworkInterface.getByInetAddress(InetAddress.getByName(host));
		} catch (SocketException e) {
			e.printStackTrace();
		} catch (UnknownHostException e) {
			e.printStackTrace();
		}
		return network;
	}

	/** Prints WAN and LAN host names */
	private static void printHostNames() {
		// Reads the static addresses, so it only shows real values once setHostAddresses has run.
		System.out.println("LAN host name: = "+getLanHostName());
		System.out.println("WAN host name = "+getWanHostName());
	}

	/**
	 * On hosts where the WAN and LAN addresses are equal, this returns the same object as
	 * getLanFactory.
	 */
	public static AnchorSocketFactory getWanFactory() {
		AnchorSocketFactory retFactory = null;
		synchronized(lock) {
			retFactory = factories.get(wanHostName); 
		}
		return retFactory;
	}

	public static AnchorSocketFactory getLanFactory() {
		AnchorSocketFactory retFactory = null;
		synchronized(lock) {
			retFactory = factories.get(lanHostName);
		}
		return retFactory;
	}

	private static void createFactories() {
		synchronized(lock) {
			// When the WAN and LAN addresses are equal (PWS and other host types), the second put
			// replaces the first. Both lookups then return lanFactory.
			AnchorSocketFactory wanFactory = new AnchorSocketFactory(wanHostName);
			AnchorSocketFactory lanFactory = new AnchorSocketFactory(lanHostName);
			factories.put(wanHostName, wanFactory);
			factories.put(lanHostName, lanFactory);
		}
	}
	/**
	 * As a client factory, this object is serialized into the stub, so this runs in the client JVM
	 * and always dials myAddress.
	 */
	public Socket createSocket(String host, int port) throws IOException {
		// Connect to this factory's address on the given port; the host argument is ignored
		return new Socket(myAddress, port);
	}

	/**
	 * Backlog 0 requests the default queue length. Port 0 lets the system pick a free port.
	 */
	public ServerSocket createServerSocket(int port) throws IOException {
		// Anchor incoming client-to-server connections to this server's interface address
		return new ServerSocket(port, 0, myAddress);
	}

	public InetAddress getMyAddress() {
		return myAddress;
	}

	/**
	 * RMI compares socket factories with equals and hashCode when reusing endpoints, so both
	 * depend only on myAddress.
	 */
	public int hashCode() {
		return myAddress.hashCode();
	}

	public boolean equals(Object obj) {
		boolean retVal = false;
		if ( (obj != null) && (obj instanceof AnchorSocketFactory) ) {
			AnchorSocketFactory that = (AnchorSocketFactory) obj;
			if (( that.getClass() == this.getClass()) && 
					(that.getMyAddress().hashCode() == this.myAddress.hashCode()) )
				retVal = true;
		}
		return retVal;
	}
}
