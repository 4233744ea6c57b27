package com.quarania.streamnow.util;

import android.content.Context;
import android.widget.Toast;

import com.quarania.streamnow.R;

public class NetworkUtils {

    /**
     * Tells the user that a request to the backend failed.
     */
    public static void onApiError(Context context) {
        Toast.makeText(context, R.string.api_error, Toast.LENGTH_SHORT).show();
    }
}
