/*
 * Wraps the in-app billing service of the package com.android.vending. The constructor binds to
 * it, and the ServiceConnection stores the binder in mService, sets the connected flag and runs
 * any listener given to setOnServiceConnectedListener. Methods that call mService therefore work
 * only after that callback. buyProduct opens the purchase screen with a random payload, and the
 * hosting activity must forward its result to activityResult, which checks the payload and reports
 * to the boughtListener. destroy unbinds.
 */
package com.cyrovik.wecker.buy;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class MyInAppHelper {

    /**
     * Null until onServiceConnected and again after a disconnect; every billing call goes through
     * it.
     */
    IInAppBillingService mService;
    private Activity activity;
    private boolean isServiceConnected = false;
    private boughtListener productBoughtListener;
    /**
     * Payload created by the latest buyProduct call. activityResult accepts a purchase only if its
     * developerPayload equals this, and a second buyProduct before the result arrives replaces it.
     */
    private String random;
    private Runnable serviceConnectedListener;

    ServiceConnection mServiceConn = new ServiceConnection() {
        @Override
        public void onServiceDisconnected(ComponentName name) {
            mService = null;
            isServiceConnected = false;
        }

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            mService = IInAppBillingService.Stub.asInterface(service);
            isServiceConnected = true;
            // The listener runs after the flag is set, so it can rely on isConnected and the
            // billing methods.
            serviceConnected();
        }
    };

    public MyInAppHelper(Activity activity) {
        this.activity = activity;
        bindService();
    }

    /**
     * Requests owned items of type inapp with a null continuation token. Returns the SKU list when
     * the response code is 0, and null for any other code or on RemoteException.
     */
    private List<String> getPurchasedProducts() {
        try {
            Bundle ownedItems = mService.getPurchases(3, activity.getPackageName(), "inapp", null);
            if (ownedItems.getInt("RESPONSE_CODE") == 0) {
                ArrayList<String> ownedSkus = ownedItems.getStringArrayList("INAPP_PURCHASE_ITEM_LIST");
                ArrayList<String> purchaseDataList = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST");
                ArrayList<String> signatureList = ownedItems.getStringArrayList("INAPP_DATA_SIGNATURE_LIST");
                return ownedSkus;
            }
        } catch (RemoteException e) {
            e.printStackTrace();
        }

        return null;
    }

    public void destroy() {
        stopService();
    }

    /**
     * Queries the service on every call, then scans the owned SKUs with equals. For owned [a, b]
     * and sku b, it returns true at index 1.
     */
    public boolean isProductBought(String sku) {
        List<String> products = getPurchasedProducts();
        for (int i = 0; i < products.size(); i++) {
            String item = products.get(i);
            if (item.equals(sku))
                return true;
        }
        return false;
    }

    private void getPrice(String sku) {

        try {
            ArrayList<String> skuList = new ArrayList<String>();
            skuList.add(sku);
            Bundle querySkus = new Bundle();
            querySkus.putStringArrayList("ITEM_ID_LIST", skuList);
            Bundle skuDetails = mService.
                    getSkuDetails(3, activity.getPackageName(), "inapp", querySkus);

            int responseCode = skuDetails.getInt("RESPONSE_CODE");
            if (responseCode == 0) {
                ArrayList<String> responseList = skuDetails.getStringArrayList("DETAILS_LIST");

                for (String thisResponse : responseList) {
                    JSONObject object = new JSONObject(thisResponse);
                    String productId = object.getString("productId");
                    String price = object.getString("price");
                }
            }

        } catch (RemoteException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * The hosting activity must call this from its onActivityResult. Only request code 1001, the
     * code buyProduct launches with, is handled. Missing data, a result other than RESULT_OK,
     * unreadable JSON, a missing key or a payload mismatch all end in bought(false).
     */
    public void activityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001) {
            if (data != null) {
                int responseCode = data.getIntExtra("RESPONSE_CODE", 0);
                String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
                String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

                if (resultCode == Activity.RESULT_OK) {
                    try {
                        JSONObject jo = new JSONObject(purchaseData);
                        String sku = jo.getString("productId");
                        String developerPayload = jo.getString("developerPayload");
                        // The payload comes back inside the purchase JSON, so matching it against
                        // random ties this result to the buyProduct call that sent it.
                        if (developerPayload.equals(random))
                            productBoughtListener.bought(true);
                        else
                            throw new Exception("HACKER!");
                    } catch (Throwable e) {
                        // Catching Throwable sends both JSON errors and the payload mismatch
                        // thrown above to bought(false).
                        productBoughtListener.bought(false);
                        e.printStackTrace();
                    }
                } else {
                    if (productBoughtListener != null)
                        productBoughtListener.bought(false);
                }
            } else {
                if (productBoughtListener != null)
                    productBoughtListener.bought(false);
            }
        }
    }

    /**
     * Stores the listener and a fresh UUID payload before asking the service for a buy intent. It
     * then launches that intent with request code 1001, so the outcome returns through
     * activityResult. The service must be connected, and a RemoteException or SendIntentException
     * reports bought(false) at once.
     */
    public void buyProduct(String sku, boughtListener productBoughtListener) {
        try {
            this.productBoughtListener = productBoughtListener;
            random = UUID.randomUUID().toString();

            Bundle buyIntentBundle = mService.getBuyIntent(3, activity.getPackageName(),
                    sku, "inapp", random);
            PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
            activity.startIntentSenderForResult(pendingIntent.getIntentSender(),
                    1001, new Intent(), Integer.valueOf(0), Integer.valueOf(0),
                    Integer.valueOf(0));
        } catch (RemoteException e) {
            e.printStackTrace();
            productBoughtListener.bought(false);
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
            productBoughtListener.bought(false);
        }
    }

    private void bindService() {
        // The platform rejects implicit service intents, so the store package is set before
        // binding.
        Intent serviceIntent = new Intent("com.android.vending.billing.InAppBillingService.BIND");
        serviceIntent.setPackage("com.android.vending");
        activity.bindService(serviceIntent, mServiceConn, Context.BIND_AUTO_CREATE);
    }

    private void stopService() {
        // Unbinds only while a binder is held. After onServiceDisconnected, mService is null and
        // no unbind happens.
        if (mService != null) {
            activity.unbindService(mServiceConn);
        }

    }

    /**
     * Set this before the bind completes, otherwise the callback has already passed; isConnected
     * tells whether it has.
     */
    public void setOnServiceConnectedListener(Runnable runnable) {
        this.serviceConnectedListener = runnable;
    }

    public boolean isConnected() {
        return isServiceConnected;
    }

    private void serviceConnected() {
        if (serviceConnectedListener != null)
            serviceConnectedListener.run();
    }
}
