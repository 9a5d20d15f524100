/*
 * Keeps the TERYT territorial dictionary in the local database in step with the copy bundled in
 * the app's assets. When an intent is handled, isTERYTOk compares a date stamp read from an asset
 * with the stamp stored in preferences. If they differ, or the last import did not finish, the
 * street, city, commune, district and province tables are cleared and refilled. Provinces,
 * districts and communes come from DOMTerytParser and are inserted top-down, so each child gets
 * its parent's database id; SAXTerytParser then loads the SIMC and ULIC files. The service runs in
 * the foreground from onCreate onward.
 */
package pl.ralririo.pgo.services;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Build;
import android.util.SparseArray;

import androidx.core.app.NotificationCompat;

import java.io.IOException;
import java.io.InputStream;

import pl.ralririo.pgo.R;
import pl.ralririo.pgo.database.DatabaseManager;
import pl.ralririo.pgo.teryt.Commune;
import pl.ralririo.pgo.teryt.DOMTerytParser;
import pl.ralririo.pgo.teryt.District;
import pl.ralririo.pgo.teryt.Province;
import pl.ralririo.pgo.teryt.SAXTerytParser;
import pl.ralririo.pgo.utils.Preferences;

public class TerytService extends IntentService {
	private Preferences prefs = null;

	public TerytService() {
		super("TerytService");
		this.setIntentRedelivery(true);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		// Going foreground in onCreate means it happens once per service instance, before any
		// intent is handled.
		startServiceOreoCondition();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		prefs = new Preferences(this.getApplicationContext());
		updateDatabase(this.getApplicationContext());
	}

	private void updateDatabase(Context context) {
		// The tables are cleared only when the check fails, and always before inserting, so an
		// import never adds rows on top of old ones.
		if (!isTERYTOk(context)) {
			deleteTERYT(context);
			insertTERYT(context);
		}
	}

	private void startServiceOreoCondition() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			String CHANNEL_ID = "pl.ralririo.ipgo";
			String CHANNEL_NAME = "ipgo";

			// The channel is created with the lowest importance and private lockscreen visibility.
			NotificationChannel chan = new NotificationChannel(CHANNEL_ID, CHANNEL_NAME, NotificationManager.IMPORTANCE_NONE);
			chan.setLightColor(Color.BLUE);
			chan.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
			NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
			manager.createNotificationChannel(chan);

			NotificationCompat.Builder notificationBuilder = new NotificationCompat.Builder(this, CHANNEL_ID);
			Notification notification = notificationBuilder.setOngoing(true).setSmallIcon(R.drawable.pgo_icon).setContentTitle(getString(R.string.app_name)).setLargeIcon(BitmapFactory.decodeResource(this.getResources(), R.drawable.pgo_icon)).setColor(this.getResources().getColor(R.color.blue))
					.setPriority(NotificationManager.IMPORTANCE_HIGH).setWhen(System.currentTimeMillis()).setOngoing(false).setVisibility(Notification.VISIBILITY_PUBLIC).setCategory(Notification.CATEGORY_SERVICE).build();
			// startForeground requires a non-zero id, and 5 is the id this service uses on both
			// branches.
			startForeground(5, notification);
		} else {
			startForeground(5, new Notification());
		}
	}

	private boolean isTERYTOk(Context context) {
		InputStream terc = null;

		try {
			// A missing asset or a failed read makes the check fail, which triggers a full
			// reimport.
			terc = context.getResources().getAssets().open("TERC_DATE.txt");
		} catch (IOException e) {
			return false;
		}

		// Only the first 10 bytes form the stamp, decoded with the platform default charset.
		byte[] bytes = new byte[10];
		try {
			terc.read(bytes, 0, 10);
		} catch (IOException e) {
			return false;
		}

		String bundledDate = new String(bytes);
		String storedDate = prefs.getString("teryt_date");
		// On the first run the bundled data is assumed to be present already, so the stamp is
		// recorded and no import happens; later runs import when the stamp changes.
		if (prefs.getBoolean("is_not_first_run")) {
			if (storedDate == null || !storedDate.equals(bundledDate)) {
				// The new stamp is stored before the import with the downloaded flag cleared, so if
				// the import fails it is retried on a later pass.
				prefs.clear("dictionary_teryt_downloaded");
				prefs.set("teryt_date", bundledDate);
				return false;
			} else if (!prefs.getBoolean("dictionary_teryt_downloaded")) {
				return false;
			}
		} else {
			prefs.set("teryt_date", bundledDate);
			prefs.set("dictionary_teryt_downloaded", true);
			prefs.set("is_not_first_run", true);
		}

		return true;
	}

	private void deleteTERYT(Context context) {
		DatabaseManager dbManager = new DatabaseManager(context);
		dbManager.clear("Street");
		dbManager.clear("City");
		dbManager.clear("Commune");
		dbManager.clear("District");
		dbManager.clear("Province");

		// Clearing the flag here means that if insertTERYT stops partway, the next pass still sees
		// the data as not downloaded and starts over.
		prefs.clear("dictionary_teryt_downloaded");
	}

	private void insertTERYT(Context context) {
		// If parsing returns null, nothing is inserted and the flag stays cleared, so the next
		// pass tries again.
		SparseArray<Province> provinces = DOMTerytParser.parseTERC(context);
		if (provinces != null) {
			DatabaseManager manager = new DatabaseManager(context);
			for (int i = 0; i < provinces.size(); i++) {
				Province province = provinces.get(provinces.keyAt(i), null);
				int provinceId = 0;
				if (province != null) {
					// The returned row id becomes the parent key for this province's districts; an
					// id of 0 or less skips all of its districts and communes.
					provinceId = manager.insert(province).intValue();
					province.id = provinceId;
					if (provinceId > 0) {
						for (int j = 0; j < province.districts.size(); j++) {
							District district = province.districts.get(province.districts.keyAt(j), null);
							int districtId = 0;
							if (district != null) {
								districtId = manager.insert(district, provinceId).intValue();
								district.id = districtId;
								if (districtId > 0) {
									for (int k = 0; k < district.communes.size(); k++) {
										Commune commune = district.communes.get(district.communes.keyAt(k), null);
										if (commune != null) {
											manager.insert(commune, districtId);
											// incNow is called once per inserted commune, and once
											// more after each district and each province whose
											// insert returned a positive id.
											DOMTerytParser.incNow();
										}
									}
									DOMTerytParser.incNow();
								}
							}
						}
						DOMTerytParser.incNow();
					}
				}
			}

			// SIMC is parsed before ULIC, both after the province tree, and both through the same
			// DatabaseManager.
			SAXTerytParser saxParser = new SAXTerytParser(context, manager);
			saxParser.parseDocument("SIMC.xml");
			saxParser.parseDocument("ULIC.xml");
			// This is set only after both SAX parses return, and isTERYTOk checks it on later
			// passes.
			prefs.set("dictionary_teryt_downloaded", true);
		}
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
