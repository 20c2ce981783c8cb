/*
 * Clears application caches through the package manager's freeStorageAndNotify method, found by
 * reflection, and blocks the calling thread until the system reports back. run holds mLock while
 * it invokes the method with a PkgDataObserver, then waits on mCndClean. The observer's callback
 * runs notifyEnd, which takes the same lock and signals. A successful report sets mlCacheSize to
 * 0, which getCacheSize returns.
 */
package com.lorvono.optimize.history.proc;

import android.content.Context;
import android.content.pm.IPackageDataObserver;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.lorvono.optimize.history.cleaner.BaseProcesser;
import com.lorvono.util.ClassReflect;
import com.lorvono.util.Env;
import com.lorvono.util.Log;

import java.lang.reflect.Method;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class ProcCache extends BaseProcMisc {

    protected Lock mLock = new ReentrantLock();
    protected Condition mCndClean = mLock.newCondition();

    /**
     * Stays -1 until a run whose observer reports success sets it to 0.
     */
    protected long mlCacheSize = -1;

    protected String mBrief;

    public ProcCache(Context ctx) {
        super(ctx);
    }

    @Override
    public BaseProcesser.Result run() {
        Context ctx = getContext();
        PackageManager pm = ctx.getPackageManager();

        // Null when the package manager class has no accessible freeStorageAndNotify(long,
        // IPackageDataObserver); invoke then throws, and the catch below logs it.
        final Method fnClean = getCleanMethod(getContext());
        // Asks for one byte less than the data directory size.
        final Long lSize = Env.getDataDirectorySize() - 1L;

        // The lock is held across invoke and released inside await, so notifyEnd on the callback
        // thread can take it and signal.
        mLock.lock();
        try {
            PkgDataObserver pdo = new PkgDataObserver();
            fnClean.invoke(pm, lSize, pdo);

            // wait until the observer reports completion
            mCndClean.await();
            // Read once await returns after notifyEnd has signalled; a false report leaves
            // mlCacheSize unchanged.
            if (pdo.succeeded) {
                mlCacheSize = 0;
            }
        } catch (Exception e) {
            Log.d(e);
        } finally {
            mLock.unlock();
        }
        return new BaseProcesser.Result();
    }

    @Override
    protected boolean canClean() {
        Method fn = getCleanMethod(getContext());
        return null != fn;
    }

    public long getCacheSize() {
        return mlCacheSize;
    }

    private static Method getCleanMethod(Context ctx) {
        PackageManager pm = ctx.getPackageManager();
        Class<?> pkgMgrClass = pm.getClass();
        final Class<?>[] methodArgs = new Class[]{Long.TYPE, IPackageDataObserver.class};
        return ClassReflect.getAccessibleMethod(pkgMgrClass, "freeStorageAndNotify", methodArgs);
    }

    protected void notifyEnd() {
        mLock.lock();
        try {
            mCndClean.signalAll();
        } catch (Exception e) {
            Log.d(e);
        } finally {
            mLock.unlock();
        }
    }

    @Override
    public String getId() {
        return ProcCache.class.getName();
    }

    @Override
    public boolean execInUIThread() {
        // Returns false because run blocks on the condition until the observer replies.
        return false;
    }

    /**
     * Binder callback passed to freeStorageAndNotify; it records the outcome and then wakes run
     * through notifyEnd.
     */
    class PkgDataObserver extends IPackageDataObserver.Stub {

        public boolean succeeded;

        @Override
        public void onRemoveCompleted(String packageName, boolean succeeded) throws RemoteException {
            this.succeeded = succeeded;
            notifyEnd();
        }
    }
}
