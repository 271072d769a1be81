package gg.melnonix.mobile.afk.service;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

import gg.melnonix.mobile.afk.api.PhoneAfk;
import gg.melnonix.mobile.social.SocialRoutes;

/**
 * Where the AFK notifications land. It asks for the AFK view of the given account,
 * brings the app up, and finishes at once without an animation.
 */
public final class AfkOpenActivity extends Activity {
	private static final String EXTRA_ACCOUNT = "gg.melnonix.mobile.afk.ACCOUNT";

	/** A new task every time, because this is reached from a notification. */
	public static PendingIntent open(Context context, String accountId) {
		Intent i = new Intent(context, AfkOpenActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Without an account there is no extra, and the app opens the AFK list.
		if (accountId != null) i.putExtra(EXTRA_ACCOUNT, accountId);

		int flags = PendingIntent.FLAG_UPDATE_CURRENT;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) flags |= PendingIntent.FLAG_IMMUTABLE;

		// One per account AND one for the whole list: a distinct request code for each
		// makes the system keep them distinct instead of handing them all the first one.
		return PendingIntent.getActivity(context,
			("afk|" + accountId).hashCode(), i, flags);
	}

	@Override
	protected void onCreate(Bundle saved) {
		super.onCreate(saved);

		Intent i = getIntent();
		String account = i == null ? null : i.getStringExtra(EXTRA_ACCOUNT);

		PhoneAfk.requestOpen(account);
		SocialRoutes.bringUp(this);

		// Called right after finish() so the closing has no animation.
		finish();
		overridePendingTransition(0, 0);
	}
}
