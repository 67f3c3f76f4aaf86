/*
 * Shows a splash screen that, when a network is up, reads the Keys node of the Firebase Realtime
 * Database once and copies the ad placement keys of the matching entry into the BatchSave
 * preferences, where CollectionsProgram later reads them. Whether the read succeeds, is cancelled
 * or is skipped while offline, NextScreen is called. Two seconds later it finishes this activity
 * and opens either the lock screen or the main screen. The screen stays on from creation until
 * destruction.
 */
package com.branovel.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.branovel.R;
import com.branovel.models.GetModel;
import com.google.firebase.database.DataSnapshot;
import com.google.firebase.database.DatabaseError;
import com.google.firebase.database.DatabaseReference;
import com.google.firebase.database.FirebaseDatabase;
import com.google.firebase.database.ValueEventListener;

public class FloatingSplashActivity extends AppCompatActivity {
	/**
	 * Set in onCreate before the database read starts, which the callback relies on.
	 */
	public static SharedPreferences shared_pref;
	public static SharedPreferences.Editor editor;
	private DatabaseReference mDatabase;

	private void NextScreen() {
		// A Handler without a looper argument binds to the calling thread's looper, here the main
		// thread, so the runnable runs there 2000 ms later.
		new Handler().postDelayed(new NextScreenRunnable(this), 2000);
	}

	private boolean isOnline() {
		ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo	netInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, which counts as offline.
		return netInfo != null && netInfo.isConnected();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.layout_flash);

		// Coloring the status bar needs API 21 or later; older devices keep the default bar.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			// Add FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag to the window
			getWindow().addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);

			// Finally change the color
			getWindow().setStatusBarColor(Color.WHITE);
		}


		shared_pref = getSharedPreferences("BatchSave", MODE_PRIVATE);
		editor = shared_pref.edit();

		mDatabase = FirebaseDatabase.getInstance().getReference("Keys");
		if (isOnline()) {
			// A single-value listener reads the node once, so either onDataChange or onCancelled
			// schedules NextScreen for this launch.
			mDatabase.addListenerForSingleValueEvent(new ValueEventListener() {
			@Override
			public void onDataChange(@NonNull DataSnapshot dataSnapshot) {

				for (DataSnapshot postSnapshot : dataSnapshot.getChildren()) {
					GetModel post = postSnapshot.getValue(GetModel.class);
					// Only entries whose app name equals "BranoVel", ignoring case, are stored.
					// If several match, the last one wins.
					if (post.getappName().equalsIgnoreCase("BranoVel")) {
						// Each apply schedules an asynchronous disk write, while the in-memory
						// preferences hold the value at once.
						editor.putString("fb_nb1", post.getNbkey1()).apply();
						editor.putString("fb_int1", post.getInterestitialkey1()).apply();

						editor.putString("fb_nb2", post.getNbkey2()).apply();
						editor.putString("fb_int2", post.getInterestitialkey2()).apply();

						editor.putString("fb_nb3", post.getNbkey3()).apply();
						editor.putString("fb_int3", post.getInterestitialkey3()).apply();

						editor.putString("fb_nb4", post.getNbkey4()).apply();
						editor.putString("fb_int4", post.getInterestitialkey4()).apply();

						editor.putString("fb_nb5", post.getNbkey5()).apply();
						editor.putString("fb_int5", post.getInterestitialkey5()).apply();

						editor.putString("fb_nb6", post.getNbkey6()).apply();
						editor.putString("fb_int6", post.getInterestitialkey6()).apply();

						editor.putString("fb_nb7", post.getNbkey7()).apply();
						editor.putString("fb_int7", post.getInterestitialkey7()).apply();

						editor.putString("fb_nb8", post.getNbkey8()).apply();
						editor.putString("fb_int8", post.getInterestitialkey8()).apply();

						editor.putString("fb_nb9", post.getNbkey9()).apply();
						editor.putString("fb_int9", post.getInterestitialkey9()).apply();

						editor.putString("fb_nb10", post.getNbkey10()).apply();
						editor.putString("fb_int10", post.getInterestitialkey10()).apply();

						editor.putString("fb_nb11", post.getNbkey11()).apply();
						editor.putString("fb_int11", post.getInterestitialkey11()).apply();

						editor.putString("fb_nb12", post.getNbkey12()).apply();
						editor.putString("fb_int12", post.getInterestitialkey12()).apply();
					}

				}
				// Runs after the loop even when no entry matched, which leaves any keys stored
				// earlier in place.
				NextScreen();
			}

			@Override
			public void onCancelled(@NonNull DatabaseError error) {
				NextScreen();
			}
		});
		} else {
			NextScreen();
		}
	}

	class NextScreenRunnable implements Runnable {

		final FloatingSplashActivity splashActivity;

		NextScreenRunnable(FloatingSplashActivity splashActivity) {
			this.splashActivity = splashActivity;
		}

		@Override
		public void run() {
			// Finishing first takes the splash off the back stack; startActivity still works
			// because the activity is only marked to finish.
			splashActivity.finish();
			// This is the file name PreferenceManager uses for default preferences, so isPin comes
			// from the app's default settings; when it is true the lock screen opens instead of
			// the main screen.
			if (getSharedPreferences(getPackageName() + "_preferences", Context.MODE_PRIVATE).getBoolean("isPin", false))
				splashActivity.startActivity(new Intent(splashActivity.getApplicationContext(), AppLockActivity.class));
			else
				splashActivity.startActivity(new Intent(splashActivity.getApplicationContext(), InitialProgram.class));
		}
	}

	@Override
	public void onDestroy() {
		// Clears the keep-screen-on flag added in onCreate.
		getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		super.onDestroy();
	}
}
