/*
 * Lets an object hand out its IBaseActivity through a single getter.
 */
package ak.im.ui.activity;

/**
 * 给需要用到IBaseActivity接口对象用的持有接口
 */

public interface IBaseActivityHolder {

    IBaseActivity getIBaseActivity();
}
