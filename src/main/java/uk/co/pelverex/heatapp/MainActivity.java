package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;

import java.net.UnknownHostException;

import uk.co.pelverex.heatapp.comms.UdpClient;
import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.dialog.DialogListener;
import uk.co.pelverex.heatapp.dialog.PromptDialog;

/**
 * Launcher. Points the comms at the controller stored by the communications set-up (offline when
 * none is stored), shows the disclaimer until it is accepted, and opens each module type's tabs,
 * Settings and Help.
 */
public class MainActivity extends Activity implements DialogListener {

	private NexhoApplication app = null;

	private void bindScreen(int buttonId, final Intent intent) {
		findViewById(buttonId).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				startActivity(intent);
			}
		});
	}

	private void bindModuleType(int buttonId, int moduleType) {
		bindScreen(buttonId, new Intent(this, TabBar.class).putExtra("ModuleType", moduleType));
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		app = (NexhoApplication) getApplication();

		// Written by CloningManager when the set-up finds the controller.
		SharedPreferences prefs = IdPreferences.getPrefs(this);
		String mainUrl = prefs.getString("mainUrl", null);
		app.setOffline(mainUrl == null);
		if (mainUrl != null) {
			try {
				app.connect(mainUrl, prefs.getInt("mainPort", 6653), UdpClient.ConnectionType.LAN);
			} catch (UnknownHostException e) {
				e.printStackTrace();
			}
		}

		bindModuleType(R.id.b_temp, 199);
		bindModuleType(R.id.b_others, 200);
		bindModuleType(R.id.b_lights, 201);
		bindModuleType(R.id.b_blinds, 202);
		bindScreen(R.id.b_settings, new Intent(this, Settings.class));
		bindScreen(R.id.b_help, new Intent(this, HelpActivity.class));

		if (!prefs.getBoolean("disclaimerAccepted", false)) {
			new PromptDialog(this, "disclaimer", this).show();
		}
	}

	@Override
	public void onPositiveClick(DialogInterface dialog, String tag) {
		IdPreferences.getPrefs(this).edit().putBoolean("disclaimerAccepted", true).commit();
		dialog.dismiss();
	}

	@Override
	public void onNegativeClick(DialogInterface dialog, String tag) {
		finish();
	}
}
