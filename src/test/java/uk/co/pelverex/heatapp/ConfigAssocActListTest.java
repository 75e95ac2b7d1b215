/*
 * Drives ConfigAssocActList, started with an OPOK reply in its AssocResp extra, and the
 * ConfigLoadAlert and ConfigTemperatureAlert editors it opens. Each editor is built by Robolectric
 * from the intent the list started. An editor's result intent goes back to the list through
 * receiveResult, and the list's own result carries the finished OPZA command in its Msg extra. The
 * temperature cases set heating_units in IdPreferences, which picks the unit shown.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import uk.co.pelverex.heatapp.comms.zone.TimeSlot;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

/** ConfigAssocActList as ConfigZone starts it with the OPZA reply, and its two slot editors. */
@RunWith(RobolectricTestRunner.class)
public class ConfigAssocActListTest {

	/**
	 * setup() creates, starts and resumes the list with the reply already in its intent.
	 */
	private static ConfigAssocActList start(String reply) {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ConfigAssocActList.class).putExtra("AssocResp", reply);
		return Robolectric.buildActivity(ConfigAssocActList.class, i).setup().get();
	}

	private static <T extends Activity> T edit(Class<T> editor, Intent i) {
		return Robolectric.buildActivity(editor, i).setup().get();
	}

	@Test
	public void aLoadSlotIsSetInTheLoadEditorAndReturnedInTheCommand() {
		ConfigAssocActList a = start("OPOK,216,200,1,2,1,2");
		// Confirming before any slot is set shows the assoc_not_def dialog and keeps the list
		// open.
		a.findViewById(R.id.b_associate_made).performClick();
		shadowOf(a.getMainLooper()).idle();
		assertEquals(a.getString(R.string.assoc_not_def), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		assertFalse(a.isFinishing());
		// Clicking row 0 opens the load editor, whose delay starts at 00:00.
		a.getListView().performItemClick(null, 0, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(ConfigLoadAlert.class.getName(), i.getComponent().getClassName());
		ConfigLoadAlert l = edit(ConfigLoadAlert.class, i);
		assertEquals("00:00", ((TextView) l.findViewById(R.id.tv_load_delay)).getText().toString());
		((CheckBox) l.findViewById(R.id.chkbox_conf_alert_load)).performClick();
		// Five steps up and one down are four net steps, and the delay reads 01:00, so each step
		// here is 15 minutes.
		for (int k = 0; k < 5; k++) {
			l.findViewById(R.id.ib_alert_plus_delay_load).performClick();
		}
		l.findViewById(R.id.ib_alert_less_delay_load).performClick();
		assertEquals("01:00", ((TextView) l.findViewById(R.id.tv_load_delay)).getText().toString());
		l.findViewById(R.id.b_alert_load_made).performClick();
		// receiveResult hands the editor's result to the list's onActivityResult, as happens after
		// the editor closes.
		shadowOf(a).receiveResult(i, Activity.RESULT_OK, shadowOf(l).getResultIntent());
		View row = a.getListAdapter().getView(0, null, a.getListView());
		// The row now shows the slot's number, its state and its delay.
		assertEquals("1 -> ON - 01:00", ((TextView) row.findViewById(R.id.tv_action)).getText().toString());
		a.findViewById(R.id.b_associate_made).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
		assertEquals("OPZA200,1,2,2,216,1,2,1,4,253,253/", shadowOf(a).getResultIntent().getStringExtra("Msg"));
	}

	@Test
	public void code215OnHeatersReturnsOneSlotAtOnce() {
		// With code 215 on type 199 the list finishes straight away and returns one slot, with no
		// user input.
		ConfigAssocActList a = start("OPOK,215,199,3,1,7,1");
		assertTrue(a.isFinishing());
		assertEquals("OPZA199,3,1,2,215,7,1,21,253/", shadowOf(a).getResultIntent().getStringExtra("Msg"));
	}

	@Test
	public void aMalformedReplyShowsTheCommandErrorAndItsOkCloses() {
		// A reply with too few fields shows the command error, and its OK finishes the list with
		// no result intent.
		ConfigAssocActList a = start("OPOK,216,199");
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(a.getMainLooper()).idle();
		assertTrue(a.isFinishing());
		assertNull(shadowOf(a).getResultIntent());
	}

	@Test
	public void fahrenheitSetpointsGoDownToOffAndRelativeStepsBecomeCodes() {
		// heating_units 36 gives Fahrenheit here, as the ºF text shows; TimeSlot(2, 34, -1, true)
		// gives day 2 and a setpoint of 34.
		IdPreferences.getPrefs(RuntimeEnvironment.getApplication()).edit().putInt("heating_units", 36).commit();
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ConfigTemperatureAlert.class)
				.putExtra("ModuleType", 199).putExtra("Alert", new TimeSlot(2, 34, -1, true));
		ConfigTemperatureAlert t = edit(ConfigTemperatureAlert.class, i);
		TextView value = t.findViewById(R.id.tv_alert_temp);
		assertEquals("34 \u00baF", value.getText().toString());
		// Three steps down from 34 reach OFF, and confirming returns hour 32 with the day still 2.
		for (int k = 0; k < 3; k++) {
			t.findViewById(R.id.ib_alert_less_temp).performClick();
		}
		assertEquals("OFF", value.getText().toString());
		t.findViewById(R.id.b_alert_temp_made).performClick();
		TimeSlot s = (TimeSlot) shadowOf(t).getResultIntent().getSerializableExtra("Alert");
		assertEquals(32, s.getHour());
		assertEquals(2, s.getDay());

		// A fresh editor on the same intent; choosing the second command type switches to relative
		// steps, where one step down shows -1 ºF and returns hour 4.
		t = edit(ConfigTemperatureAlert.class, i);
		AdapterView<?> mode = t.findViewById(R.id.spin_command_type);
		mode.setSelection(1);
		// Idling lets the spinner's selection listener run before the step button is pressed.
		shadowOf(t.getMainLooper()).idle();
		t.findViewById(R.id.ib_alert_less_temp).performClick();
		assertEquals("-1 \u00baF", ((TextView) t.findViewById(R.id.tv_alert_temp)).getText().toString());
		t.findViewById(R.id.b_alert_temp_made).performClick();
		assertEquals(4, ((TimeSlot) shadowOf(t).getResultIntent().getSerializableExtra("Alert")).getHour());
	}

	@Test
	public void celsiusShowsAStoredMinusOneStepAndStepsUpFromOffToTheFloor() {
		Intent i = new Intent(RuntimeEnvironment.getApplication(), ConfigTemperatureAlert.class).putExtra("ModuleType", 199);
		// Only created: Robolectric's spinner also calls the listener from setSelection, which a device does not.
		ConfigTemperatureAlert t = Robolectric.buildActivity(ConfigTemperatureAlert.class, i.putExtra("Alert", new TimeSlot(1, 4, -1, true))).create().get();
		// In Celsius a stored 4 shows as a step of -1.
		assertEquals("-1 \u00baC", ((TextView) t.findViewById(R.id.tv_alert_temp)).getText().toString());

		// A stored -2 shows OFF, and one step up from it returns hour 5.
		t = edit(ConfigTemperatureAlert.class, i.putExtra("Alert", new TimeSlot(1, -2, -1, true)));
		assertEquals("OFF", ((TextView) t.findViewById(R.id.tv_alert_temp)).getText().toString());
		t.findViewById(R.id.ib_alert_plus_temp).performClick();
		t.findViewById(R.id.b_alert_temp_made).performClick();
		assertEquals(5, ((TimeSlot) shadowOf(t).getResultIntent().getSerializableExtra("Alert")).getHour());
	}
}
