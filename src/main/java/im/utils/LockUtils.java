/*
 * Wraps the lock-then-signal and lock-then-await steps of a Lock and its Condition, so callers
 * need not manage the lock themselves. The condition must belong to the lock passed with it.
 * Exceptions, including interruption, are logged and not rethrown, and the lock is always
 * released.
 */
package im.utils;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;

public class LockUtils {
	/**
	 * 通知正在等待的线程以结束等待
	 * 
	 */
	public static void notifyThread(Lock lock,Condition condition) {
		lock.lock();
		try {
			// Wakes at most one waiter. If nobody is waiting yet, the signal is lost, so a later
			// wait will block.
			condition.signal();
		} catch (Exception e) {
			Log.e("LockUtil",e.getMessage());
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * 等待通知
	 *
	 * @param lock
	 *            互斥对象
	 * @param condition
	 *            等待通知
	 */
	public static void waitThread(Lock lock,Condition condition) {
		lock.lock();
		try {
			// await releases the lock while blocked and reacquires it before returning. An
			// interrupt ends the wait and is only logged.
			condition.await();
		} catch (Exception e) {
			Log.e("LockUtil",e.getMessage());
		}finally{
			lock.unlock();
		}
	}
	
	/**
	 * 等待通知，并指定超时时间(单位：毫秒)
	 *
	 * @param lock
	 *            互斥对象
	 * @param condition
	 *            等待通知
	 * @param timeout
	 *            等待超时时间
	 */
	public static void waitThread(Lock lock,Condition condition, long timeout) {
		lock.lock();
		try {
			// The caller is not told whether the wait ended by a signal or by timeout.
			condition.await(timeout,TimeUnit.MILLISECONDS);
		} catch (Exception e) {
			Log.e("LockUtil",e.getMessage());
		}finally{
			lock.unlock();
		}
	}
}
