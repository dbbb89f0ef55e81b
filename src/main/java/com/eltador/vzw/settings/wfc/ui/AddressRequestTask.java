/*
 * Runs one address-server call for E911AddressActivity off the main thread, picking query, add or
 * update by requestType. onPreExecute drops the task if the activity's progress dialog is already
 * showing, and otherwise posts handler message 0. doInBackground sends the call with the
 * activity's response listener. onPostExecute posts message 1 and clears the task stored on the
 * activity.
 */
package com.eltador.vzw.settings.wfc.ui;

import android.os.AsyncTask;
import android.util.Log;

import login.TokenRequest;

final class AddressRequestTask extends AsyncTask {
    final E911AddressActivity activity;
    int requestType;
    TokenRequest request;

    /**
     * request is read only for types 1 and 2, so for a type 0 query it may be null.
     */
    public AddressRequestTask(E911AddressActivity addressactivity, int i, TokenRequest addressRequest) {
        super();
        activity = addressactivity;
        requestType = i;
        request = addressRequest;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
        Log.d("OP12E911AddressActivity", (new StringBuilder())
                .append("doInBackground, req type:")
                .append(requestType).toString());
        // On AsyncTask, cancelling in onPreExecute does not stop doInBackground from running, so
        // this check keeps a dropped task from sending a request.
        if (!isCancelled()) {
            switch (requestType) {
            // A type other than 0, 1 or 2 only logs, and onPostExecute still runs afterwards.
            default:
                Log.e("OP12E911AddressActivity", (new StringBuilder())
                        .append("Invalid request:")
                        .append(requestType).toString());
                break;

            case 0:
                activity.mAddressClient.queryAddress(activity.mResponseListener);
                break;

            case 1:
                activity.mAddressClient.addAddress(request, activity.mResponseListener);
                break;

            case 2:
                activity.mAddressClient.updateAddress(request, activity.mResponseListener);
                break;
            }
        }
        return null;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Log.d("OP12E911AddressActivity", "in onPostExecute");
        // This runs only when the task was not cancelled. A task dropped in onPreExecute goes to
        // onCancelled instead, so it neither posts this message nor clears the activity's task.
        activity.mHandler.sendMessage(activity.mHandler.obtainMessage(1, 0, -1));
        E911AddressActivity.clearRequestTask(activity);
    }

    @Override
    protected final void onPreExecute() {
        Log.d("OP12E911AddressActivity", "In preExecute");
        if (activity.mProgressDialog != null && activity.mProgressDialog.isShowing()) {
            Log.d("OP12E911AddressActivity", "Another request in execution. drop this request.");
            cancel(true);
            return;
        } else {
            activity.mHandler.sendMessage(activity.mHandler.obtainMessage(0, 0, -1));
            return;
        }
    }
}
