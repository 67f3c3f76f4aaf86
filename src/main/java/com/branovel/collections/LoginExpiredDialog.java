/*
 * Shows an alert whose title, message and button text come from setters called before it is
 * displayed; the button's action depends on its text. "Open Instagram" (exact match) launches the
 * app by package name and falls back to viewing fallbackUrl. "Login", in any letter case, logs the
 * user out and opens LP.
 */
package com.branovel.collections;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.branovel.R;
import com.branovel.activity.InitialProgram;
import com.branovel.activity.LP;
import com.branovel.data.AccountStore;
import com.branovel.data.InstagramSession;
import com.franmontiel.persistentcookiejar.PersistentCookieJar;
import com.franmontiel.persistentcookiejar.cache.SetCookieCache;
import com.franmontiel.persistentcookiejar.persistence.SharedPrefsCookiePersistor;

public class LoginExpiredDialog extends DialogFragment {
	String title;
	String message;
	String fallbackUrl;
	String userName;
	String buttonText;

	public String getTitle() {
		return title;
	}
	public void setTitle(String title) {
		this.title = title;
	}

	public String getMessage() {
		return message;
	}

	public void setFallbackUrl(String fallbackUrl) {
		this.fallbackUrl = fallbackUrl;
	}

	public String getButtonText() {
		return buttonText;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public void setButtonText(String buttonText) {
		this.buttonText = buttonText;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(),
				R.style.CustomAlertDialogTheme);
		builder.setTitle(getTitle())
		.setMessage(getMessage())
		.setPositiveButton(getButtonText(), new DialogClickListener());
		return builder.create();
	}


	class DialogClickListener implements DialogInterface.OnClickListener {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			LoginExpiredDialog.this.dismiss();

			// Any other button text only dismisses the dialog.
			if(buttonText.equals("Open Instagram")) {
				Intent intent = null;
				try {
					intent = getActivity().getPackageManager().
							getLaunchIntentForPackage("com.instagram.android");
					startActivity(intent);


				} catch (ActivityNotFoundException | NullPointerException activityNotFoundException) {
					// If launching throws either caught exception, this opens fallbackUrl with
					// ACTION_VIEW, but only when the URL is longer than one character.
					if (fallbackUrl != null && fallbackUrl.length() > 1) {
						intent = new Intent(Intent.ACTION_VIEW);
						intent.setData(Uri.parse(fallbackUrl));
						startActivity(intent);
					}
				}

			}
			else if(buttonText.equalsIgnoreCase("Login")){
				logout();
			}
		}
	}

	/**
	 * Removes the stored account for the given user name, or for the session's name when none was
	 * set. It then ends the session, clears the persisted cookies and finishes the running
	 * InitialProgram instance. Last, it starts LP with fromCredentialExpired, adding the user name
	 * when one was set.
	 */
	private void logout() {
		InstagramSession instagramSession = new InstagramSession(getActivity());
		AccountStore accountStore = new AccountStore(getActivity());

		String activeUserName = userName != null ? userName : instagramSession.getUsername();
		accountStore.removeAccount(activeUserName);

		instagramSession.logout();
		PersistentCookieJar cookieJar = new PersistentCookieJar(
				new SetCookieCache(), new SharedPrefsCookiePersistor(getActivity()));
		cookieJar.clear();

		InitialProgram.instance.finish();
		Intent intent = new Intent(getActivity(), LP.class);
		intent.putExtra("fromCredentialExpired", true);
		if (userName != null) {
			intent.putExtra("userName", userName);
		}
		startActivity(intent);
	}
}
