/*
 * Click handler for the landing page's close button: it detaches the page from its parent view and
 * then tells the owning AdView through an "onEvent" notification carrying {"lpClose": true}.
 */
package com.obdabex.sdk.core.ads;

import android.view.View;
import android.view.ViewGroup;

import org.json.JSONObject;

class CloseClickListener implements View.OnClickListener {

    final LandingPageView landingPage;

    CloseClickListener(LandingPageView landingPage) {
        super();
        this.landingPage = landingPage;
    }

    @Override
    public void onClick(View v) {
        try {
            ((ViewGroup) landingPage.getParent()).removeView(landingPage);
            landingPage.adView.notifyEvent("onEvent", new JSONObject()
                    .put("lpClose", true));
        } catch (Exception ex) {
            AdLog.log(ex);
        }
    }
}
