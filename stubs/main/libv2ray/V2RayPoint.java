// Stand-in for the V2Ray core, which is not rebuilt here: it checks the config, asks the app for
// the tunnel through its callbacks as the core does, and carries no traffic.
package libv2ray;

import org.json.JSONObject;

public class V2RayPoint {
    public String configureFileContent;
    public String domainName;
    public boolean enableLocalDNS;
    public boolean forwardIpv6;
    public boolean proxyOnly;
    public String packageName;
    public String packageCodePath;
    private final V2RayVPNServiceSupportsSet supportSet;
    private boolean running;

    V2RayPoint(V2RayVPNServiceSupportsSet supportSet) {
        this.supportSet = supportSet;
    }

    public boolean getIsRunning() {
        return running;
    }

    public void runLoop() throws Exception {
        new JSONObject(configureFileContent);
        // The tunnel: MTU, address and prefix length, route and prefix length.
        if (!proxyOnly && supportSet.setup("m,1500 a,10.0.0.2,32 r,0.0.0.0,0") != 0) {
            throw new Exception("setup failed");
        }
        running = true;
    }

    public void stopLoop() throws Exception {
        running = false;
        supportSet.shutdown();
    }
}
