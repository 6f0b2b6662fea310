/*
 * Single method returning a host address string, allowed to throw SocketException.
 */
package unnamed;

import java.net.SocketException;

public interface HostAddressSource {
    String hostAddress() throws SocketException;
}
