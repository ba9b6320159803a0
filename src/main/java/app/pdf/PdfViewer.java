/*
 * Opens a URL as a PDF by sending an ACTION_VIEW intent typed application/pdf through the system
 * chooser.
 */
package app.pdf;

import android.content.Intent;
import android.net.Uri;

import welbemex.kurogo.activity.ModuleActivity;

/**
 * Hands a PDF page to a viewer app.
 */
public class PdfViewer {

    public static void open(ModuleActivity activity, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        // Data and type are set in one call, because on Intent setting either one alone clears the
        // other.
        intent.setDataAndType(Uri.parse(url), "application/pdf");
        // The chooser also tells the user when no app can show a PDF.
        activity.startActivity(Intent.createChooser(intent, null));
    }
}
