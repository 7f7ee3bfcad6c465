// Stand-in for the push-notification registration, which needs Google's push service (not
// rebuilt here): it hands the app a token of its own, made once per install, and the app's own
// ApiRequest.registerTokenGcm sends it to the backend.
package com.garrotor.gcm;

import android.content.Context;
import android.content.SharedPreferences;

import com.garrotor.amreader.executor.ApiRequest;

import java.util.UUID;

public class GcmRegistrar {

    private static GcmRegistrar instance;

    public static GcmRegistrar getInstance() {
        if (instance == null) {
            instance = new GcmRegistrar();
        }
        return instance;
    }

    public void register(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("push", Context.MODE_PRIVATE);
        String token = prefs.getString("token", null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            prefs.edit().putString("token", token).commit();
        }
        new ApiRequest().registerTokenGcm(token);
    }
}
