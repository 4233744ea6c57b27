package com.quarania.streamnow.ui.fragment.dialogfragment;

import com.quarania.streamnow.model.Video;

/**
 * The invoice dialog of a paid video; here only its callback to the screen that plays it.
 */
public class InvoiceDialog {

    public interface InvoiceInterface {
        void playVideo(Video video);
    }
}
