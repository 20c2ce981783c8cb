/*
 * Shows the history-cleaning page: it inflates the layout, wires the select-all and clean buttons
 * to one click listener, and hands itself and its adapter to a HistoryMgr that starts scanning at
 * once. The manager drives the screen by calling show with a step constant and showCheckAll with
 * the select-all state, and each of these stores its value in its button's tag. The click listener
 * reads those tags back: the clean button stops a scan or clean in progress, or starts a clean
 * once a scan or clean has finished, and the select-all button flips every item's ignore flag.
 */
package com.lorvono.optimize.history;

import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorvono.cmm.BaseFragment;
import com.lorvono.cmm.GA;
import com.lorvono.optimize.SwitchAnimation;
import com.lorvono.optimize.tip.MarkGuideDialog;
import com.lorvono.optimize_oem9.R;

public class HistoryFragment  extends BaseFragment{

    TextView mtvTip    ;
    RelativeLayout mrlCleaning;
    ImageButton  mbtnSelect ;
    Button       mbtnClean  ;
    ListView     mlvMainList;
    LinearLayout mlayoutBottom;



    HistoryAdapter mAdapter        ;
    boolean        mbCleaning      ;
    EventListener  mEventListener  ;
    String warnText;
    HistoryMgr mMgr;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        mbCleaning     = false;
        mEventListener = new EventListener();
        // The adapter is made here, before onCreateView, so it exists when initView passes it to
        // the manager.
        mAdapter       = new HistoryAdapter(mCtx,false);



    }
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {

        mMainView = inflater.inflate(R.layout.viewpage_history, container, false);

        // initView runs after the inflate because its findViewById lookups search mMainView.
        initView();

        return mMainView;
    }
    @Override
    public void updateView(){
        // The manager fills this same adapter, so the list shows whatever the latest scan added.
        mlvMainList.setAdapter(mAdapter);
    }

    private void initView(){
        mtvTip         = (TextView)findViewById(R.id.viewpage_history_cleaning_state_tv);
        mrlCleaning    = (RelativeLayout)findViewById(R.id.viewpage_history_cleaning_state);
        mbtnSelect     = (ImageButton)findViewById(R.id.viewpage_history_btn_select);
        mbtnClean      = (Button)findViewById(R.id.viewpage_history_btn_clean);
        mlvMainList    = (ListView)findViewById(R.id.viewpage_history_list);
        mlayoutBottom= (LinearLayout)findViewById(R.id.viewpage_history_bottom_layout);
        mbtnSelect.setOnClickListener(mEventListener);
        mbtnClean.setOnClickListener(mEventListener);

        mMgr = new HistoryMgr(this, mAdapter);
        // Passing true starts a background scan; its results come back later through show and the
        // adapter.
        mMgr.start(true);

    }

    public void show(int step){
        // The manager calls back when its jobs end, possibly after the fragment is detached; the
        // guard skips view updates then.
        if( !isAdded()){
            return;
        }
        // While scanning, the clean button becomes a stop button and the progress layout replaces
        // the list.
        if( step == HistoryMgr.STEP_SCANNING ){
            mbtnClean.setText(getString(R.string.history_btn_clean_stop));
            mbtnSelect.setVisibility(View.INVISIBLE);
            mlvMainList.setVisibility(View.GONE);
            mtvTip.setVisibility(View.GONE);
            mrlCleaning.setVisibility(View.VISIBLE);
        }
        else if( step == HistoryMgr.STEP_SCANED || step == HistoryMgr.STEP_CLEAED ){

            mtvTip.setGravity(Gravity.CENTER);
            mbtnClean.setText(getString(R.string.history_btn_clean));
            mbtnSelect.setVisibility(View.VISIBLE);
            mlvMainList.setVisibility(View.VISIBLE);
            mtvTip.setVisibility(View.GONE);
            mrlCleaning.setVisibility(View.GONE);
            if( step == HistoryMgr.STEP_CLEAED ){

                MarkGuideDialog.checkAndShow(mCtx);

                Toast.makeText(mCtx,R.string.history_clean_tip_over,Toast.LENGTH_SHORT).show();
            }
        }
        else if( step == HistoryMgr.STEP_CLEANING  ){
            // While cleaning, the tip text is left-aligned and the progress layout hides the list,
            // but the select button stays visible.
            mtvTip.setGravity(Gravity.LEFT);
            mbtnClean.setText(getString(R.string.history_btn_clean_stop));
            mbtnSelect.setVisibility(View.VISIBLE);
            mrlCleaning.setVisibility(View.VISIBLE);
            mlvMainList.setVisibility(View.GONE);
            mtvTip.setVisibility(View.GONE);
        }
        else if( step == HistoryMgr.STEP_TIP ){
        	// The tip text is hidden and then shown again below, so its final state is visible
        	// while the bottom bar, progress layout and list are hidden.
        	mtvTip.setVisibility(View.GONE);
            mlayoutBottom.setVisibility(View.GONE);
            mrlCleaning.setVisibility(View.GONE);
            mlvMainList.setVisibility(View.GONE);
            mtvTip.setVisibility(View.VISIBLE);

        }

        // The step is stored even when no branch above matched, such as STEP_LOADING (5); the
        // click listener compares this tag to choose between stop and clean.
        mbtnClean.setTag(Integer.valueOf(step));
    }

    public void showCheckAll(boolean state){
        if( !isAdded()){
            return;
        }
        // True draws the checked-all icon and false the disabled one; the tag records which, for
        // the select-all click to read.
        if( state ){
            mbtnSelect.setImageResource(R.drawable.cmm_checkbox_checkedall);
        }
        else{
            mbtnSelect.setImageResource(R.drawable.cmm_checkbox_disabled);
        }
        mbtnSelect.setTag(Boolean.valueOf(state));

    }

    protected class EventListener implements View.OnClickListener{

        @Override
        public void onClick(View v) {
            int  id = v.getId();
            if (id == R.id.viewpage_history_btn_clean) {
                SwitchAnimation anim = new SwitchAnimation(mbtnClean);
                // The animation runs on every click, even when the tag is missing and nothing else
                // happens.
                anim.startAnim();
            	Integer step = (Integer)v.getTag();
            	// The tag is null until show has run at least once.
            	if (step == null) {
            		return;
            	}
                // Any stored step other than scanned or cleaned, for example STEP_SCANNING (0) or
                // STEP_CLEANING (2), means work is running, so the click stops it with a
                // non-interrupting cancel.
                if( step != HistoryMgr.STEP_SCANED && step != HistoryMgr.STEP_CLEAED ){
                    GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "history_stop", null);
                    mMgr.stop(false);

                }
                else {

                    // When every processor item is ignored, the click only shows a toast;
                    // otherwise start(false) begins cleaning the unignored items.
                    if( mAdapter.isNoselect() ) {
                        Toast.makeText(mCtx, getString(R.string.history_clean_no_select), Toast.LENGTH_SHORT).show();
                    }else {

                        GA.getInstance(mCtx).sendEvent("ui_action", "button_press", "history_clean", null);
                        mMgr.start(false);
                    }
                }
            }
            if( id == R.id.viewpage_history_btn_select ){

                // The tag is the icon state last drawn: true (all shown checked) makes
                // setAllIgnore(true) uncheck everything, and the icon flips to false. With no tag
                // yet it counts as false, so the first click selects all and shows the checked
                // icon.
                Boolean bChecked = (Boolean)v.getTag();
                if( bChecked == null ){
                    bChecked = Boolean.valueOf(false);
                }
                mAdapter.setAllIgnore(bChecked.booleanValue(),true);
                showCheckAll(!bChecked.booleanValue() );
            }
        }

    }

}
