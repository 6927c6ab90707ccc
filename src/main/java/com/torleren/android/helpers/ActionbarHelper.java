package com.torleren.android.helpers;

import android.support.v4.app.FragmentActivity;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.torleren.android.R;

/**
 * Drives the main action bar of activity_main. Created once per MainActivity after its content
 * view is set; the static methods then act on that activity's bar.
 *
 * setFlags is a bit mask: 1 action button, 2 back (pops the back stack), 4 menu (opens the
 * drawer on the right), 8 logo, 16 title, 32 back with confirm. A view is shown when its bit is
 * set and hidden otherwise. The action button's word (actionbarActionLabel) goes with bit 1.
 */
public class ActionbarHelper {
    private static final int ACTION = 1;
    private static final int BACK = 2;
    private static final int MENU = 4;
    private static final int LOGO = 8;
    private static final int TITLE = 16;
    private static final int BACK_CONFIRM = 32;

    private static ImageView actionbarAction, actionbarBack, actionbarMenu, actionbarLogo, actionbarBackConfirm;
    private static TextView actionbarTitle, actionbarActionLabel;

    public ActionbarHelper(final FragmentActivity activity) {
        actionbarAction = (ImageView) activity.findViewById(R.id.actionbarAction);
        actionbarBack = (ImageView) activity.findViewById(R.id.actionbarBack);
        actionbarMenu = (ImageView) activity.findViewById(R.id.actionbarMenu);
        actionbarLogo = (ImageView) activity.findViewById(R.id.actionbarLogo);
        actionbarBackConfirm = (ImageView) activity.findViewById(R.id.actionbarBackConfirm);
        actionbarTitle = (TextView) activity.findViewById(R.id.actionbarTitle);
        actionbarActionLabel = (TextView) activity.findViewById(R.id.actionbarActionLabel);

        actionbarBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                activity.getSupportFragmentManager().popBackStack();
            }
        });
        actionbarMenu.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ((DrawerLayout) activity.findViewById(R.id.drawerLayout)).openDrawer(GravityCompat.END);
            }
        });
    }

    public static void setFlags(int flags) {
        show(actionbarAction, flags & ACTION);
        show(actionbarActionLabel, flags & ACTION);
        show(actionbarBack, flags & BACK);
        show(actionbarMenu, flags & MENU);
        show(actionbarLogo, flags & LOGO);
        show(actionbarTitle, flags & TITLE);
        show(actionbarBackConfirm, flags & BACK_CONFIRM);
    }

    public static void setTitle(String title) {
        actionbarTitle.setText(title);
    }

    public static void setActionButton(int drawableRes, View.OnClickListener listener) {
        actionbarAction.setImageResource(drawableRes);
        actionbarAction.setOnClickListener(listener);
    }

    public static void setActionBarBackButtonWithConfirm(View.OnClickListener listener) {
        actionbarBackConfirm.setOnClickListener(listener);
    }

    private static void show(View view, int bit) {
        view.setVisibility(bit != 0 ? View.VISIBLE : View.GONE);
    }
}
