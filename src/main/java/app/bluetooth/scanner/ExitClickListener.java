/*
 * Ends the whole process with System.exit(0) when the dialog button is clicked; the fragment
 * argument is not kept.
 */
package app.bluetooth.scanner;

import android.content.DialogInterface;

public class ExitClickListener implements DialogInterface.OnClickListener {
    public ExitClickListener(ScanFragment fragment) {}

    @Override
    public void onClick(DialogInterface dialog, int which) {
        System.exit(0);
    }
}
