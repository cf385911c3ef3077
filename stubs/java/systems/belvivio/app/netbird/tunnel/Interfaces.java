/* Stand-in for the NetBird mobile binding (see NetBird.java): the app's interface list provider. */
package systems.belvivio.app.netbird.tunnel;

public interface Interfaces {
    /** One line per interface: "name index mtu up broadcast loopback pointToPoint multicast|addr/prefix ...". */
    String iFaces();
}
