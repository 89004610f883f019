// Stand-in for the V2Ray core binding's callback interface, which the app implements.
package libv2ray;

public interface V2RayVPNServiceSupportsSet {
    long onEmitStatus(long status, String message);

    long protect(long fd);

    long prepare();

    long setup(String parameters);

    long shutdown();
}
