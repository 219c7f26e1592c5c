/*
 * A sample main activity for the library, used by the tests. On each create it configures
 * CorePushManager against the address in server and registers the device. When the launching
 * intent carries a push id, it shows the push's date, title, message and url and starts a launch
 * report.
 */
package com.prirerio.example;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TextView;

import com.prirerio.CorePushAppLaunchAnalyticsManager;
import com.prirerio.CorePushManager;

/**
 * An app's main activity using the library: it sets the options, registers, and when it was
 * opened from a push, shows the push and reports the launch.
 */
public class ExampleActivity extends Activity {

	// サーバのスタンドイン: java stubs/server/corepush/CorePushServer.java 8080
	public static String server = "http://localhost:8080";

	public static final String CONFIG_KEY = "example-config-key";

	TextView pushText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		CorePushManager manager = CorePushManager.getInstance();
		manager.setSenderId("123456789012");
		manager.setConfigKey(CONFIG_KEY);
		manager.setTokenRegistUrl(server + "/android_token_regist.php");
		manager.setAnalyticsUrl(server + "/push_analytics.php");
		manager.setActivity(ExampleActivity.class);
		manager.setIconResourceId(android.R.drawable.ic_dialog_info);
		manager.setNotificationStyle(CorePushManager.NOTIFICATION_STYLE_STATUS_BAR);
		// All settings must be made before registToken, which sends them; the tests show that
		// repeated calls register only once.
		manager.registToken(this);

		pushText = new TextView(this);
		setContentView(pushText);

		// プッシュから起動された場合
		Intent intent = getIntent();
		String pushId = manager.getPushId(intent);
		if (pushId != null) {
			pushText.setText(manager.getDate(intent) + "\n" + manager.getTitle(intent) + "\n"
					+ manager.getMessage(intent) + "\n" + manager.getUrl(intent));
			// The last two arguments take latitude and longitude, as the tests' reportLaunch
			// shows; none are given here.
			new CorePushAppLaunchAnalyticsManager(this).execute(manager.getToken(this), CONFIG_KEY, pushId, null, null);
		}
	}
}
