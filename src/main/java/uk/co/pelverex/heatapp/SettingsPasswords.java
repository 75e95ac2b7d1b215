package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.lang.ref.WeakReference;

//settings screen for the configuration passwords
public class SettingsPasswords extends Activity {

	//gui elements
	private ToggleButton generalPasswordToggle;
	private ToggleButton modulePasswordToggle;
	private Button changeConfigPasswordButton;
	
	//objeto que maneja el acceso a la app y los datos para todas las pantallas
	private NexhoApplication app = null;
	//objeto que maneja la recepcion de MSG
	private MessageHandler handler;
	private String storedPassword;
	private AlertDialog.Builder okDialog;
	private AlertDialog.Builder configPasswordDialog;
	private AlertDialog.Builder newPasswordDialog;

/**
 * this method opens a dialog for the user to introduce a new password
 * as parameter we get a String, if this String is null it means that the dialog
 * visualises New password but if it contains something the Dialog visualises Repeat password
 * because we can ask the user twice for the same Password
 * @param password the first password entered, or null
 */
	private void showNewPasswordDialog(String password) {
		EditText input = new EditText(SettingsPasswords.this);
		input
		.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
        newPasswordDialog.setView(input);
        newPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//canceled.
				return;
			}
		});
		newPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				if(password==null){
					//this means that we asked for a first password, get it and handle the response accordingly
					//if value < 5 chars or value > 15, don't accept it and show the error explanation
					if(value.length()< 5 || value.length()>15)
					{
						okDialog.setTitle(R.string.wrong_new_pass); 
						okDialog.setMessage(R.string.pass_between_5_15);
						handler.sendEmptyMessage(0);
						return;
					}else{
						//if value in between limits go to ask for a second password with dialog saying repeat
						Message m = new Message();
						m.obj = value;
						m.what = 11;
						handler.sendMessage(m);
					}
				}else{
					//this means that we asked for the second password and the value we got
					//as a second password is the same as password we'll have to save the new password
					//otherwise don't save the password and let the user know why it was not saved to
					//avoid mistypes of the password
					if(value.compareTo(password) != 0){
						okDialog.setTitle(R.string.wrong_new_pass);  
						okDialog.setMessage(R.string.pass_not_match);
						handler.sendEmptyMessage(0);
					}else{
						//put the password and update the database.
						try{
							ContentValues cv=new ContentValues();
				        	cv.put("instalationPassword", password);  
				        	app.getDatabase().update("General", cv, null, null);
						}catch (Exception e) {
							e.printStackTrace();
							finish();
						}
					}
				}
			}
		});

		newPasswordDialog.show();
	}
	/**
	 * ask for a password so the user has to know the password to access some config settings
	 * we have a dialog with a cancel and accept button
	 */
	private void showPasswordCheckDialog() {
		EditText input = new EditText(SettingsPasswords.this);
		input.setInputType(InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
		input.setTransformationMethod(PasswordTransformationMethod.getInstance());
        InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        inputMethodManager.showSoftInput(input, InputMethodManager.SHOW_IMPLICIT);
		configPasswordDialog.setView(input);
		configPasswordDialog.setNegativeButton(R.string.cancel_alertbox, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				//canceled.
				return;
			}
		});
		configPasswordDialog.setPositiveButton(R.string.accept, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				String value = input.getText().toString();
				if(value.compareTo(storedPassword) == 0 ){
					handler.sendEmptyMessage(10);
				}else{
					handler.sendEmptyMessage(9);
				}
			}
		});

		configPasswordDialog.show();
	}
	/**
	 * this is the simple OK dialog for showing messages to the user
	 */
	private void createOkDialog(){
		okDialog=new AlertDialog.Builder(SettingsPasswords.this,R.style.MyDialogTheme);
		okDialog.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
				}
		});
	}
	/**
	 * this handles the messages received through the messagehandler
	 * @param msg
	 */
	private void dispatchMessage(Message msg) 
	{
		
		switch(msg.what){
			case 0:{
				okDialog.show();
				break;
			}
			case 9:{
				//wrong password
				configPasswordDialog.setTitle(R.string.wrong_pwd);
				showPasswordCheckDialog();
				break;
			}
			case 10:{
				//password is correct, ask for the new password
				newPasswordDialog.setTitle(R.string.new_pass);
				showNewPasswordDialog(null);
				break;
			}
			case 11:{
				//ask for the new password a second time
				newPasswordDialog.setTitle(R.string.repeat_new_pass);
				//passing the first password makes showNewPasswordDialog compare both entries
				showNewPasswordDialog((String)msg.obj);
				break;
			}
		}
	}
	/**
	 * this loads the passwords settings from a database, check if password is required
	 * and load that information into the toggle buttons.
	 */
	private void loadPasswordSettings(){
		String[] from =  new String[] {"requestPasswdInConfiguration", "requestPasswdInModuleConf","requestPasswdInSceneConf","requestPasswdInSensorConf","requestPasswdInSecurityActivation"};  
    	Cursor cursor = null;
		try{
        	cursor = app.getDatabase().query("General", from, null, null, null, null, null);
    		if(!cursor.moveToFirst())return;
        	if(cursor.getInt(0)==1){
        		generalPasswordToggle.setChecked(true);
        	}else{
        		generalPasswordToggle.setChecked(false);
        	}
        	if(cursor.getInt(1)==1){
        		modulePasswordToggle.setChecked(true);
        	}else{
        		modulePasswordToggle.setChecked(false);
        	}
		}catch (Exception e) {
			e.printStackTrace();
			finish();
		}finally{
			if(cursor!=null && !cursor.isClosed()){
				cursor.close();
			}
		}
	}
	/**
	 * this sets the listeners for the different gui elements.
	 */
	private void setupClickListeners(){
		//listener for the password needed to enter general configuration.
		generalPasswordToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean on = ((ToggleButton) v).isChecked();
				int requested;
                if (on) {
                	requested=1;
                }else{
                	requested=0;
                }
                try{
                	ContentValues cv=new ContentValues();
                	cv.put("requestPasswdInConfiguration", requested);  
                	app.getDatabase().update("General", cv, null, null);
                }catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});
		//listener for the password needed to enter module configuration.
		modulePasswordToggle.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				boolean on = ((ToggleButton) v).isChecked();
				int requested;
                if (on) {
                	requested=1;
                }else{
                	requested=0;
                }
                try{
                	ContentValues cv=new ContentValues();
                	cv.put("requestPasswdInModuleConf", requested);  
                	app.getDatabase().update("General", cv, null, null);
                }catch (Exception e) {
					e.printStackTrace();
					finish();
				}
			}
		});
		//listener for the button to change the password
		changeConfigPasswordButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
		    	Cursor cursor = null;
		    	try{
		    		//get from database the installation password
		    		String[] from =  new String[] {"instalationPassword"};  
		        	cursor = app.getDatabase().query("General", from, null, null, null, null, null);
		    		if(!cursor.moveToFirst()) 
		    		{
		    			Log.e("SettingsPasswords", "Error accediendo a General.instalationPassword");
		    			storedPassword="heatapp";
		    		}
		    		else
		    		{
		    			if (cursor.getString(0)==null)
		    				storedPassword="heatapp";
		    			else
		    				storedPassword = cursor.getString(0);
		    		}
		    	}catch (Exception e) {
		    		e.printStackTrace();
		    		return;
		    	}
		    	finally{
					if(cursor!=null && !cursor.isClosed()){
						cursor.close();
					}
				}
		    	configPasswordDialog.setTitle(R.string.config_pwd);
		    	showPasswordCheckDialog();
			}
		});
	}
	/**
	 * this method initialise the screen when loaded
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
		setContentView(R.layout.settings_passwords);
		getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE, R.layout.custom_title);

		//Set custom title name
		TextView title=(TextView) findViewById(R.id.textTitle);
		title.setText(R.string.passwords);
		app = (NexhoApplication) getApplication();
		//get the application object
		handler = new MessageHandler(this);
		//init the message handler		
		createOkDialog();
		//init the ok dialog
		configPasswordDialog = new AlertDialog.Builder(SettingsPasswords.this,R.style.MyDialogTheme);
		newPasswordDialog = new AlertDialog.Builder(SettingsPasswords.this,R.style.MyDialogTheme);
		//gui elements
		generalPasswordToggle = (ToggleButton) findViewById(R.id.tb_pwd_general);
		modulePasswordToggle = (ToggleButton) findViewById(R.id.tb_pwd_mod);
		changeConfigPasswordButton = (Button) findViewById(R.id.b_change_config_pwd);
		setupClickListeners();
		loadPasswordSettings();
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if ( ActivityLifecycleTracker.isInBackground() ) 
		{
			ActivityLifecycleTracker.resetBackgroundFlag();
			Intent intent = Intent.makeRestartActivityTask(
					new Intent(getApplicationContext(), MainActivity.class).getComponent());
			startActivity(intent);
		}
	}

	/**
	 * this class is for create the message handler without getting a memory leak
	 * provided we send it the activity that wants to receive the messages 
	 *
	 */
	static class MessageHandler extends Handler {
		 
		// WeakReference to the outer class's instance
		private final WeakReference<SettingsPasswords> mySettingsPassword;
		 
	    MessageHandler(SettingsPasswords instance) {
	      mySettingsPassword = new WeakReference<SettingsPasswords>(instance);
	    }
	 
	    @Override
	    public void handleMessage(Message msg) {
	      SettingsPasswords sp = mySettingsPassword.get(); 
	      if (sp != null) 
	      {
	    	  sp.dispatchMessage(msg);
	      } else {
	        //Activity is already deleted
	      }
	    }
	  }
}
