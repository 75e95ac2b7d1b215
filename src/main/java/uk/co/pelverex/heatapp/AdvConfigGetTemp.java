package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import uk.co.pelverex.heatapp.comms2.UiUtils;

/**
 * Value picker started for a result by the advanced screens and the holiday settings. It steps the
 * double extra "temperature" by "increments" between "min" and "max", shows OFF within "threshold"
 * of "off", and returns the value rounded to "decimals" as the double extra "temperature".
 * Cancel or back returns RESULT_CANCELED with no extra.
 */
public class AdvConfigGetTemp extends Activity implements View.OnClickListener {

    private double temperature;
    private double increments;
    private double max;
    private double min;
    private double off;
    private double threshold;
    private int decimals;

    private TextView tvValue;

    /**
     * Snaps the value to the step, rounds it to the shown decimals and keeps it within the limits,
     * so the callers' casts and half-degree tests see exact values.
     */
    private void setValue(double value) {
        double scale = Math.pow(10, decimals);
        value = Math.round(value / increments) * increments;
        value = Math.round(value * scale) / scale;
        temperature = Math.max(min, Math.min(max, value));
        updateDisplay();
    }

    private void updateDisplay() {
        if (Math.abs(temperature - off) < threshold)
            tvValue.setText("OFF");
        else
            tvValue.setText(String.format("%." + decimals + "f", temperature) + " \u00baC");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.adv_config_get_temp);
        getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);
        ((TextView) findViewById(R.id.textTitle)).setText(R.string.advanced_settings);

        Intent intent = getIntent();
        // Without a starting value there is nothing to edit.
        if (!intent.hasExtra("temperature")) {
            finish();
            return;
        }
        decimals = intent.getIntExtra("decimals", 0);
        increments = intent.getDoubleExtra("increments", 1.0);
        max = intent.getDoubleExtra("max", 35.0);
        min = intent.getDoubleExtra("min", 0.0);
        off = intent.getDoubleExtra("off", 0.0);
        threshold = intent.getDoubleExtra("threshold", 0.05);

        ((TextView) findViewById(R.id.tv_get_temp_subtitle)).setText(intent.getStringExtra("subtitle"));
        TextView description = (TextView) findViewById(R.id.tv_get_temp_description);
        String text = intent.getStringExtra("description");
        if (text == null)
            description.setVisibility(View.GONE);
        else
            description.setText(text);

        tvValue = (TextView) findViewById(R.id.tv_get_temp_value);
        setValue(intent.getDoubleExtra("temperature", 0.0));

        View plus = findViewById(R.id.b_get_temp_plus);
        plus.setOnClickListener(new UiUtils.RepeatClickListener(plus) {
            @Override
            public void onRepeat(View v) {
                setValue(temperature + increments);
            }
        });
        View less = findViewById(R.id.b_get_temp_less);
        less.setOnClickListener(new UiUtils.RepeatClickListener(less) {
            @Override
            public void onRepeat(View v) {
                setValue(temperature - increments);
            }
        });
        findViewById(R.id.b_accept).setOnClickListener(this);
        findViewById(R.id.b_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.b_accept:
                setResult(RESULT_OK, new Intent().putExtra("temperature", temperature));
                finish();
                break;

            case R.id.b_cancel:
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Same as the screens that start it: after a return from the background the task restarts
        // at MainActivity.
        if (ActivityLifecycleTracker.isInBackground()) {
            ActivityLifecycleTracker.resetBackgroundFlag();
            startActivity(Intent.makeRestartActivityTask(
                    new Intent(getApplicationContext(), MainActivity.class).getComponent()));
        }
    }
}
