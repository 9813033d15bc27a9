/*
 * A window without a title and with a transparent background opens for an incoming link and shows
 * a progress bar. It starts downloading a layout from the intent's data URI, and a listener that
 * receives this activity handles the result. An analytics session spans `onStart` to `onStop`.
 */
package com.fenbefen.gps;

import android.app.Activity;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;

import com.flurry.android.FlurryAgent;
import com.fenbefen.gps.dashboard.LayoutManager;
import com.fenbefen.gps.free.R;
import com.fenbefen.gps.ui.FProgressBar;

public class LinkActivity extends Activity {

	Uri linkUri;
	FProgressBar progressBar;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features have to be requested before `setContentView`.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		getWindow().setBackgroundDrawableResource(android.R.color.transparent);

		setContentView(R.layout.activity_link);

		progressBar = findViewById(R.id.progress_bar);
		progressBar.setProgress(0);

		linkUri = getIntent().getData();
		// With no data URI, no download starts and the bar stays at 0.
		if (linkUri != null) LayoutManager.downloadLayout(linkUri,
				new LinkDownloadListener(this));
	}
	
	volatile boolean isBusy;
	
	final void updateProgress(long currentPos, long remaining) {
		// Progress is given in thousandths, and multiplying before dividing keeps integer
		// precision. For example, 250 done with 750 remaining gives 1000*250/1000 = 250.
		progressBar.setProgress((int) (1000*currentPos/(currentPos + remaining)));
	}

	@Override
	protected void onStart() {
		super.onStart();
		FlurryAgent.onStartSession(this, "FLURRY_API_KEY");
		FlurryAgent.c();
	}

	@Override
	protected void onStop() {
		super.onStop();
		FlurryAgent.onEndSession(this);
	}
}
