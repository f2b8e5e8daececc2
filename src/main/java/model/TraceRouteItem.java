/*
 * Immutable record of one traceroute hop, with hop number, host name, IP and time all set once in
 * the constructor. The hop is a boxed Integer, so it may be null, and the time is kept as text
 * rather than as a number.
 */
package model;

/**
 * 路由追踪的一跳
 */
public class TraceRouteItem {
    private final Integer hop;
    private final String host;
    private final String ip;
    private final String time;

    public TraceRouteItem(Integer hop, String host, String ip, String time) {
        this.hop = hop;
        this.host = host;
        this.ip = ip;
        this.time = time;
    }

    public Integer getHop() {
        return hop;
    }

    public String getHost() {
        return host;
    }

    public String getIp() {
        return ip;
    }

    public String getTime() {
        return time;
    }
}
