/*
 * Provides a lock that is exclusive across processes by binding an Android LocalServerSocket named
 * after the lock; a second bind of the same name throws, so there is one holder at a time. tryLock
 * binds and keeps the socket, unlock closes it, and probeLock detects a holder elsewhere by
 * binding and releasing at once. Every method synchronizes on the instance, and tryLock on an
 * instance that already holds the lock returns false rather than nesting.
 */
package com.ralvivan.iot.support.device;

import android.net.LocalServerSocket;

import com.ralvivan.iot.support.device2.GatedLog;

import java.io.IOException;

/**
 * 互斥锁，使用LocalServerSocket实现，key须全过程保持不变
 */
public final class ProcessMutex {
    /**
     * LocalSocket的名称
     */
    private final String lockName;
    /**
     * Socket<br>
     * null：未加锁<br>
     * 非null：已加锁
     */
    private LocalServerSocket socket;

    /**
     * 初始化
     *
     * @param LockName LocalSocket的名称
     */
    public ProcessMutex(String LockName) {
        lockName = LockName;
    }


    /**
     * TAG is also the socket name prefix, so every process sharing a lock must use this same
     * value.
     */
    private static final String TAG = "MockMutexByLsc";

    public synchronized boolean tryLock() {
        if (socket != null) {
            if (GatedLog.isEnabled()) {
                GatedLog.verbose(TAG, "mutex relock:" + lockName + " relock false,because locked already ");
            }
            return false;
        }
        try {
            // For lock name net the bound name is MockMutexByLsc.net; any IOException, including
            // the name already being bound, makes tryLock return false.
            socket = new LocalServerSocket(TAG + "." + lockName);
            if (GatedLog.isEnabled()) {
                GatedLog.verbose(TAG, "mutex relock:" + lockName + " relock success ");
            }
            return true;
        } catch (IOException ioException) {
            if (GatedLog.isEnabled()) {
                ioException.printStackTrace();
            }
            if (GatedLog.isEnabled()) {
                GatedLog.error(TAG, "mutex relock:" + lockName + " relock failed ");
            }
            if (GatedLog.isEnabled()) {
                GatedLog.verbose(TAG, "mutex relock:" + lockName + " relock failed ");
            }
            return false;
        }
    }

    public synchronized boolean isLocked() {
        return isSocketHeld() || probeLock();
    }

    public synchronized boolean isSocketHeld() {
        return socket != null;
    }

    /**
     * 试探加锁：加锁失败说明被他处持有；成功则立即释放
     */
    public synchronized boolean probeLock() {
        if (isSocketHeld()) {
            // Returns false while this instance holds the lock, because the question is whether
            // someone else holds it; isLocked covers both cases.
            return false;
        }
        if (!tryLock()) {
            return true;
        }
        unlock();
        return false;
    }

    public synchronized void unlock() {
        if (GatedLog.isEnabled()) {
            GatedLog.verbose(TAG, "mutex unLock:" + lockName);
        }
        if (socket == null) {
            return;
        }
        try {
            socket.close();
            // The socket is cleared only after a successful close; if close throws, the instance
            // still counts as holding the lock.
            socket = null;
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
