/*
 * Hosts a two-tab screen with a sliding side menu. The tab host holds ConsumeActivity under tag
 * "1" and CarteActivity under tag "2", and a radio group switches between them. The menu's four
 * rows show a not-ready toast, open DealActivity, open CommonActivity, or ask to exit. slidingMenu
 * and commonTab are static, so each onCreate replaces the ones from any earlier instance.
 */
package com.zalvora.mpay.activity;

import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TabHost;
import android.widget.Toast;

import com.ab.view.slidingmenu.SlidingMenu;
import com.ndlanmpay.tencrwin.R;

public class Tab_MenuActivity extends TabActivity implements
        View.OnClickListener, RadioGroup.OnCheckedChangeListener {
    private RadioGroup tabRadioGroup;
    private TabHost tabHost;
    private RelativeLayout oneTab, twoTab, fourTab;

    /**
     * Cleared at the start of each onCreate, so a new menu is built every time the activity is
     * created.
     */
    public static SlidingMenu slidingMenu = null;
    public static RelativeLayout commonTab;

    /**
     * The confirm button goes to TabMenuExitClickListener and the cancel button to
     * TabMenuDismissClickListener; both receive this activity.
     */
    public void showExitDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getResources().getString(R.string.sure_exit));
        builder.setTitle(getResources().getString(R.string.exit));
        builder.setPositiveButton(
                getResources().getString(R.string.settint_affirm),
                new TabMenuExitClickListener(this));
        builder.setNegativeButton(
                getResources().getString(R.string.cancel),
                new TabMenuDismissClickListener(this));
        builder.create().show();
    }

    /**
     * Maps each radio button to its tab tag; any other id leaves the current tab.
     */
    @Override
    public void onCheckedChanged(RadioGroup group, int checkedId) {
        switch (checkedId) {
            case R.id.mainTabs_radio_home:
                tabHost.setCurrentTabByTag("1");
                break;

            case R.id.mainTabs_radio_msg:
                tabHost.setCurrentTabByTag("2");
                break;
            default:
                break;
        }

    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.oneRelative:
                Toast.makeText(Tab_MenuActivity.this, "正在开发中......", Toast.LENGTH_SHORT)
                        .show();
                break;
            case R.id.twoRelative:
                startActivity(new Intent(this, DealActivity.class));
                break;
            case R.id.threeRelative:
                startActivity(new Intent(this, CommonActivity.class));
                break;
            case R.id.fourRelative:
                showExitDialog();
                break;

        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.tab_menu);
        slidingMenu = null;
        if (slidingMenu == null) {
            slidingMenu = new SlidingMenu(this);
            slidingMenu.setMode(0);
            slidingMenu.setTouchModeAbove(1);
            slidingMenu.setShadowWidthRes(R.dimen.shadow_width);
            slidingMenu.setBehindOffsetRes(R.dimen.slidingmenu_offset);
            slidingMenu.setFadeDegree(0.35f);
            slidingMenu.a(Tab_MenuActivity.this, 1);
            View menu = LayoutInflater.from(this).inflate(R.layout.menu_item, null);
            slidingMenu.setMenu(menu);

            // The four rows are looked up through the activity's findViewById, after setMenu has
            // attached the menu.
            oneTab = (RelativeLayout) findViewById(R.id.oneRelative);
            twoTab = (RelativeLayout) findViewById(R.id.twoRelative);
            commonTab = (RelativeLayout) findViewById(R.id.threeRelative);
            fourTab = (RelativeLayout) findViewById(R.id.fourRelative);

            oneTab.setOnClickListener(this);
            twoTab.setOnClickListener(this);
            commonTab.setOnClickListener(this);
            fourTab.setOnClickListener(this);

        }
        tabHost = getTabHost();
        // These tags must match the ones onCheckedChanged passes to setCurrentTabByTag.
        tabHost.addTab(tabHost.newTabSpec("1").setIndicator("1")
                .setContent(new Intent(Tab_MenuActivity.this, ConsumeActivity.class)));
        tabHost.addTab(tabHost.newTabSpec("2").setIndicator("2")
                .setContent(new Intent(Tab_MenuActivity.this, CarteActivity.class)));


        tabRadioGroup = (RadioGroup) findViewById(R.id.main_radio);
        tabRadioGroup.setOnCheckedChangeListener(this);
        // Checked after the listener is set, so if the home button is not already checked,
        // onCheckedChanged runs and shows tab "1".
        tabRadioGroup.check(R.id.mainTabs_radio_home);
    }
}
