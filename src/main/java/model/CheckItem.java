/*
 * Holds one service to check. The id, name, host and port are fixed at construction, and the
 * status is the only part that changes. The status field is volatile, so a status set on one
 * thread is seen by readers on other threads without any locking.
 */
package model;

import enums.CheckStatus;

/**
 * 一项服务检测：端口为 -1 时用 ping 检测
 */
public class CheckItem {
    private final int id;
    private final String name;
    private final String host;
    private final int port;
    private volatile CheckStatus status;

    public CheckItem(int id, String name, String host, int port, CheckStatus status) {
        this.id = id;
        this.name = name;
        this.host = host;
        this.port = port;
        this.status = status;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getHost() {
        return host;
    }

    public int getPort() {
        return port;
    }

    public CheckStatus getStatus() {
        return status;
    }

    public void setStatus(CheckStatus status) {
        this.status = status;
    }
}
