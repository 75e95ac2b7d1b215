/*
 * Starts a ControllerStandIn and records its ids, host and port in the app's General table and
 * IdPreferences. It then puts the app on Wi-Fi and launches MainActivity. The test reports the
 * controller address, the app's comms address and its online state, then walks the launcher's view
 * tree and any disclaimer dialog still showing. Finally it renders the window to a bitmap, and the
 * controller is closed in a finally block whatever fails.
 */
package uk.co.pelverex.heatapp;

import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.ContentValues;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import standin.ControllerStandIn;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

/**
 * The README's start command (mvn -q -o test -Dtest=AppHost): the controller stand-in, then the
 * app at MainActivity under Robolectric, on Wi-Fi and connected to it as the communications set-up
 * leaves it.
 * Prints the launcher's visible texts and writes target/launcher.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppHost {

	/**
	 * Depth-first walk in child order. A view that is not VISIBLE is skipped together with its
	 * whole subtree, and a TextView with empty text adds nothing. Every other text is appended on
	 * its own line, indented by two spaces.
	 */
	private static void texts(View view, StringBuilder out) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			out.append("  ").append(((TextView) view).getText()).append('\n');
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts(((ViewGroup) view).getChildAt(i), out);
			}
		}
	}

	@Test
	public void start() throws Exception {
		// The controller runs before the app reads any settings, and the try/finally closes it
		// even when a later step throws.
		ControllerStandIn controller = ControllerStandIn.start(0);
		try {
			NexhoApplication app = (NexhoApplication) RuntimeEnvironment.getApplication();
			// Where the communications set-up leaves the controller (CloningManager.findController).
			ContentValues general = new ContentValues();
			// Host and port go both into the General row and into IdPreferences under the same
			// keys, so the two agree.
			general.put("instalationIdA", controller.getIdA());
			general.put("instalationIdB", controller.getIdB());
			general.put("mainUrl", controller.getHost());
			general.put("mainPort", controller.getPort());
			app.getDatabase().insert("General", null, general);
			IdPreferences.getPrefs(app).edit().putString("mainUrl", controller.getHost())
					.putInt("mainPort", controller.getPort()).commit();

			ControllerRule.wifi(app); // on the installation's Wi-Fi: LAN mode
			MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
			// Idling the main looper runs the work that setup posted before the screen is read.
			shadowOf(getMainLooper()).idle();

			StringBuilder out = new StringBuilder("controller stand-in: UDP " + controller.getHost() + ":"
					+ controller.getPort() + "\napp: " + app.getComms().getAddress() + ":" + app.getComms().getPort()
					+ (app.isOffline() ? " offline" : " online") + "\nlauncher:\n");
			View screen = main.getWindow().getDecorView();
			texts(screen, out);
			// Only the latest dialog is checked, and it is printed only while it is still showing.
			Dialog disclaimer = ShadowDialog.getLatestDialog();
			if (disclaimer != null && disclaimer.isShowing()) {
				out.append("disclaimer (on top):\n");
				texts(disclaimer.getWindow().getDecorView(), out);
			}

			// The bitmap takes the decor view's laid-out size; GraphicsMode NATIVE is what makes
			// draw() paint real pixels under Robolectric. target/ is a relative path, so the run
			// must start from the project root.
			Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
			screen.draw(new Canvas(bitmap));
			try (FileOutputStream png = new FileOutputStream("target/launcher.png")) {
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
			}
			out.append("screen: target/launcher.png (").append(bitmap.getWidth()).append('x')
					.append(bitmap.getHeight()).append(")\n");
			System.out.print(out);
		} finally {
			controller.close();
		}
	}
}
