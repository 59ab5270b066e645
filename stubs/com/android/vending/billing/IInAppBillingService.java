// Stand-in for the Play Store's in-app billing AIDL interface (IInAppBillingService): billing that is always
// unpaid. Stub.asInterface ignores the binder it is given (also null) and returns an implementation for which
// nothing was ever bought, no product is listed and every buy attempt fails with a RemoteException.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

import java.util.ArrayList;

public interface IInAppBillingService extends IInterface {

    Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) throws RemoteException;

    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    abstract class Stub extends Binder implements IInAppBillingService {

        public Stub() {
        }

        /** Always the unpaid billing, whatever binder (or null) the connection delivered. */
        public static IInAppBillingService asInterface(IBinder binder) {
            return new Unpaid(binder);
        }

        @Override
        public IBinder asBinder() {
            return this;
        }

        /** Billing with no purchases, no product details and no way to buy. */
        private static final class Unpaid implements IInAppBillingService {

            private final IBinder binder;

            private Unpaid(IBinder binder) {
                this.binder = binder;
            }

            @Override
            public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<String>());
                result.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
                Bundle result = new Bundle();
                result.putInt("RESPONSE_CODE", 0);
                result.putStringArrayList("DETAILS_LIST", new ArrayList<String>());
                return result;
            }

            @Override
            public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload)
                    throws RemoteException {
                throw new RemoteException("In-app billing is not available: nothing can be bought");
            }

            @Override
            public IBinder asBinder() {
                return binder;
            }
        }
    }
}
