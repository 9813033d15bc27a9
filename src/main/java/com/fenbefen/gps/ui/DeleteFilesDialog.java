/*
 * Asks before deleting the selected files, and performs the deletion. show() passes the collected
 * selection to showOrDelete(). That method either deletes at once when the never-ask preference is
 * set, or posts a ShowDeleteDialogRunnable to the UI thread. The dialog's delete button then runs
 * DeleteConfirmAction, which calls deleteFiles(). The same list object travels through all of
 * these steps.
 */
package com.fenbefen.gps.ui;

import android.widget.TextView;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.cache.GpsFile;
import com.fenbefen.gps.cache.Selectable;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.MapCommandController;
import com.fenbefen.gps.gl.ToastUtil;

import java.util.ArrayList;

public final class DeleteFilesDialog extends BaseDialog {
    TextView questionView;
    ArrayList files;
    
    protected DeleteFilesDialog(MainActivity activity, ArrayList files) {
        super(activity, R.layout.dlg_delete);
        questionView = (TextView) findViewById(R.id.question);
        this.files = files;
        // With an empty list the question reads "selected files" with no count; one file gives "1
        // selected file" and three give "3 selected files".
        String plural = "files";
        String num = "";
        if (files.size() > 0) {
            plural = ExportDialog.pluralize("file", files.size());
            num = files.size() + " ";
        }
        questionView.setText ("Are you sure\nyou want to delete\n" + num + "selected " + plural + "?");
        setButtonListener (R.id.cancel_button, new DeleteCancelAction (this));
        setButtonListener (R.id.delete_button, new DeleteConfirmAction (this, files));
    }

    public static void show (MainActivity activity) {
        showOrDelete(activity, MapCommandController.collectMatching(true));
    }
    
    public static void showOrDelete(MainActivity activity, ArrayList files) {
        if (FidgetApplication.getPrefsManager().isDontAsk("dont_ask_delete_file")) {
            DeleteFilesDialog.deleteFiles(activity, files);
        } else {
            // Android views have to be built on the UI thread, so the dialog is created inside a
            // runnable posted there.
            activity.runOnUiThread(new ShowDeleteDialogRunnable (activity, files));
        }
    }
    
    protected static void deleteFiles (MainActivity activity, ArrayList files) {
        // Only GpsFile entries have files on disk; other Selectable types still go to the GL
        // thread but are skipped in the disk loop.
        ArrayList<GpsFile> gpsFiles = new ArrayList<GpsFile> ();
        for (Selectable s: (ArrayList<Selectable>) files) {
            if (s instanceof GpsFile) {
                gpsFiles.add ((GpsFile)s);
            }
        }
        // The whole list, not just gpsFiles, goes to the GL thread, where DeleteTracksRunnable
        // works through each file's scene items.
        activity.getGLView ().getRenderer ().runOnGLThread (new DeleteTracksRunnable (files));
        for (GpsFile torem: gpsFiles) {
            // Entries whose getFile() returns null are skipped. Only a failed delete removes the
            // entry from the list and shows its path.
            if (torem.getFile () != null && !torem.getFile ().delete ()) {
                files.remove (torem);
                ToastUtil.showToast (activity, "Failed to delete " + torem.getFile ().getAbsolutePath ());
            }
        }
    }
}
