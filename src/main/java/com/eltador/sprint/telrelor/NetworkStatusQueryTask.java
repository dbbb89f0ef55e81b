/*
 * Loads each stored network's status off the main thread and hands the result to the fragment.
 * doInBackground reads the telrelor data URI into a map from Wi-Fi name to status. onPostExecute
 * then runs on the main thread and stores that map in the fragment's connectionStatuses field,
 * where rows built later pick it up.
 */
package com.eltador.sprint.telrelor;

import android.database.Cursor;
import android.os.AsyncTask;
import android.util.Log;

import app.telrelor.ProviderUris;

import java.util.HashMap;
import java.util.Map;

public final class NetworkStatusQueryTask extends AsyncTask {
    final WifiCallingNetworksFragment fragment;

    public NetworkStatusQueryTask(WifiCallingNetworksFragment fragment) {
	super();
        this.fragment = fragment;
    }

    @Override
    protected final Object doInBackground(Object aobj[]) {
	HashMap map = new HashMap();
        Cursor cursor = null;
	try {
            cursor = fragment.getActivity().getContentResolver().query(ProviderUris.TELRELOR_DATA_URI, new String[] {
                    "_id", "WifiName", "Status"
            }, null, null, null);
	} catch (Exception e) {
	    Log.d("WifiCallingNetworksFragment", (new StringBuilder()).append("queryOpenConnection() e = ").append(e.getMessage()).toString());
	}
	// A failed query or a null cursor yields an empty map rather than an error.
	if (cursor == null) {
	    return map;
	}
	Log.d("WifiCallingNetworksFragment", (new StringBuilder()).append("QueryAllAsync() cursor = ").append(cursor.getCount()).toString());
	if (cursor.getCount() > 0) {
            cursor.moveToFirst();
            String name;
            int status;
            do {
                // Indices 1 and 2 follow the projection order, WifiName then Status. A name seen
                // twice keeps the status from its last row.
                name = cursor.getString(1);
                status = cursor.getInt(2);
                Log.d("WifiCallingNetworksFragment", (new StringBuilder()).append("name = ").append(name).append("; status = ").append(status).toString());
                map.put(name, status);
            } while (cursor.moveToNext());
        }
        cursor.close();
        return map;
    }

    @Override
    protected final void onPostExecute(Object obj) {
        Map map = (Map)obj;
        fragment.connectionStatuses  = map;
    }
}
