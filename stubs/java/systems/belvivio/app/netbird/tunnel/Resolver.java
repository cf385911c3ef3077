/* Stand-in for the NetBird mobile binding (see NetBird.java): host name to IP text. */
package systems.belvivio.app.netbird.tunnel;

public interface Resolver {
    String resolve(String host) throws Exception;
}
