// Stand-in for Vivo's push SDK action listener (com.vivo.push, a push service not on this host): 0 is success.
package com.vivo.push;

public interface IPushActionListener {
    void onStateChanged(int state);
}
