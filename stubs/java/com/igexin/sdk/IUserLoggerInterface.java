/*
 * Stand-in for the Getui push SDK (com.igexin.sdk), which no registry serves. The push server is
 * not rebuilt: only the members this app calls, see README "Stand-ins".
 */
package com.igexin.sdk;

public interface IUserLoggerInterface {
    void log(String message);
}
