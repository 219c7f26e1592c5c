/*
 * Robolectric tests that drive the CorePush library end to end against a local CorePushServer.
 * ExampleActivity registers the device, broadcasts reach the manifest's receiver and the intent
 * service it starts, and the tests then check the server's tokens and launches and the library's
 * preferences. Each test starts from a fresh CorePushManager singleton and a new server on a free
 * port, whose url ExampleActivity reads. AsyncTask work runs inline. The helpers at the end drain
 * the main looper and the service loopers, so every result is in place before the asserts read it.
 */
package com.prirerio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import com.prirerio.example.ExampleActivity;

import corepush.CorePushServer;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class CorePushTest {

	private CorePushServer server;
	private Application app;
	private CorePushManager manager;
	private SharedPreferences prefs;

	@Before
	public void setUp() throws Exception {
		// Clearing the singleton drops any settings a previous test put on it, so getInstance
		// builds a new manager.
		CorePushManager.instance_ = null;
		manager = CorePushManager.getInstance();
		// Port 0 lets the system pick a free port; url() reports the port actually bound, so tests
		// never clash on a fixed one.
		server = new CorePushServer(0);
		// ExampleActivity builds its registration and analytics URLs from this field in onCreate,
		// so it must be set before launchApp.
		ExampleActivity.server = server.url();
		app = RuntimeEnvironment.getApplication();
		// This is the library's own preference file, read directly to check what registration
		// stored.
		prefs = app.getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
		// AsyncTask work runs on the calling thread at once, so each HTTP call has finished by the
		// time the main looper is idled; cancellingTheProgressDialogCancelsTheLaunchReport
		// overrides this to queue the work instead.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	// --- what an app does

	@Test
	public void registersTheDevice() {
		String token = launchApp();
		Map<String, String> held = server.tokens.get(token);
		assertEquals(ExampleActivity.CONFIG_KEY, held.get("config_key"));
		// Mode 1 is the request that the server adds to or replaces in tokens.
		assertEquals("1", held.get("mode"));
		// device_id is "1" while neither device-id option is enabled; deviceIdAndAppUserIdFields
		// covers both options.
		assertEquals("1", held.get("device_id"));
		assertEquals("1", held.get("category_id"));
		assertEquals(Build.MODEL, held.get("device_name"));
		assertEquals(Build.VERSION.RELEASE, held.get("os_version"));
		assertTrue(held.get("last_use").matches("\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d"));
		// lat stays "0" until reportCurrentLocation sends a fix.
		assertEquals("0", held.get("lat"));
		// Registration stores the activity class, the icon and the style (0, the STATUS_BAR style
		// that ExampleActivity set). withNothingSetPushAndDialogFallBackToStoredSettings relies on
		// these after the singleton is dropped.
		assertEquals(ExampleActivity.class.getName(), prefs.getString("CORE_PUSH_ACTIVITY_CLASS", null));
		assertEquals(android.R.drawable.ic_dialog_info, prefs.getInt("CORE_PUSH_ICON_RESOURCE_ID", 0));
		assertEquals(0, prefs.getInt("CORE_PUSH_NOTIFICATION_STYLE", -1));

		// 登録済みなら何もしない
		manager.registToken(app);
		deliver();
		assertEquals(token, manager.getToken(app));
		assertEquals(1, server.tokens.size());
	}

	@Test
	public void unregisters() {
		String token = launchApp();
		manager.removeToken(app);
		deliver();
		assertFalse(server.tokens.containsKey(token));
		// After removal, getToken gives an empty string, not null.
		assertEquals("", manager.getToken(app));

		// A second removeToken while unregistered starts no service, so no request reaches the
		// server.
		manager.removeToken(app);
		shadowOf(Looper.getMainLooper()).idle();
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void showsAPushThatOpensTheApp() {
		launchApp();
		push("42");
		Notification notification = notifications().get(0);
		// The notification's PendingIntent targets the activity given to setActivity and carries
		// the push as cp_ extras.
		Intent opened = shadowOf(notification.contentIntent).getSavedIntent();
		assertEquals(ExampleActivity.class.getName(), opened.getComponent().getClassName());
		assertPush(opened, "42");

		// Opening with that intent runs ExampleActivity's push branch, which shows the fields and
		// reports the launch with this push id and the device token.
		ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class, opened).setup().get();
		assertFalse(find(activity, "title 42").isEmpty());
		assertFalse(find(activity, "https://example.com/42").isEmpty());
		assertEquals("42", server.launches.get(0).get("push_id"));
		assertEquals(manager.getToken(app), server.launches.get(0).get("device_token"));
	}

	@Test
	public void dialogOpensTheAppWithThePush() {
		manager.setActivity(ExampleActivity.class);
		manager.setIconResourceId(android.R.drawable.ic_dialog_info);
		// The dialog reads the same cp_ extras that the notification puts on its intent.
		Intent intent = pushIntent(new Intent(app, CorePushDialog.class), "7");
		ActivityController<CorePushDialog> controller = Robolectric.buildActivity(CorePushDialog.class, intent).setup();
		CorePushDialog dialog = controller.get();
		assertEquals("title 7", dialog.titleText.getText().toString());
		assertEquals("message 7", dialog.msgText.getText().toString());
		assertEquals(android.R.drawable.ic_dialog_info, shadowOf(dialog.icon.getDrawable()).getCreatedFromResId());

		// newIntent on the running dialog replaces the push it shows, so the later 表示 click opens
		// push 8, not 7.
		controller.newIntent(pushIntent(new Intent(), "8"));
		assertEquals("title 8", dialog.titleText.getText().toString());
		assertEquals("message 8", dialog.msgText.getText().toString());

		click(dialog, "表示");
		Intent opened = shadowOf(app).getNextStartedActivity();
		assertEquals(ExampleActivity.class.getName(), opened.getComponent().getClassName());
		assertPush(opened, "8");
		assertTrue(dialog.isFinishing());

		// A new dialog built from the first intent checks that 閉じる finishes it without starting
		// any activity.
		CorePushDialog closed = Robolectric.buildActivity(CorePushDialog.class, intent).setup().get();
		click(closed, "閉じる");
		assertTrue(closed.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());

		// 起動画面が分からなければ表示しても閉じるだけ
		manager.setActivity(null);
		CorePushDialog unknown = Robolectric.buildActivity(CorePushDialog.class, intent).setup().get();
		click(unknown, "表示");
		assertTrue(unknown.isFinishing());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void reportsTheLocationUntilAnAnswerHasAStatus() {
		String token = launchApp();
		LocationManager locationManager = (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
		// The HTTP server answers 404 for /not_served.php, an answer with no status, so this fix
		// is not stored and the location listener stays registered.
		manager.setTokenRegistUrl(server.url() + "/not_served.php");
		manager.reportCurrentLocation(app);
		fix(locationManager, 35.5, 139.5);
		assertEquals("0", server.tokens.get(token).get("lat"));
		assertEquals(1, shadowOf(locationManager).getLocationUpdateListeners().size());

		manager.setTokenRegistUrl(server.url() + "/android_token_regist.php");
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// With the registration URL restored, this fix goes out in a mode 1 request that replaces
		// the stored fields. The listener is removed once an answer carries a status.
		fix(locationManager, 35.68, 139.76);
		assertEquals("35.68", server.tokens.get(token).get("lat"));
		assertEquals("139.76", server.tokens.get(token).get("lon"));
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());

		// 位置情報がすべてオフなら何もしない
		for (String provider : locationManager.getAllProviders()) {
			shadowOf(locationManager).setProviderEnabled(provider, false);
		}
		manager.reportCurrentLocation(app);
		assertTrue(shadowOf(locationManager).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void reportsEachAppLaunchOnce() {
		manager.setAnalyticsUrl(server.url() + "/push_analytics.php");
		assertEquals("success", reportLaunch("key", "p1"));
		Map<String, String> launch = server.launches.get(0);
		// The manager sends action_key 001 for a launch report.
		assertEquals("001", launch.get("action_key"));
		assertEquals("p1", launch.get("push_id"));
		// lat is the fourth execute argument, passed through by reportLaunch.
		assertEquals("35.6", launch.get("lat"));
		// On success, COREPUSH_SEND_ID_ plus the push id is stored as true. The second call for p1
		// sees this mark and sends nothing, though its listener still hears success.
		assertTrue(prefs.getBoolean("COREPUSH_SEND_ID_p1", false));

		assertEquals("success", reportLaunch("key", "p1"));
		assertEquals(1, server.launches.size());
	}

	// --- the rules underneath

	@Test
	public void categoryField() {
		launchApp();
		manager.setCategoryIds(Arrays.asList("3", "7"));
		manager.setMultiCategoryIds(Collections.singletonMap("area", Arrays.asList("1", "2")));
		// Categories are sent only at registration, hence registerAgain. Multi-category ids take
		// precedence and go as a JSON object, with each list joined by commas; with them null, the
		// plain ids are joined, so ["3","7"] gives "3,7".
		assertEquals("{\"area\":\"1,2\"}", registerAgain().get("category_id"));
		manager.setMultiCategoryIds(null);
		assertEquals("3,7", registerAgain().get("category_id"));
	}

	@Test
	public void deviceIdAndAppUserIdFields() {
		launchApp();
		// A known ANDROID_ID is set so the raw value can be compared.
		Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "android-id-1");
		manager.setDeviceIdEnabled(true);
		manager.setAppUserId("user-1");
		Map<String, String> held = registerAgain();
		assertEquals("android-id-1", held.get("device_id"));
		assertEquals("user-1", held.get("app_user_id"));

		manager.setHashedDeviceIdEnabled(true);
		manager.setAppUserId(" ");
		held = registerAgain();
		// With both options on, the hashed one wins: 64 hex characters, as getHashedDeviceId
		// makes. A blank app user id is left out of the request entirely.
		assertTrue(held.get("device_id").matches("[0-9a-f]{64}"));
		assertFalse(held.containsKey("app_user_id"));
	}

	@Test
	public void failedLaunchReportMarksNothing() {
		manager.setAnalyticsUrl(server.url() + "/not_served.php");
		// A 404 answer makes the listener hear fail.
		assertEquals("fail", reportLaunch("key", "p2"));
		manager.setAnalyticsUrl(server.url() + "/push_analytics.php");
		assertEquals("fail", reportLaunch(null, "p2"));
		// Neither failure stores the sent mark, so a later successful report for p2 would still be
		// sent.
		assertFalse(prefs.getBoolean("COREPUSH_SEND_ID_p2", false));
	}

	@Test
	public void cancellingTheProgressDialogCancelsTheLaunchReport() {
		List<Runnable> background = new ArrayList<Runnable>();
		// Background work is queued instead of run, so the dialog can be cancelled before any
		// request is made.
		ShadowPausedAsyncTask.overrideExecutor(background::add);
		manager.setAnalyticsUrl(server.url() + "/push_analytics.php");
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		CorePushAppLaunchAnalyticsManager task = new CorePushAppLaunchAnalyticsManager(activity);
		task.setProgressDialog(true);
		// The arguments are token, config key, push id, latitude and longitude; no coordinates are
		// given here.
		task.execute("token-1", "key", "p3", null, null);
		ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		dialog.cancel();
		shadowOf(Looper.getMainLooper()).idle();
		// The queued work runs only after cancellation, and the server records no launch.
		background.forEach(Runnable::run);
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(task.isCancelled());
		assertFalse(dialog.isShowing());
		assertTrue(server.launches.isEmpty());
	}

	@Test
	public void notificationStyles() {
		launchApp();
		// The dialog-and-status-bar style both posts a notification and starts CorePushDialog with
		// the push.
		manager.setNotificationStyle(CorePushManager.NOTIFICATION_STYLE_DIALOG_AND_STATUS_BAR);
		push("1");
		assertEquals(1, notifications().size());
		Intent dialog = shadowOf(app).getNextStartedActivity();
		assertEquals(CorePushDialog.class.getName(), dialog.getComponent().getClassName());
		assertPush(dialog, "1");

		// With collapsing off, any new notification would be a second entry. The count staying at
		// 1 shows that style 5 posts nothing and starts no dialog.
		manager.setNotificationStyle(5);
		manager.setCollapsed(false);
		push("2");
		assertEquals(1, notifications().size());
		assertNull(shadowOf(app).getNextStartedActivity());
	}

	@Test
	public void collapsedPushesShareOneNotification() {
		launchApp();
		push("1");
		push("2");
		// Pushes are collapsed by default, so push 2 replaces push 1 in the same notification.
		assertEquals(1, notifications().size());
		manager.setCollapsed(false);
		push("3");
		push("4");
		// Uncollapsed pushes each get their own notification beside the collapsed one, giving
		// three.
		assertEquals(3, notifications().size());
		// 重ねた通知はそれぞれのプッシュを開く
		List<String> opened = new ArrayList<String>();
		for (Notification notification : notifications()) {
			opened.add(shadowOf(notification.contentIntent).getSavedIntent().getStringExtra("cp_push_id"));
		}
		assertTrue(opened.containsAll(Arrays.asList("2", "3", "4")));
	}

	@Test
	public void withNothingSetPushAndDialogFallBackToStoredSettings() {
		launchApp();
		manager.setNotificationStyle(CorePushManager.NOTIFICATION_STYLE_DIALOG_AND_STATUS_BAR);
		// Re-registering stores the dialog style in preferences.
		registerAgain();
		// The dropped singleton leaves a manager with nothing set. The icon, activity and style
		// below can then come only from what registration stored.
		CorePushManager.instance_ = null;

		push("9");
		Notification notification = notifications().get(0);
		assertEquals(android.R.drawable.ic_dialog_info, notification.icon);
		assertEquals(ExampleActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
		Intent dialogIntent = shadowOf(app).getNextStartedActivity();
		assertEquals(CorePushDialog.class.getName(), dialogIntent.getComponent().getClassName());

		click(Robolectric.buildActivity(CorePushDialog.class, dialogIntent).setup().get(), "表示");
		assertEquals(ExampleActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
	}

	// --- helpers

	// The app starts, registers, and the registration reaches the server.
	private String launchApp() {
		Robolectric.buildActivity(ExampleActivity.class).setup();
		deliver();
		// Activities started during launch are cleared, so later getNextStartedActivity checks see
		// only what the test itself caused.
		shadowOf(app).clearNextStartedActivities();
		return manager.getToken(app);
	}

	/**
	 * Removes the token and then registers again, so settings changed since launch reach the
	 * server. The removal must be delivered first, because registToken does nothing while a token
	 * is held.
	 */
	private Map<String, String> registerAgain() {
		manager.removeToken(app);
		deliver();
		manager.registToken(app);
		deliver();
		return server.tokens.get(manager.getToken(app));
	}

	// Broadcasts reach the manifest's receiver; each service it starts runs as Android runs it.
	private void deliver() {
		shadowOf(Looper.getMainLooper()).idle();
		Intent started;
		// Loops until no service is pending, since the work of one service may send a broadcast
		// that starts another.
		while ((started = shadowOf(app).getNextStartedService()) != null) {
			// Every started service must be the library's intent service; any other fails the
			// test.
			assertEquals(CorePushIntentService.class.getName(), started.getComponent().getClassName());
			CorePushIntentService service = Robolectric.buildService(CorePushIntentService.class, started).create().startCommand(0, 1).get();
			// IntentService handles intents on its own looper, read here by reflection from
			// mServiceLooper, which must be idled for onHandleIntent to run.
			shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private void push(String pushId) {
		// Mimics a GCM RECEIVE broadcast addressed to this package, with the plain extras that the
		// receiver turns into cp_ extras.
		app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").setPackage(app.getPackageName())
				.putExtra("title", "title " + pushId).putExtra("message", "message " + pushId)
				.putExtra("url", "https://example.com/" + pushId).putExtra("push_id", pushId));
		deliver();
	}

	/**
	 * Builds the cp_ extras a shown push carries, in the form that the dialog and activity read.
	 */
	private static Intent pushIntent(Intent intent, String pushId) {
		return intent.putExtra("cp_date", "2026-12-16 10:00:00").putExtra("cp_title", "title " + pushId)
				.putExtra("cp_message", "message " + pushId).putExtra("cp_url", "https://example.com/" + pushId)
				.putExtra("cp_push_id", pushId);
	}

	private static void assertPush(Intent intent, String pushId) {
		assertEquals("title " + pushId, intent.getStringExtra("cp_title"));
		assertEquals("message " + pushId, intent.getStringExtra("cp_message"));
		assertEquals("https://example.com/" + pushId, intent.getStringExtra("cp_url"));
		assertEquals(pushId, intent.getStringExtra("cp_push_id"));
		assertNotNull(intent.getStringExtra("cp_date"));
	}

	private List<Notification> notifications() {
		return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	private static List<View> find(Activity activity, String text) {
		ArrayList<View> found = new ArrayList<View>();
		// FIND_VIEWS_WITH_TEXT matches views whose text contains the given text, ignoring case, so
		// "title 42" is found inside the multi-line push text.
		activity.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
		return found;
	}

	private static void click(Activity activity, String text) {
		// Clicks the first match; if nothing matches, get(0) throws IndexOutOfBoundsException.
		find(activity, text).get(0).performClick();
	}

	private void fix(LocationManager locationManager, double latitude, double longitude) {
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(latitude);
		location.setLongitude(longitude);
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(locationManager).simulateLocation(location);
		// 位置情報は専用のスレッドに届く
		for (Looper looper : ShadowLooper.getAllLoopers()) {
			// Only a live thread named CorePushLocation is idled; a thread that has already ended
			// is skipped.
			if (looper.getThread().getName().equals("CorePushLocation") && looper.getThread().isAlive()) {
				shadowOf(looper).idle();
			}
		}
	}

	private String reportLaunch(String key, String pushId) {
		// A one-element array lets the anonymous listener record the outcome; it stays null if
		// neither callback runs.
		final String[] heard = {null};
		CorePushAppLaunchAnalyticsManager task = new CorePushAppLaunchAnalyticsManager(app);
		task.setListener(new CorePushAppLaunchAnalyticsManagerListener() {
			public void appLaunchAnalyticsManagerSuccess() {
				heard[0] = "success";
			}

			public void appLaunchAnalyticsManagerFail() {
				heard[0] = "fail";
			}
		});
		task.execute("token-1", key, pushId, "35.6", "139.7");
		// Since AsyncTask work runs inline, idling the main looper delivers the listener callback
		// before the result is read.
		shadowOf(Looper.getMainLooper()).idle();
		return heard[0];
	}
}
