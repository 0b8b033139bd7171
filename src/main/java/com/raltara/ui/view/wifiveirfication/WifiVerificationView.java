package com.raltara.ui.view.wifiveirfication;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import com.betterlife.wifi.R;
import com.bridera.wifi.PortalReportCallback;
import com.bridera.wifi.SimpleAnimationListener;
import com.raltara.ui.view.ContextAttachable;
import com.raltara.ui.view.WiFiHeaderLayout;

/**
 * The sign-in page of the screen (the activity's verification_page): shown when the connected
 * Wi-Fi needs a sign-in, it offers to open the sign-in page in the browser.
 */
public class WifiVerificationView implements ContextAttachable {
    private Context context;
    private View page;
    private WiFiHeaderLayout headerLayout;
    private PortalReportCallback presenter;
    private boolean showing;

    public WifiVerificationView(Context context) {
        attachContext(context);
    }

    @Override
    public void attachContext(Context context) {
        this.context = context;
        page = ((Activity) context).findViewById(R.id.verification_page);
        page.findViewById(R.id.verification_open).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openSignInPage();
                dismiss(false);
            }
        });
        page.setVisibility(showing ? View.VISIBLE : View.GONE);
    }

    public void setHeaderLayout(WiFiHeaderLayout headerLayout) {
        this.headerLayout = headerLayout;
    }

    public void setPresenter(PortalReportCallback presenter) {
        this.presenter = presenter;
    }

    /**
     * Called by the presenter each time a portal is found.
     */
    public void onPortalDetected() {
        showing = true;
        page.clearAnimation();
        page.setVisibility(View.VISIBLE);
    }

    public boolean isShowing() {
        return showing;
    }

    /**
     * Hides the page, fading it out when animate is set.
     */
    public void dismiss(boolean animate) {
        showing = false;
        if (!animate) {
            page.setVisibility(View.GONE);
            return;
        }
        AlphaAnimation fade = new AlphaAnimation(1, 0);
        fade.setDuration(300);
        fade.setAnimationListener(new SimpleAnimationListener() {
            @Override
            public void onAnimationEnd(Animation animation) {
                if (!showing) {
                    page.setVisibility(View.GONE);
                }
            }
        });
        page.startAnimation(fade);
    }

    private void openSignInPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(pelmelix.common.ConfigStore.get("portal_url")));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    public void release() {
        page.clearAnimation();
        headerLayout = null;
        presenter = null;
    }
}
