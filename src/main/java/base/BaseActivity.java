/*
 * Base activity whose onCreate sets getLayoutId() as the content view and then calls initView, so
 * subclasses can look up views in initView. It also creates a StateBarHelper on first request. It
 * offers an onStompConnected hook that declines by default.
 */
package base;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import bar.StateBarHelper;

import stomp.StompConnection;

/**
 * 设置 getLayoutId() 给出的布局后调用 initView()
 */
public abstract class BaseActivity extends AppCompatActivity {

    private StateBarHelper stateBarHelper;

    public abstract int getLayoutId();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(getLayoutId());
        initView();
    }

    public void initView() {
    }

    public StateBarHelper getStateBarHelper() {
        if (stateBarHelper == null) {
            // Created on first call and reused after that, so every caller gets the same helper.
            stateBarHelper = new StateBarHelper(this);
        }
        return stateBarHelper;
    }

    /**
     * @return 是否已处理该连接
     */
    public boolean onStompConnected(StompConnection stompConnection) {
        // Subclasses return true once they take over the connection.
        return false;
    }
}
