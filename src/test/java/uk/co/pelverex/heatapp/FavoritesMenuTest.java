/*
 * Opens the Favourites list for a module type after favourites are stored through FavoriteEntry,
 * reads each row's action and zone text, and clicks one row. The checks then look at the order the
 * controller receives and the level the module ends with. Each click is followed by settle, so the
 * background send and its result reach the controller before the checks.
 */
package uk.co.pelverex.heatapp;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;
import static uk.co.pelverex.heatapp.TemperatureMenuTest.alert;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import uk.co.pelverex.heatapp.comms.zone.FavoriteEntry;

/** The Favourites tab of the "others" loads: stored orders listed and sent again. */
@RunWith(RobolectricTestRunner.class)
public class FavoritesMenuTest {
	@Rule
	public ControllerRule rule = new ControllerRule();

	/** As LoadMenu stores them: ON for zone 1, then OFF for zone 1 (now favourite 1). */
	@Before
	public void storeFavourites() {
		// storeInstallation names each zone Z plus its identifier, which is the Z1 the rows show.
		rule.storeInstallation();
		SQLiteDatabase db = rule.app.getDatabase();
		FavoriteEntry.saveFavorite(db, 200, 1, false, 1);
		// Shifting before the second save makes the newer favourite number 1, which is why OFF is
		// listed above ON.
		FavoriteEntry.shiftFavoriteNumbers(db, 200);
		FavoriteEntry.saveFavorite(db, 200, 2, false, 1);
	}

	private FavoritesMenu open() {
		return open(200);
	}

	private FavoritesMenu open(int moduleType) {
		FavoritesMenu menu = Robolectric.buildActivity(FavoritesMenu.class,
				new Intent(rule.app, FavoritesMenu.class).putExtra("ModuleType", moduleType)).setup().get();
		rule.settle();
		return menu;
	}

	private static String rows(FavoritesMenu menu) {
		ListView list = menu.getListView();
		StringBuilder sb = new StringBuilder();
		// Rows are read in list order, favourite 1 first, each as action, space, zones and a
		// closing bar.
		for (int i = 0; i < list.getChildCount(); i++) {
			sb.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_fav_action)).getText()).append(' ')
					.append(((TextView) list.getChildAt(i).findViewById(R.id.tv_affected_zones)).getText()).append('|');
		}
		return sb.toString();
	}

	@Test
	public void listsTheFavouritesAndSendsTheChosenOne() {
		FavoritesMenu menu = open();
		assertEquals("OFF Z1|ON Z1|", rows(menu));
		// Position 1 is the second row, the ON favourite with command 1 that was stored first.
		shadowOf(menu.getListView()).performItemClick(1);
		rule.settle();
		assertEquals(Arrays.asList("D#200#1#2#0#0*Q#1/"), rule.controller.received());
		assertEquals(1, rule.controller.getModule(200, 1, 2).level);
	}

	/** As LoadMenu stores a light switched on (zone 1) and a blind closed (zone 2). */
	@Test
	public void lightAndBlindFavouritesShowTheirLevelAndSwitchThemAgain() {
		FavoriteEntry.saveFavorite(rule.app.getDatabase(), 201, 100, false, 1);
		FavoriteEntry.saveFavorite(rule.app.getDatabase(), 202, 0, false, 2);
		// The blind starts at 100, so a final level of 0 shows that the favourite was sent.
		rule.controller.getModule(202, 2, 1).level = 100;

		FavoritesMenu lights = open(201);
		assertEquals("Lights: 100 % Z1|", rows(lights));
		shadowOf(lights.getListView()).performItemClick(0);
		rule.settle();
		FavoritesMenu blinds = open(202);
		assertEquals("Blinds: 0 % Z2|", rows(blinds));
		shadowOf(blinds.getListView()).performItemClick(0);
		rule.settle();

		assertEquals(Arrays.asList("D#201#1#1#0#0*L#1/", "D#202#2#1#0#0*M#5/"), rule.controller.received());
		assertEquals(100, rule.controller.getModule(201, 1, 1).level);
		assertEquals(0, rule.controller.getModule(202, 2, 1).level);
	}

	@Test
	public void loadsThatDoNotAnswerAreReported() {
		// With module 2 of zone 1 failing, the alert counts one failure among the zone's two
		// modules.
		rule.controller.failModule(200, 1, 2);
		FavoritesMenu menu = open();
		shadowOf(menu.getListView()).performItemClick(0);
		rule.settle();
		assertEquals("Could not communicate with 1 of 2 modules in zone Z1.", alert());
	}
}
