package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.EditText;

import java.net.UnknownHostException;

import uk.co.pelverex.heatapp.comms.UdpClient;
import uk.co.pelverex.heatapp.comms2.IdPreferences;
import uk.co.pelverex.heatapp.comms2.UiUtils;
import uk.co.pelverex.heatapp.dialog.DialogListener;
import uk.co.pelverex.heatapp.dialog.PromptDialog;

/**
 * Launcher. Points the comms at the controller stored by the communications set-up, on Wi-Fi in
 * LAN mode and elsewhere through the gateway (offline when none is stored), shows the disclaimer
 * until it is accepted, and opens each module type's tabs, Settings (behind the installation
 * password when the passwords screen asks for it) and Help.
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

	/** The first General row's value of column, or null. */
	private String general(String column) {
		try (Cursor c = app.getDatabase().query("General", new String[] { column }, null, null, null, null, null)) {
			return c.moveToFirst() ? c.getString(0) : null;
		}
	}

	/**
	 * As Configuration asks for it: Settings opens on the installation password, or on any entry when
	 * none is stored; a wrong one asks again.
	 */
	private void askSettingsPassword(boolean first) {
		final EditText entry = new EditText(this);
		entry.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		entry.setTransformationMethod(PasswordTransformationMethod.getInstance());
		new AlertDialog.Builder(this, R.style.MyDialogTheme).setCancelable(false)
				.setTitle(first ? R.string.config_pwd : R.string.wrong_pwd).setView(entry)
				.setNegativeButton(R.string.cancel_alertbox, null)
				.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String stored = general("instalationPassword");
						if (stored == null || entry.getText().toString().equals(stored)) {
							startActivity(new Intent(MainActivity.this, Settings.class));
						} else {
							askSettingsPassword(false);
						}
					}
				}).show();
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
		if (mainUrl != null && !UiUtils.isNetworkConnected(this)) {
			// Away from the installation's Wi-Fi: through the gateway server the set-up stored.
			String server = general("nodeServerToUse");
			app.setPort(server == null ? 1 : Integer.parseInt(server));
			app.startSession();
		} else if (mainUrl != null) {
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
		findViewById(R.id.b_settings).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("1".equals(general("requestPasswdInConfiguration"))) {
					askSettingsPassword(true);
				} else {
					startActivity(new Intent(MainActivity.this, Settings.class));
				}
			}
		});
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
