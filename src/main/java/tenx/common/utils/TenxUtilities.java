/*
 * Finds an IPv4 address of the local host by scanning network interfaces in the order the platform
 * lists them.
 */
package tenx.common.utils;

import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;

public class TenxUtilities {

    private TenxUtilities() {
    }

    /**
     * The first IPv4 address of an up, non-loopback network interface, else the loopback address.
     */
    public static String getIPv4Address() throws SocketException {
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces())) {
            // Down and loopback interfaces are skipped, and an interface with only IPv6 addresses
            // yields nothing, so the scan moves on.
            if (!ni.isUp() || ni.isLoopback()) {
                continue;
            }
            for (InetAddress address : Collections.list(ni.getInetAddresses())) {
                if (address instanceof Inet4Address) {
                    return address.getHostAddress();
                }
            }
        }
        return InetAddress.getLoopbackAddress().getHostAddress();
    }
}
