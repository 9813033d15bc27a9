/*
 * Runnable that shows DeleteFilesDialog for the held activity; the DELETE command posts it through
 * runOnUiThread, so it runs on the UI thread.
 */
package com.fenbefen.gps.gl;

import com.fenbefen.gps.MainActivity;

final class ShowMenuTask implements Runnable {
        final MapCommandController owner;
        private final MainActivity activity;
		ShowMenuTask(final MapCommandController _owner, final MainActivity _activity) {
			owner = _owner;
			activity= _activity;
		}
	
		@Override
		public final void run() {
			com.fenbefen.gps.ui.DeleteFilesDialog.show(activity);
		}
	
	}
