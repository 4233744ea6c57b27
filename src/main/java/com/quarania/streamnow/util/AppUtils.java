package com.quarania.streamnow.util;

import android.content.Context;
import android.content.Intent;

public class AppUtils {

    /**
     * Opens the system share sheet with the title and the link.
     */
    public static void share(Context context, String title, String link) {
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra(Intent.EXTRA_TEXT, title + "\n" + link);
        context.startActivity(Intent.createChooser(intent, title));
    }
}
