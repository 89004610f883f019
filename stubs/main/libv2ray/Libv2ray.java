// Stand-in for the V2Ray core binding's entry point, which no registry serves.
package libv2ray;

public abstract class Libv2ray {
    public static V2RayPoint newV2RayPoint(V2RayVPNServiceSupportsSet supportSet) {
        return new V2RayPoint(supportSet);
    }
}
