/*
 * Plain dialog that shows the disclaimer layout and, when accept is pressed, reports the
 * identifier given at construction to the listener. setCancelable(false) keeps back presses from
 * closing it, no code here dismisses it, and nothing here calls onNegativeClick.
 */
package uk.co.pelverex.heatapp.dialog;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;

import uk.co.pelverex.heatapp.R;

public class PromptDialog extends Dialog {
	private final static String TAG = PromptDialog.class.getSimpleName();

	private DialogListener listener;
	private String identifier = "";
	
	public PromptDialog(Context context, String identifier, DialogListener handler) {
		super(context, R.style.MyDialogTheme);

		listener = handler;
		this.identifier = identifier;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
	    // The layout must be set before findViewById, which would otherwise find no button or
	    // checkbox.
	    setContentView(R.layout.disclaimer);

	    setTitle(R.string.disclaimer_title);

		setCancelable(false);

	    Button accept = (Button) findViewById(R.id.bAccept);
	    accept.setEnabled(false);
	    accept.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
    			if (listener != null)
    				listener.onPositiveClick(PromptDialog.this, identifier);
    			else
    				Log.w(TAG, "caller not specified!");
            }
	    });

	    // The accept button is only enabled while the checkbox is ticked
	    ((CheckBox) findViewById(R.id.checkBox)).setOnClickListener(new View.OnClickListener() {
	        public void onClick(View v) {
	            // This listens for clicks, not for checked-state changes, so only a user tap
	            // updates the button.
	            if (((CheckBox) v).isChecked()) {
	                ((Button) PromptDialog.this.findViewById(R.id.bAccept)).setEnabled(true);
	            } else {
	                ((Button) PromptDialog.this.findViewById(R.id.bAccept)).setEnabled(false);
	            }

	        }
	    });

	    super.onCreate(savedInstanceState);

	}
	
}
