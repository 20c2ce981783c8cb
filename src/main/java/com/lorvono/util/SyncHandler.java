/*
 * Dispatches messages to an overridable onHandle, either without waiting through post or blocking
 * through send. send wraps the message's obj in a SyncItem carrying a Condition from the shared
 * lock. handleMessage unwraps it, restores the original obj, calls onHandle and then signals the
 * waiting sender. Plain messages go straight to onHandle.
 */
package com.lorvono.util;

import android.os.Handler;
import android.os.Message;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class SyncHandler extends Handler
{
    private Lock mLock = new ReentrantLock();
    
    @Override
    final public void handleMessage(Message message)
    {
        // Only send creates SyncItem objects, because the class is private, so any other obj takes
        // the plain path.
        if (message.obj instanceof SyncItem) {
            onSyncHandle(message);
        } else {
            onHandle(message);            
        }
    }
 
    final public void post(Message msg)
    {
        sendMessage(msg);
    }
    
    final public void send(Message msg)
    {        
        SyncItem item = new SyncItem();
        item.condition = mLock.newCondition();
        // The lock is taken before the message is queued, so the handler cannot reach signalAll
        // until await has released the lock. Without this the signal could fire before the sender
        // starts waiting.
        mLock.lock();
        
        try {
            item.object = msg.obj;
            msg.obj = item;
            sendMessage(msg);
            item.condition.await();
        } catch (Exception e) {
            Log.d(e);
        } finally {
            mLock.unlock();
        }
    }
    
    public void onHandle(Message message)
    {
        //For Override...
    }
    
    private void onSyncHandle(Message message)
    {
        mLock.lock();
        
        try {
            SyncItem item = (SyncItem) message.obj;
            message.obj = item.object;
            onHandle(message);
            item.condition.signalAll();
        } catch (Exception e) {
            Log.d(e);
        } finally {
            mLock.unlock();
        }
    }
    
    private final class SyncItem
    {
        Condition condition;
        Object object;
    }
}
