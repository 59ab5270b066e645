/*
 * Builds the consent dialog from the consent_dlg layout and wires four controls. The two consent
 * buttons store a ConsentStatus through MyApplication, dismiss, and run the optional done
 * callback. The buy button starts the in-app purchase in MainActivity, and the privacy label opens
 * a link in a browser. The caller must show the returned dialog.
 */
package com.cyrovik.wecker.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.cyrovik.wecker.MyApplication;
import com.cyrovik.wecker.R;
import com.cyrovik.wecker.activity.MainActivity;

public class DialogBuilder {


    public static AlertDialog createConsentDlg(final Activity activity, final Runnable done) {
        View content = LayoutInflater.from(activity).inflate(R.layout.consent_dlg,null,false);
        Button personalized = content.findViewById(R.id.personalized);
        Button nonPersonalized = content.findViewById(R.id.nonPersonalized);
        Button buy = content.findViewById(R.id.buy);
        TextView privacy = content.findViewById(R.id.privacy);

        // Not cancelable, so back or an outside touch cannot close it without a choice. dlg is
        // final so the click handlers can dismiss it.
        final AlertDialog dlg = new AlertDialog.Builder(activity).setCancelable(false).setView(content).create();
        personalized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.setConsentStatus(activity, ConsentStatus.PERSONALIZED);
                dlg.dismiss();
                // done may be null, in which case the choice is only stored.
                if(done != null){
                    done.run();
                }
            }
        });
        nonPersonalized.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyApplication.setConsentStatus(activity, ConsentStatus.NON_PERSONALIZED);
                dlg.dismiss();
                if(done != null) {
                    done.run();
                }
            }
        });

        buy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Buying stores no consent status and does not run done.
                dlg.dismiss();
                // Outside MainActivity, it starts MainActivity with the "in-app" extra set to true
                // and finishes the current activity; inside MainActivity it starts the purchase
                // directly.
                if(!(activity instanceof MainActivity)){
                    Intent i = new Intent(activity,MainActivity.class);
                    i.putExtra("in-app",true);
                    activity.startActivity(i);
                    activity.finish();
                }else{
                    ((MainActivity)activity).makeInAppPurchase();
                }
            }
        });

        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The address comes from the linkPrivacy string resource and is opened with
                // ACTION_VIEW; the consent dialog stays open.
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(activity.getString(R.string.linkPrivacy)));
                activity.startActivity(browserIntent);
            }
        });


        return dlg;
    }
}
