/*
 * Editor for the currency index and price per unit that ChartUtils reads. onCreate loads the
 * stored price into an input limited by DecimalInputFilter and checks the euro or pound bar to
 * match the stored currency. The two bars act as exclusive toggles. Accept writes both values back
 * through IdPreferences and closes the screen, while cancel closes without saving.
 */
package uk.co.pelverex.heatapp.consumption;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.view.Window;
import android.widget.CheckedTextView;
import android.widget.EditText;

import androidx.fragment.app.FragmentActivity;

import uk.co.pelverex.heatapp.R;
import uk.co.pelverex.heatapp.comms2.DecimalInputFilter;
import uk.co.pelverex.heatapp.comms2.IdPreferences;

public class CurrencyMenu extends FragmentActivity {

    private EditText  priceInput;
	private CheckedTextView euroBar, poundBar;
    private SharedPreferences preferences = null;
	
	/**
	 * Pound checked gives 1, otherwise 0, the same indexing getCurrencySymbol reads.
	 */
	private int getCurrencyIndex(){
	    int currencyIndex = 0;
        if(poundBar.isChecked()){
            currencyIndex = 1;
        }
        return currencyIndex;
	}

    private void loadPrice(){
        priceInput.setFilters(new InputFilter[] {new DecimalInputFilter(4,8)});
        priceInput.setText(String.valueOf(preferences.getFloat("PREF_KW_PRICE", 1.0f)));
        initCurrencyBars();
    }

    private void initCurrencyBars(){
        euroBar = (CheckedTextView)findViewById(R.id.ctvbar_left);
        poundBar = (CheckedTextView)findViewById(R.id.ctvbar_right);

        euroBar.setText("€");
        poundBar.setText("£");

        int curr = preferences.getInt("PREF_CURRENCY", 0);
        if(curr== 1) {
            poundBar.setChecked(true);
            euroBar.setChecked(false);
        }else{
            euroBar.setChecked(true);
            poundBar.setChecked(false);
        }
    }
	
	public void onAcceptClick(View v){
	    float kwPrice;

        try {
            // Empty or unparsable input saves 1.0, the same default used when no price is stored.
            kwPrice = Float.parseFloat(priceInput.getText().toString());
        }catch(Exception ex){
            ex.printStackTrace();
            kwPrice = 1.0f;
        }


        SharedPreferences.Editor prefsEditor = preferences.edit();
        prefsEditor.putInt("PREF_CURRENCY", getCurrencyIndex());
        prefsEditor.putFloat("PREF_KW_PRICE", kwPrice);
        // commit writes synchronously, so the values are saved before the screen closes.
        prefsEditor.commit();

        finish();
	}
	
	public void onCancelClick(View v){
		finish();
	}

	/**
	 * Clicking the bar that is already checked does nothing. Otherwise the clicked bar becomes
	 * checked and the other one is toggled off, so exactly one stays checked.
	 */
	public void onCheckBarClick(View v)
	{
		CheckedTextView clickedBar = (CheckedTextView)v;

        if(clickedBar.isChecked()) return;

		clickedBar.toggle();
		
		if(v.getId()!=R.id.ctvbar_right){
		    poundBar.toggle();
		}else {
            euroBar.toggle();
        }

	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.currency_menu);

        priceInput = (EditText)findViewById(R.id.et_kw_price);

        // Must be set before loadPrice, which reads the stored price and currency from it.
        preferences = IdPreferences.getPrefs(CurrencyMenu.this);

        loadPrice();
	}
}
