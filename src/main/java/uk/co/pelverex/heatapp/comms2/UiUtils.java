/*
 * Android UI helpers: unit conversion, module status to display text, Wi-Fi and screen-size
 * checks, and click throttling. Most of them are static. An instance holds a Context only so that
 * formatStatusText can load string resources, and it places formatStatus's result in a template
 * chosen by module type. Timed work, such as re-enabling a view or repeating presses, runs through
 * a Handler created on the calling thread, so those helpers need a thread with a Looper, such as
 * the main thread.
 */
package uk.co.pelverex.heatapp.comms2;

import android.content.Context;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.MotionEvent;
import android.view.View;

import java.lang.reflect.Field;

import uk.co.pelverex.heatapp.R;

public class UiUtils {
    private Context context;

    public UiUtils(Context context) {
        this.context = context;
    }

    /**
     * Multiplies by the screen density and rounds half up by adding 0.5 before truncating to int,
     * though the result is returned as a float. At density 1.5, 3 dp gives 4.5 + 0.5 = 5.0.
     */
    public static float dpToPx(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        float px = dp * metrics.density;
        return (int) (px + 0.5);
    }

    public static String formatStatus(int moduleType, int status, int tipo) {
        // For module type 232 or 200, status 1 gives "ON". Every other status falls through the default
        // into case 2 and gives "OFF".
        if (moduleType == 232 || moduleType == 200) {
            switch (status) {
                case 1:
                    return "ON";
                default:
                case 2:
                    return "OFF";
            }
        }
        // For module type 199 the status is the temperature itself. For tipo 36 or 0x88 it is shown in
        // °F, and status 0x20 reads OFF. Otherwise it is shown in °C, and 0 reads OFF.
        if (moduleType == 199) {
            if (tipo == 36 || tipo == 0x88) {
                return status == 0x20 ? "OFF" : String.valueOf(status) + " \u00baF";
            }
            return status == 0 ? "OFF" : String.valueOf(status) + " \u00baC";
        }
        // For the other module types, statuses 5 to 14 give (status - 5) * 10 percent, so status 8
        // gives "30 %". Statuses 1 and 15 both give "100 %", 2 gives "OFF", and any other status
        // gives an empty string.
        switch (status) {
            case 1:
                return "100 %";
            case 2:
                return "OFF";
            case 5:
                return "0 %";
            case 6:
                return "10 %";
            case 7:
                return "20 %";
            case 8:
                return "30 %";
            case 9:
                return "40 %";
            case 10:
                return "50 %";
            case 11:
                return "60 %";
            case 12:
                return "70 %";
            case 13:
                return "80 %";
            case 14:
                return "90 %";
            case 15:
                return "100 %";
            default:
                return "";
        }
    }

    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager conMan = (ConnectivityManager)context.
                getSystemService(Context.CONNECTIVITY_SERVICE);
        // Only Wi-Fi counts, so a device that is online only through mobile data reports false.
        return conMan.getNetworkInfo(ConnectivityManager.TYPE_WIFI).isConnected();
    }

    /**
     * The formatStatus text, set in the module type's string resource.
     */
    public String formatStatusText(int moduleType, int status, int tipo) {
        String text = formatStatus(moduleType, status, tipo);

        // Types 199, 201 and 202 place the formatted text in their template. For every other type,
        // the formatted text is discarded and the on or off string is chosen by status alone: 2
        // gives off, any other value gives on.
        switch (moduleType) {
            case 199: // Temperatura
                text = String.format(context.getString(R.string.temp_to_string_value_no_c), text);
                break;
            case 201:
                text = String.format(context.getString(R.string.ligths_to_string_value), text);
                break;
            case 202:
                text = String.format(context.getString(R.string.blinds_to_string_value), text);
                break;
            default: // Cargas ON/OFF
                if (status == 2)
                    text = context.getString(R.string.fav_load_off);
                else {
                    text = context.getString(R.string.fav_load_on);
                }

                break;
        }


        return text;
    }

    public static boolean isXLargeScreen(Context context) {
        // The mask keeps only the screen-size bits of screenLayout. Only an exact xlarge match
        // returns true, so large screens give false.
        try {

            Configuration config = context.getResources().getConfiguration();
            // The configuration field is read by reflection, and any failure along the way returns
            // false.
            Field f = config.getClass().getDeclaredField("screenLayout");
            int screenLayout = f.getInt(config);

            return (screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) == Configuration.SCREENLAYOUT_SIZE_XLARGE;
        } catch (Exception e) {
            return false;
        }
    }

    public static void disableClick(final View view) {
        disableClickFor(view, 1000);
    }

    /**
     * The view stays unclickable for millis milliseconds; the re-enable is posted to a Handler on
     * the calling thread's Looper.
     */
    public static void disableClickFor(final View view, long millis) {
        view.setClickable(false);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                view.setClickable(true);
            }
        }, millis);
    }

    /**
     * The constructor replaces any touch listener already on v. It calls onRepeat when the view is
     * pressed and keeps calling it while the press lasts, using 500 ms and then 50 ms by default.
     */
    public static abstract class RepeatClickListener implements View.OnClickListener {

        private Handler handler;
        private Runnable runnable;


        public RepeatClickListener(View v) {
            this(v, 500, 50);
        }

        public RepeatClickListener(final View v, final long initialDelay, final long repeatInterval) {
            handler = new Handler();
            runnable = new Runnable() {
                @Override
                public void run() {
                    // As long as the button is pressed, call this method
                    // after every repeatInterval
                    onRepeat(v);
                    // Posting the same runnable again keeps the chain going until removeCallbacks
                    // drops the pending post.
                    handler.postDelayed(this, repeatInterval);
                }
            };
            v.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View view, MotionEvent motionEvent) {
                    switch (motionEvent.getAction()) {
                        case MotionEvent.ACTION_DOWN:
                            // Give an immediate reaction when the button is
                            // pressed, then start repeating after initialDelay
                            onRepeat(v);
                            handler.postDelayed(runnable, initialDelay);
                            break;

                        case MotionEvent.ACTION_UP:
                            // Only a release or a cancel stops the repeats; moving the finger off
                            // the view does not.
                            handler.removeCallbacks(runnable);
                            break;
                        case MotionEvent.ACTION_CANCEL:
                            handler.removeCallbacks(runnable);
                            break;

                    }
                    // Returning false leaves the event unconsumed, so the view's own press and
                    // click handling still run.
                    return false;
                }
            });
        }

        /**
         * Called repeatedly, until the button is released...
         */
        public abstract void onRepeat(View v);

        @Override
        public void onClick(View view) {
        }
    }

}
