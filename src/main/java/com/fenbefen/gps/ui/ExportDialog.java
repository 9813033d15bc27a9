/*
 * Export dialog: onCreate counts the current selection, fills the folder and format spinners and
 * shows a summary line. export() then sends the selection to a TrackExportTask and closes the
 * dialog. The selection is collected again in export(), so the summary shows the selection as it
 * was when the dialog was created.
 */
package com.fenbefen.gps.ui;

import android.os.Bundle;
import android.view.View;
import android.widget.Spinner;
import android.widget.TextView;

import com.fenbefen.gps.FidgetApplication;
import com.fenbefen.gps.GPSService;
import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.cache.Folder;
import com.fenbefen.gps.cache.Selectable;
import com.fenbefen.gps.cache.Track;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.gl.MapCommandController;

import java.util.ArrayList;

public final class ExportDialog extends BaseDialog {
    View exportButton;
    int trackCount, waypointCount;
    TextView numTracksText;
    
    Spinner formatSpinner, pathSpinner;
    ObjectArrayAdapter formatAdapter;
    
    public ExportDialog(MainActivity activity) {
        super(activity, R.layout.dlg_export);
    }
    
    /**
     * Runs when the dialog is first created, after the constructor has inflated the layout, so the
     * views looked up here already exist.
     */
    protected final void onCreate (Bundle bundle) {
        super.onCreate (bundle);
        trackCount = 0;
        waypointCount = 0;
        ArrayList<Selectable> files = MapCommandController.collectMatchingDepth(true, 1);
        for (int i = 0; i < files.size (); i++) {
            if (files.get (i) instanceof Track) {
                trackCount++;
            } else {
                waypointCount++;
            }
        }
        
        pathSpinner = (Spinner) findViewById (R.id.path_selector);
        pathSpinner.setAdapter (new FolderAdapter (this, GPSService.getFileRegistry ().getFolders ()));

        formatSpinner = (Spinner) findViewById (R.id.format_selector);
        formatSpinner.setAdapter (formatAdapter = new ExportFormatAdapter(this, new String[] {"gpx", "kml", "kmz", "igc"}));
        
        exportButton = findViewById (R.id.export_button);
        exportButton.setOnClickListener (new ExportClickListener (this));
        numTracksText = (TextView) findViewById (R.id.num_tracks);
        String trackLabel, waypointLabel, desc = null;
        trackLabel = pluralize ("track", trackCount);
        waypointLabel = pluralize ("waypoint", waypointCount);
        // A label is null when its count is zero. For example, 2 tracks and 1 waypoint give "2
        // tracks and 1 waypoint will be exported", and 0 tracks with 3 waypoints give "3 waypoints
        // will be exported".
        if (trackLabel != null && waypointLabel != null) {
            desc = trackCount + " " + trackLabel + " and " +
                    waypointCount + " " + waypointLabel;
        } else if (trackLabel != null) {
            desc = trackCount + " " + trackLabel;
        } else if (waypointLabel != null) {
            desc = waypointCount + " " + waypointLabel;
        }
        // With nothing selected, desc stays null and the layout's own text is left in place.
        if (desc != null) {
            numTracksText.setText (desc + " will be exported");
        }
    }
    
    // returns null for a count of zero, the plural form for more than one
    public static String pluralize (String lbl, int cnt) {
        // A count of 1, or a negative count, returns lbl unchanged.
        String ret = lbl;
        if (cnt == 0) ret = null;
        else if (cnt > 1)
            ret+="s";
        return ret;
    }
    
    final void export () {
        // The folder chosen in the path spinner gives the export destination path.
        Folder f = (Folder)pathSpinner.getSelectedItem ();
        String path = f.getPath ();
        ArrayList<Selectable> files = MapCommandController.collectMatchingDepth(true, 1);
        FidgetApplication.execute (new TrackExportTask (this, files, path, activity.getResources ()), true);
        dismiss ();
    }
}
