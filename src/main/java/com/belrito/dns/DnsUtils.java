/*
 * Wraps native daemon controls and two Java helpers. One lists every local interface address, and
 * one runs a dnsjava lookup for NAPTR or SRV records and flattens each record into a row of
 * strings. The static block loads three native libraries in a fixed order and turns on dnsjava
 * verbose output before any method runs.
 */
package com.belrito.dns;

import android.text.TextUtils;

import com.belrito.core.Logger;

import org.xbill.DNS.Lookup;
import org.xbill.DNS.NAPTRRecord;
import org.xbill.DNS.Record;
import org.xbill.DNS.SRVRecord;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

public class DnsUtils {
    public final static String TAG = "DnsUtils";

	/** Record types */
	public static final int RTV_Undefined = -1;
	/**
	 * These codes equal the DNS resource record type numbers, so they pass straight to dnsjava's
	 * Lookup. Only NAPTR and SRV are accepted by resolveDNSHost.
	 */
	public static final int RTV_A = 1;
	public static final int RTV_AAAA = 28; /* ipv6 host */
	public static final int RTV_NAPTR = 35;
	public static final int RTV_SRV = 33;

    public native static void initialize();
    public native static boolean startDaemon();
    public native static boolean stopDaemon();
    
    static {
        System.loadLibrary("UCLoggerCore");
        System.loadLibrary("UCUtilsCore");
        System.loadLibrary("DNS");
        System.setProperty("dnsjava.options", "verbose=true");
    }

    /**
     * Return list of IP addresses assigned to all interfaces, including loopback interfaces.
     */
	public static String[] getIPAddresses() {
		List<String> addresses = new ArrayList<String>();
		try {
			Enumeration<NetworkInterface> e = NetworkInterface.getNetworkInterfaces();
			while (e != null && e.hasMoreElements()) {
				NetworkInterface ni = (NetworkInterface) e.nextElement();
				Enumeration<?> ee = ni.getInetAddresses();
				while (ee.hasMoreElements()) {
					InetAddress ia = (InetAddress) ee.nextElement();
					addresses.add(ia.getHostAddress().toString() + " / " + ni.getName());
				}
			}
		} catch (SocketException e) {
			// On failure, whatever addresses were gathered before the exception are still
			// returned, possibly as an empty array.
			Logger.v(TAG, "CONN_MGR Local address getIPAddresses failed");
			e.printStackTrace();
		}
		return addresses.toArray(new String[addresses.size()]);
	}

	public static void printIPAddresses(String[] theIPs) {
		for (String ip : theIPs) {
			Logger.v(TAG, "CONN_MGR Local address: " + ip);
		}
	}

	// returns DNS lookup result or null if can not resolve host
	public static String[][] resolveDNSHost(int type, String host) {
		if (TextUtils.isEmpty(host)) {
		    Logger.v(TAG, "DNS_MGR empty host, type: " + type);
			return null;
		}

		int rtv = -1;
		int fieldCount;

		String[][] result = null;
		Record[] records;
		// Row width depends on the type. NAPTR rows hold service and replacement; SRV rows hold
		// target, port, priority, weight and TTL as decimal strings.
		switch (type) {
			case RTV_NAPTR:
				rtv = RTV_NAPTR;
				fieldCount = 2;
				break;
			case RTV_SRV:
				rtv = RTV_SRV;
				fieldCount = 5;
				break;
			default:
	            Logger.v(TAG, "DNS_MGR bad type: " + type);
				return null;
		}

		try {
			Lookup hostLookup = new Lookup(host, rtv);
			records = hostLookup.run();
			int ret = hostLookup.getResult();
			// 0 means the lookup succeeded
			if (ret == 0) {
				result = new String[records.length][fieldCount];
				int i = 0;
				for (Record record : records) {
					String[] resultField = new String[fieldCount];
					switch (rtv) {
						case RTV_NAPTR:
							NAPTRRecord naptrRecord = (NAPTRRecord) record;
							resultField[0] = naptrRecord.getService().toString();
							resultField[1] = naptrRecord.getReplacement().toString();
							break;
						case RTV_SRV:
							SRVRecord srvRecord = (SRVRecord) record;
							// For example, port 5060, priority 10, weight 20 and TTL 3600 give the
							// row {target, "5060", "10", "20", "3600"}.
							resultField[0] = srvRecord.getTarget().toString();
							resultField[1] = Long.toString(srvRecord.getPort());
							resultField[2] = Long.toString(srvRecord.getPriority());
							resultField[3] = Long.toString(srvRecord.getWeight());
							resultField[4] = Long.toString(srvRecord.getTTL());
							break;
					}
					result[i] = resultField;
					i++;
				}
			} else {
			    Logger.e(TAG, "DNS_MGR Bad result: " + hostLookup.getResult() + ", error: " + hostLookup.getErrorString());
			}
		} catch (Exception e) {
		    Logger.e(TAG, "DNS_MGR " + e.getMessage());
		}
		return result;
    }
    
}
