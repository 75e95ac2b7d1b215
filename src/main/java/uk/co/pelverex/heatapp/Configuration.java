/*
 * Shows the add, edit and remove actions for the module type in the "ModuleType" extra; each opens
 * its own zone screen with that type. On creation it reads the General table and, when
 * requestPasswdInModuleConf is non-zero, prompts for the stored installation password. Cancelling
 * hides the actions; a wrong entry posts message 9 to ConfigurationHandler, which calls
 * dispatchMessage to show the prompt again with a wrong-password title. The handler reaches the
 * activity only through a WeakReference, so messages handled after the activity is collected are
 * dropped.
 */
package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.InputType;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class Configuration extends Activity {

  private int moduleType;
  /**
   * Null when the password column is empty or unreadable, in which case any entry is accepted.
   */
  private String storedPassword;
  private NexhoApplication app = null;
  AlertDialog.Builder passwordDialog;
  private Button addButton;
  private Button editButton;
  private Button removeButton;
  private ImageView iconView;
  private AlertDialog.Builder errorDialog;
  private LinearLayout actionsLayout;
  private ConfigurationHandler handler;

  /**
   * Builds a fresh dialog and EditText on every call, so each retry starts with an empty field;
   * first picks the initial title over the wrong-password one.
   */
  private void askPassword(boolean first) {
    final EditText entry = new EditText(this);
    entry.setInputType(
        InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS | InputType.TYPE_TEXT_VARIATION_FILTER);
    // Masks the typed characters; the no-suggestions flag keeps the keyboard from offering
    // completions.
    entry.setTransformationMethod(PasswordTransformationMethod.getInstance());

    passwordDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);
    // Not cancelable, so the prompt closes only through OK or Cancel, not the back key or an
    // outside tap.
    passwordDialog.setCancelable(false);

    if (first) {
      passwordDialog.setTitle(R.string.config_pwd);
    } else {
      passwordDialog.setTitle(R.string.wrong_pwd);
    }

    passwordDialog.setView(entry);

    passwordDialog.setNegativeButton(R.string.cancel_alertbox,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            // Cancel hides the actions layout and each button, so no zone screen can be opened
            // from here.
            actionsLayout.setVisibility(View.GONE);
            addButton.setVisibility(View.GONE);
            removeButton.setVisibility(View.GONE);
            editButton.setVisibility(View.GONE);
          }
        });

    passwordDialog.setPositiveButton(R.string.ok_alertbox,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog, int whichButton) {
            Editable value = entry.getText();
            // A mismatch posts message 9, which opens a new prompt through the handler. A match,
            // or no stored password, only closes the dialog and leaves the actions visible.
            if (storedPassword != null && value.toString().compareTo(storedPassword) != 0) {
              handler.sendEmptyMessage(9);
            }
          }
        });

    // Skipped while finishing, as showing a dialog on a finishing activity can fail for lack of a
    // valid window.
    if (!isFinishing()) {
      passwordDialog.show();
    }
  }

  private void buildErrorDialog() {
    errorDialog = new AlertDialog.Builder(this, R.style.MyDialogTheme);

    errorDialog.setPositiveButton(R.string.ok_alertbox,
        new DialogInterface.OnClickListener() {
          public void onClick(DialogInterface dialog,
              int whichButton) {

          }
        });
  }

  /**
   * Read the installation password from the database.
   *
   * @return the password, or null if there was no password or it could
   *       not be retrieved.
   */
  private String readInstallationPassword() {
    String pwdread = null;
    Cursor c = null;
    try {
      final String[] installationPwdColumn = { "instalationPassword" };
      c = app.getDatabase().query("General", installationPwdColumn,
          null, null, null, null, null);
      // Only the first row of General is read; an empty table or any exception leaves pwdread
      // null.
      if (c.moveToFirst()) {
        pwdread = c.getString(0);
      }
    } catch (Exception e) {
      e.printStackTrace();
    } finally {
      // Closed in finally so the cursor is released on the exception path too.
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }

    return pwdread;
  }

  /**
   * Message 9 reopens the prompt, message 0 shows the error dialog unless finishing, and any other
   * code is ignored.
   */
  private void dispatchMessage(Message msg) {
    switch (msg.what) {
      case 9: // Wrong password
        askPassword(false);
        break;
      case 0:
        if (!isFinishing()) {
          errorDialog.show();
        }
        break;
    }
  }

  private void checkPasswordRequired() {
    Cursor c = null;
    try {
      final String[] modulesReadPwdColumn = { "requestPasswdInModuleConf" };
      c = app.getDatabase().query("General", modulesReadPwdColumn, null,
          null, null, null, null);
      if (c != null) {
        // No row in General means no prompt at all, the same outcome as a zero flag.
        if (c.moveToFirst()) {
          final int modulesReadPwd = c.getInt(0);
          if (modulesReadPwd == 0) {
            // No password needed to configure modules
            return;
          }

          // Read only once a password is known to be required, just before the first prompt.
          storedPassword = readInstallationPassword();

          // Pedimos password para acceder a la configuracion
          askPassword(true);
        }
      }
    } catch (Exception e) {
      // A failed query ends the activity instead of leaving the actions reachable without a check.
      e.printStackTrace();
      finish();
    } finally {
      // Also runs after the early return for a zero flag, so that path closes the cursor as well.
      if (c != null && !c.isClosed()) {
        c.close();
      }
    }
  }

  /**
   * Each screen is started without finishing this one, so going back returns here.
   */
  private void setupButtons() {
    addButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent i = new Intent(Configuration.this, ConfigZone.class);
        i.putExtra("ModuleType", moduleType);
        startActivity(i);
      }
    });

    editButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent i = new Intent(Configuration.this, ConfigEditZone.class);
        i.putExtra("ModuleType", moduleType);
        startActivity(i);
      }
    });

    removeButton.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View v) {
        Intent i = new Intent(Configuration.this, ConfigDeleteZone.class);
        i.putExtra("ModuleType", moduleType);
        startActivity(i);
      }
    });
  }

  private void setIcon() {
    // 199 gets the climatizacion image and every other type the otrosequipos image.
    if (moduleType != 199) {
      iconView.setImageResource(R.drawable.img_otrosequipos);
    } else {
      iconView.setImageResource(R.drawable.img_climatizacion);
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.config_actions);
    app = (NexhoApplication) getApplication();
    // Created before checkPasswordRequired runs, since the prompt's OK listener posts to this
    // handler.
    handler = new ConfigurationHandler(this);

    buildErrorDialog();
    actionsLayout = findViewById(R.id.ll_conf_actions);
    iconView = findViewById(R.id.iv_conf_icon);
    addButton = findViewById(R.id.b_config_add);
    editButton = findViewById(R.id.b_config_edit);
    removeButton = findViewById(R.id.b_config_rmv);
    // Views are bound before this check; a missing ModuleType ends the activity before any prompt
    // or listener is set up.
    Intent i = getIntent();
    moduleType = i.getIntExtra("ModuleType", -1);
    if (moduleType == -1) {
      finish();
      return;
    }

    checkPasswordRequired();
    setIcon();
    setupButtons();
  }

  /**
   * Being static, the handler keeps no implicit reference to the activity, only the weak one
   * below.
   */
  static class ConfigurationHandler extends Handler {

    private final WeakReference<Configuration> configRef;

    ConfigurationHandler(Configuration activity) {
      configRef = new WeakReference<>(activity);
    }

    @Override
    public void handleMessage(Message msg) {
      Configuration configActivity = configRef.get();
      if (configActivity != null) {
        configActivity.dispatchMessage(msg);
      }
    }
  }

  @Override
  protected void onResume() {
    super.onResume();

    // Same background check as the other screens: clear the flag and restart the task at
    // MainActivity.
    if (ActivityLifecycleTracker.isInBackground()) {
      ActivityLifecycleTracker.resetBackgroundFlag();

      Intent restartIntent = new Intent(getApplicationContext(), MainActivity.class);
      Intent mainIntent = Intent.makeRestartActivityTask(restartIntent.getComponent());
      startActivity(mainIntent);
    }
  }
}
