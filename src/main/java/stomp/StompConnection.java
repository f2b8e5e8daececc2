package stomp;

/**
 * BaseActivity.onStompConnected 接收的连接
 */
public interface StompConnection {
}
