/*
 * Stores and loads the cloud storage list as Gson JSON in the default shared preferences, under a
 * key taken from a string resource. Each save replaces the whole stored list. A read returns null
 * when nothing has been saved yet.
 */
package com.miterio.csMgmt;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.miterio.guardkeyapp.R;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;

public class OrderPreference {

    private Context context;

    public OrderPreference(Context context){
        this.context = context;
    }

    public void saveCloudStorageOrder(ArrayList<CloudStorageItem> csOrder){
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String csOrderKey = context.getResources().getString(R.string.pref_cloud_storage_order);

        Gson gson = new Gson();
        String json = gson.toJson(csOrder);
        System.out.println("write json=" + json);
        SharedPreferences.Editor editor = sharedPref.edit();
        editor.putString(csOrderKey, json);
        // commit writes synchronously, so a read right after a save sees the new list.
        editor.commit();
    }

    public ArrayList<CloudStorageItem> readCloudStorageOrder(){
        ArrayList<CloudStorageItem> csOrder = null;
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        String csOrderKey = context.getResources().getString(R.string.pref_cloud_storage_order);
        String json = sharedPref.getString(csOrderKey, null);

        System.out.println("read json=" + json);

        if(json != null){
            Gson gson = new Gson();
            // The TypeToken keeps the element type, which erasure would otherwise lose, so Gson
            // builds CloudStorageItem objects and not generic maps.
            Type type = new TypeToken<ArrayList<CloudStorageItem>>(){}.getType();
            csOrder = gson.fromJson(json, type);
        }
        return csOrder;
    }

}
