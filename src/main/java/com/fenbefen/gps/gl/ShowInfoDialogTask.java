/*
 * Runnable that builds and shows an ExportDialog for the held activity; the EXPORT command posts
 * it through runOnUiThread, so the dialog is created on the UI thread.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.MainActivity;
import com.fenbefen.gps.ui.ExportDialog;

final class ShowInfoDialogTask implements Runnable {
        final MapCommandController owner;
        private final MainActivity activity;
	
		ShowInfoDialogTask(final MapCommandController _owner, final MainActivity parent) {
			owner = _owner;
			activity = parent;
		}
	
		@Override
		public final void run() {
			final ExportDialog dia = new ExportDialog(activity);
			dia.show();
		}
	
	}
