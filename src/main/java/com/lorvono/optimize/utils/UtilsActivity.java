/*
 * Tools screen: a title bar with an overflow menu over a list of tool entries. Each entry is an
 * inner AbstractUtilItem subclass supplying an icon, a title and a click action; getItems builds
 * the list and UtilsAdapter binds it and dispatches row clicks. The signal entry goes through
 * SignalWarnDialog, then shows a shared floating signal window, passing first through a Wi-Fi
 * warning dialog when the hotspot state is STATE_WIFI_SUCCESS.
 */
package com.lorvono.optimize.utils;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ListView;

import com.lorvono.cmm.BaseActivity;
import com.lorvono.optimize.apk.ApkMgrActivity;
import com.lorvono.optimize.call.CallRecordMgrActivity;
import com.lorvono.optimize.file.FileMgrActivity;
import com.lorvono.optimize.signal.FloatSignalWindow;
import com.lorvono.optimize.signal.WifiWarnDialog;
import com.lorvono.optimize.sms.SmsMgrActivity;
import com.lorvono.optimize.tip.SignalWarnDialog;
import com.lorvono.optimize.wifi.WifiHelper;
import com.lorvono.optimize_oem9.R;
import com.lorvono.view.KTitleBar;

import java.util.ArrayList;
import java.util.List;

public class UtilsActivity extends BaseActivity implements KTitleBar.OnBarActionListener {
    private KTitleBar mBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_utils);

        mBar = (KTitleBar) findViewById(R.id.utils_titlebar);
        mBar.setOnBarActionListener(this);

        // Attaches the menu to the title bar's more button so showMenu() opens from there.
        setMenuParent(mBar.getMore());

        initViews();
    }

    private void initViews() {
        list = (ListView) findViewById(R.id.utils_list);
        // Items are built once here, when the activity is created; the adapter keeps the list it
        // is given.
        list.setAdapter(new UtilsAdapter(this, getItems()));
    }

    ListView list;

    @Override
    public void onBarAction(int id) {
        // Only the more button is handled; other bar ids are ignored.
        if (id == R.id.ktitlebar_btn_more) {
            showMenu();
            return;
        }
    }

    /**
     * Non-static inner class, so subclasses can start activities through UtilsActivity.this. The
     * adapter calls the three abstract methods for each row: title, icon and click action.
     */
    abstract class AbstractUtilItem {
        protected Context ctx;

        public AbstractUtilItem(Context ctx) {
            this.ctx = ctx;
        }

        public abstract void onClick();

        public abstract int getDrawalbeRes();

        public abstract int getTitleRes();
    }

    class CallItem extends AbstractUtilItem {
        public CallItem(Context ctx) {
            super(ctx);
        }

        @Override
        public void onClick() {
            startActivity(new Intent(UtilsActivity.this, CallRecordMgrActivity.class));
        }

        @Override
        public int getDrawalbeRes() {
            return R.drawable.history_call;
        }

        @Override
        public int getTitleRes() {
            return R.string.history_assist_callrecord;
        }
    }

    class SmsItem extends AbstractUtilItem {
        public SmsItem(Context ctx) {
            super(ctx);
        }

        @Override
        public void onClick() {
            startActivity(new Intent(UtilsActivity.this, SmsMgrActivity.class));
        }

        @Override
        public int getDrawalbeRes() {
            return R.drawable.history_sms;
        }

        @Override
        public int getTitleRes() {
            return R.string.history_assist_sms;
        }
    }

    class ApkItem extends AbstractUtilItem {
        public ApkItem(Context ctx) {
            super(ctx);
        }

        @Override
        public void onClick() {
            startActivity(new Intent(UtilsActivity.this, ApkMgrActivity.class));
        }

        @Override
        public int getDrawalbeRes() {
            return R.drawable.history_assist_apk;
        }

        @Override
        public int getTitleRes() {
            return R.string.history_assist_apk;
        }
    }

    class BigFileItem extends AbstractUtilItem {
        public BigFileItem(Context ctx) {
            super(ctx);
        }

        @Override
        public void onClick() {
            startActivity(new Intent(UtilsActivity.this, FileMgrActivity.class));
        }

        @Override
        public int getDrawalbeRes() {
            return R.drawable.history_file_search;
        }

        @Override
        public int getTitleRes() {
            return R.string.history_assist_file;
        }
    }

    class SignalItem extends AbstractUtilItem {
        public SignalItem(Context ctx) {
            super(ctx);
        }

        @Override
        public void onClick() {
            // Delegates to enhancedSignal, which may show the first-use warning before acting.
            enhancedSignal();
        }

        @Override
        public int getDrawalbeRes() {
            return R.drawable.main_btn_signal;
        }

        @Override
        public int getTitleRes() {
            return R.string.main_btn_signal;
        }
    }

    /**
     * Created on the first signal click and reused on later ones, so repeated taps share one
     * window.
     */
    FloatSignalWindow mwindowSignal;// 悬浮信号增强窗口

    /**
     * 点击信号增强事件
     */
    private void enhancedSignal() {
        // The callback runs directly, or after the first-use warning dialog is dismissed.
        SignalWarnDialog.checkAndShow(this, new SignalWarnDialog.SignalCallback() {
            @Override
            public void onClick() {
                if (mwindowSignal == null) {
                    mwindowSignal = new FloatSignalWindow(UtilsActivity.this);
                }
                // 根据wifi热点状态决定是否先弹出提示框
                if (WifiHelper.getWifiApstate(UtilsActivity.this) == WifiHelper.STATE_WIFI_SUCCESS) {
                    WifiWarnDialog dialog = new WifiWarnDialog(UtilsActivity.this, mwindowSignal);
                    dialog.show();
                } else {
                    mwindowSignal.showFloatWindow();
                }
            }
        });
    }

    /**
     * Order here is the row order on screen: signal, big files, then APKs.
     */
    public List<AbstractUtilItem> getItems() {
        List<AbstractUtilItem> items = new ArrayList<AbstractUtilItem>();
        SignalItem s = new SignalItem(this);
        items.add(s);

        BigFileItem f = new BigFileItem(this);
        items.add(f);

        ApkItem k = new ApkItem(this);
        items.add(k);
        return items;
    }
}
