package com.quarania.streamnow.network;

import android.os.Handler;
import android.os.Looper;

import com.quarania.streamnow.util.ConfigParser;

import retrofit2.Retrofit;
import retrofit2.converter.scalars.ScalarsConverterFactory;

public class APIClient {
    private static Retrofit retrofit;

    /**
     * The app's one Retrofit, on the API base URL of the config. Replies are called back on the
     * main thread, as the screens touch their views there.
     */
    public static Retrofit getClient() {
        if (retrofit == null) {
            Handler mainHandler = new Handler(Looper.getMainLooper());
            retrofit = new Retrofit.Builder()
                    .baseUrl(ConfigParser.getConfig(null).getUrls().getApiUrl())
                    .addConverterFactory(ScalarsConverterFactory.create())
                    .callbackExecutor(mainHandler::post)
                    .build();
        }
        return retrofit;
    }
}
