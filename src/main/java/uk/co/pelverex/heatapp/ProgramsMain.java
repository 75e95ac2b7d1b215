package uk.co.pelverex.heatapp;

import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

import uk.co.pelverex.heatapp.comms.zone.Zone;
import uk.co.pelverex.heatapp.comms2.CursorUtils;
import uk.co.pelverex.heatapp.programs.ProgOptionsMenu;
import uk.co.pelverex.heatapp.programs.ProgramSync;
import uk.co.pelverex.heatapp.programs.ProgramSync2;

/**
 *         <p>
 *         Con esta pantalla se pueden configurar los programas de las zonas de
 *         la centralita.
 */
public class ProgramsMain extends ListActivity {

    private NexhoApplication app = null;

    // Datos que se muestran en la lista
    private List<Zone> zones;

    // Almacena todas las zonas asociadas a los módulos
    private List<Zone> loadedZones;

    private ZoneAdapter adapter;

    private Button proceedButton;
    private CheckedTextView oneZoneCheck, someZonesCheck, allZonesCheck;

    /**
     * This is the first visible row and its top in pixels, saved in onPause and reapplied by
     * refreshList and onResume.
     */
    private int savedPosition = 0;
    private int savedOffset = 0;

    private boolean singleZoneMode;

    private ActivityHandler handler;

    // Dialogs
    private AlertDialog.Builder dialogBuilder;

    // Configuración de la pantalla
    private int moduleType;

    /**
     * Configura los diálogos donde se muestran los errores
     */
    private void initDialog() {
        this.dialogBuilder = new AlertDialog.Builder(this, R.style.MyDialogTheme);

        this.dialogBuilder.setPositiveButton(R.string.ok_alertbox, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        });
    }

    /**
     * Carga los módulos (zonas) desde la base de datos
     */
    private List<Zone> loadModules() {

        SQLiteDatabase db = this.app.getDatabase();

        Cursor c = null;

        try {
            // Type 200 reads its modules from ModuleLoad; every other type reads from Module. Both
            // filter on moduleType and give the same two columns.
            if (this.moduleType != 200) {
                c = db.query("Module", new String[]{"id", "associatedZone"}, "moduleType = " + this.moduleType, null, null, null, "1 ASC");
            } else {

                /**
                 * Si el tipo es ModuleLoad (200) se realizará la misma petición
                 * sobre la Tabla ModuleLoad
                 */
                c = db.query("ModuleLoad", new String[]{"id", "associatedZone"}, "moduleType = " + this.moduleType, null, null, null, "1 ASC");

            }

            /**
             * Vamos a obtener las zonas o programas que están asociadas a la zona
             * La zona o programa se obtiene desde la tabla Zone o ZoneLoad
             * dependiendo del caso en el que estemos
             */
            List<Integer> zonesIds = CursorUtils.readIntColumn(c, 1, true);
            // A null id list ends the load with null, and callers treat that the same as finding
            // no zones.
            if (zonesIds == null) {
                return null;
            }
            List<Zone> nZones = null;
            if (this.moduleType != 200) {
                String[] columns = new String[]{"name"};
                nZones = new ArrayList<Zone>();

                // Ahora a por cada id obtenemos el nombre de las zonas
                for (int id : zonesIds) {
                    c.close();
                    // Each associated zone id gets its own lookup by identifier, and the name
                    // comes from the first row. An id with no matching Zone row makes getString
                    // throw, so the whole load falls into the catch and returns null.
                    c = db.query("Zone", columns, "identifier" + " = " + id,
                            null, null, null, null);
                    c.moveToFirst();
                    nZones.add(new Zone(id, c.getString(0)));
                }
            } else {
                /**
                 * En este caso zonesIds NO hace referencia a una Zone si no a una
                 * ZoneLoad que se identifica con identifier. Ahora cogeremos los
                 * datos de esa identifier para obtener su nombre y así generar el
                 * objeto Zone.
                 */
                String[] columns = new String[]{"name"};
                nZones = new ArrayList<Zone>();

                // Ahora a por cada id obtenemos el nombre de las zonas
                for (int id : zonesIds) {
                    c.close();
                    // This is the same lookup as for plain modules, but against ZoneLoad. Here the
                    // ids are ZoneLoad identifiers, not Zone identifiers.
                    c = db.query("ZoneLoad", columns, "identifier" + " = " + id,
                            null, null, null, null);
                    c.moveToFirst();
                    nZones.add(new Zone(id, c.getString(0)));
                }
            }

            return nZones;
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        // This is reached only after an exception was caught and printed.
        return null;
    }

    /**
     * Obtiene el tipo de pantalla que se va a mostrar
     */
    private void readModuleType() {
        // The value is -1 when the intent carries no ModuleType extra.
        this.moduleType = getIntent().getIntExtra("ModuleType", -1);
        if (this.moduleType == -1)
            finish();
    }

    /**
     * <p>
     * Obtiene las zonas que se han marcado con el checkbox de la lista
     *
     * @return ArrayList<Zone>
     */
    private ArrayList<Zone> getSelectedZones() {

        // There is no adapter until refreshList has run once.
        if (adapter == null) {
            return null;
        }
        // The selections array was sized from zones when the adapter was built, so index i maps
        // straight onto zones.get(i).
        boolean[] selections = adapter.getSelections();
        if (selections == null) {
            return new ArrayList<Zone>();
        }
        ArrayList<Zone> selectedZones = new ArrayList<Zone>();
        for (int i = 0, leng = selections.length; i < leng; i++) {
            if (selections[i]) {
                selectedZones.add(zones.get(i));
            }
        }
        return selectedZones;
    }

    /**
     * Obtiene las zonas con sus programaciones de la base de datos
     */
    private List<Zone> loadPrograms() {
        SQLiteDatabase db = this.app.getDatabase();

        // loadedZones is replaced as a side effect. With no modules it becomes an empty list and
        // null is returned, which refreshList turns into an empty screen.
        this.loadedZones = loadModules();
        if (this.loadedZones == null || this.loadedZones.isEmpty()) {

            this.loadedZones = new ArrayList<Zone>();
            return null;
        }

        Cursor c = null;
        try {
            if (this.moduleType != 200) {
                c = db.query("Program", new String[]{"status",
                                "associatedZone"}, "programType" + " = " + moduleType,
                        null, null, null, "1 ASC");

                // Both lists come from the same cursor, so entry j of the zone list pairs with
                // entry j of the status list (column 1 is associatedZone, column 0 is status).
                List<Integer> zonesProg = CursorUtils.readIntColumn(c, 1, true);
                List<Integer> statusProg = CursorUtils.readIntColumn(c, 0, false);
                if (zonesProg != null) {
                    // Obtenemos el estado de la programación de la zona
                    for (int i = 0; i < loadedZones.size(); ++i) {
                        int id = loadedZones.get(i).getIdentifier();
                        // Every matching program row is applied in order, so if a zone has several
                        // rows the last status wins. Zones with no program row keep whatever state
                        // Zone starts with.
                        for (int j = 0; j < zonesProg.size(); ++j) {
                            if (id == zonesProg.get(j))
                                loadedZones.get(i)
                                        .setProgramStateFromCode(
                                                statusProg.get(j));
                        }
                    }
                }
                return loadedZones;
            } else {
                /**
                 * La tabla ProgramLoad se consulta sin filtrar por tipo, con
                 * las columnas status y associatedZoneLoad
                 */
                c = db.query("ProgramLoad", new String[]{"status",
                                "associatedZoneLoad"}, null, null, null, null, "1 ASC");

                List<Integer> zonesProg = CursorUtils.readIntColumn(c, 1, true);
                List<Integer> statusProg = CursorUtils.readIntColumn(c, 0, false);
                if (zonesProg != null) {
                    // Obtenemos el estado de la programación de la zona
                    for (int i = 0; i < loadedZones.size(); ++i) {
                        int id = loadedZones.get(i).getIdentifier();
                        for (int j = 0; j < zonesProg.size(); ++j) {
                            if (id == zonesProg.get(j))
                                loadedZones.get(i)
                                        .setProgramStateFromCode(
                                                statusProg.get(j));
                        }
                    }
                }
                return loadedZones;
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (c != null && !c.isClosed())
                c.close();
        }

        return null;
    }

    /**
     * Recibe las respuestas desde el servicio de comunicación con la centralita
     */
    private void onHandlerMessage(Message msg) {
        // Codes 0 and 2 show the shared dialog builder. Code 2 sets its title and message first,
        // and these stay on the builder, so a later code 0 shows the connection-failure text too.
        // Codes 42, 43 and 45 reload the list from the database.
        switch (msg.what) {
            case 0:
                this.dialogBuilder.show();
                break;
            case 2:
                this.dialogBuilder.setTitle(R.string.impossible_conn);
                this.dialogBuilder.setMessage(R.string.check_conn);
                this.dialogBuilder.show();
                break;
            case 42:
            case 43:
                this.refreshList();
                break;
            case 45:
                this.refreshList();
                break;
            default:
                break;
        }
    }

    /**
     * Selecciona una sola zona de la lista
     */
    private void selectOneZoneMode(){
        // One-zone mode is restored every time the list is rebuilt. Setting singleZoneMode to
        // true here means the next tap on the all-zones option opens the options screen with every
        // zone.
        oneZoneCheck.setChecked(true);
        singleZoneMode = true;
        someZonesCheck.setChecked(false);
        allZonesCheck.setChecked(false);
        proceedButton.setVisibility(View.GONE);
    }
    /**
     * Asigna listeners a los checkbox que hay en la parte superior de la lista
     * y el botón de continuar.
     */
    private void setClickListeners(){
        oneZoneCheck.setOnClickListener(new View.OnClickListener() {


            @Override
            public void onClick(View v) {
                // Tapping the option that is already checked does nothing. Switching to one-zone
                // mode clears every row mark and hides the proceed button, because a row tap opens
                // the options screen directly.
                if (!oneZoneCheck.isChecked()) {

                    oneZoneCheck.toggle();

                    proceedButton.setVisibility(View.GONE);
                    singleZoneMode = true;
                    someZonesCheck.setChecked(false);
                    allZonesCheck.setChecked(false);
                    adapter.setAllSelected(false);
                    adapter.notifyDataSetChanged(); // Actualizamos el listview

                }
            }
        });

        this.someZonesCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!someZonesCheck.isChecked()) {
                    someZonesCheck.toggle();

                    proceedButton.setVisibility(View.VISIBLE);
                    oneZoneCheck.setChecked(false);
                    allZonesCheck.setChecked(false);
                    // With singleZoneMode false, the all-zones option only marks every row; the
                    // proceed button then sends them.
                    singleZoneMode = false;
                    adapter.notifyDataSetChanged(); // Actualizamos el listview
                }
            }
        });

        this.allZonesCheck.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // When singleZoneMode is true, the whole zones list is sent and row checkboxes
                // are ignored.
                if (singleZoneMode) {

                    // zones is always an ArrayList here, because loadPrograms and refreshList only
                    // produce ArrayLists; that is what lets the Serializable cast below succeed.
                    Intent cambio = new Intent(ProgramsMain.this, ProgOptionsMenu.class);

                    // Enviamos todas las zonas a la siguiente pantalla de
                    // opciones
                    cambio.putExtra("zones", (Serializable) zones);
                    cambio.putExtra("ModuleType", moduleType);
                    startActivityForResult(cambio, 1);
                } else {
                    allZonesCheck.setChecked(true);
                    adapter.setAllSelected(true); // Marcar todas las zonas
                }

            }
        });

        this.proceedButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                ArrayList<Zone> selectedZones = getSelectedZones();
                // With no rows marked, or before any adapter exists, the tap does nothing.
                if (selectedZones == null || selectedZones.isEmpty()) {
                    return;
                }
				/*
				 * Enviar una lista de zonas > 1 para permitir programar
				 * multiples zonas en una misma pantalla
				 */

                Intent opt = new Intent(ProgramsMain.this, ProgOptionsMenu.class);
                opt.putExtra("zones", selectedZones);
                opt.putExtra("ModuleType", moduleType);
                startActivityForResult(opt, 1);

            }
        });
    }

    /**
     * Actualiza la lista con todas las zonas que hay en la base de datos
     */
    private void refreshList(){
        // Rebuilding resets the screen to one-zone mode and creates a new adapter, so all row
        // marks are lost. The scroll position comes from savedPosition and savedOffset.
        this.zones = loadPrograms();
        if (this.zones == null) {
            this.zones = new ArrayList<Zone>();
        }

        this.selectOneZoneMode();

        // The adapter's selection array is sized from this exact list, keeping both the same
        // length.
        this.setListAdapter(this.adapter = new ZoneAdapter(this, this.zones));
        this.getListView().setSelectionFromTop(this.savedPosition,
                this.savedOffset);

    }
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.programs_zones);

        this.app = (NexhoApplication) this.getApplication();

        // The handler holds the activity only weakly, so messages that arrive after the activity
        // has gone are dropped.
        this.handler = new ActivityHandler(this);

        this.initDialog();

        // finish() does not return from onCreate, so the views and listeners below are still set
        // up when the extra is missing.
        this.readModuleType();

        oneZoneCheck = (CheckedTextView) findViewById(R.id.prog_one_zone);
        someZonesCheck = (CheckedTextView) findViewById(R.id.prog_some_zones);
        allZonesCheck = (CheckedTextView) findViewById(R.id.prog_all_zones);
        proceedButton = (Button) findViewById(R.id.b_prog_proceed);

        this.setClickListeners();
    }

    /**
     * Marca o desmarca la zona pulsada; si está activo el modo de una sola
     * zona, abre directamente el menú de opciones de programación.
     */
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
        Log.i("ProgramsMain", "Pulsado la zona " + String.valueOf(position + 1));

        // Para volver a la misma posicion
        this.savedPosition = position;

        Zone zone = (Zone) l.getItemAtPosition(position);

        // The row checkbox toggles even in one-zone mode, where it is invisible. The zone itself
        // was read before the toggle, and it is the only zone sent.
        CheckBox chk = (CheckBox) v.findViewById(R.id.checkbox);
        chk.toggle();
        this.adapter.setSelected(position, chk.isChecked());

        // Si escogemos una sola zona nos vamos a la ventana de menu de
        // programación...
        if (oneZoneCheck.isChecked()) {
            Intent cambio = new Intent(ProgramsMain.this, ProgOptionsMenu.class);

            ArrayList<Zone> list = new ArrayList<Zone>();
            list.add(zone);
            cambio.putExtra("zones", list);
            cambio.putExtra("ModuleType", this.moduleType);
            startActivityForResult(cambio, 1);

        }

    }

    @Override
    protected void onPause() {
        // A first row scrolled 30 px above the top gives an offset of -30, which
        // setSelectionFromTop reproduces. An empty list gives 0.
        this.savedPosition = getListView().getFirstVisiblePosition();
        View v = getListView().getChildAt(0);
        this.savedOffset = (v == null) ? 0 : v.getTop();
        super.onPause();
    }

    /**
     * Al volver a esta pantalla se limpian las zonas seleccionadas
     */
    @Override
    protected void onRestart() {

        if (this.adapter != null) {
            this.adapter.clearSelections();
            this.adapter.notifyDataSetChanged();

        }
        super.onRestart();

    }

    /**
     * Recarga la lista y, salvo que haya que reiniciar la aplicación, lanza la
     * sincronización de los programas con el Handler de esta pantalla.
     */
    @Override
    protected void onResume() {

        // Cargamos los datos con las posiciones ya recordadas..
        this.refreshList();

        getListView()
                .setSelectionFromTop(this.savedPosition, this.savedOffset);
        super.onResume();

        // After the app has been in the background, the flag is cleared and the task restarts at
        // MainActivity. The program sync is skipped in that case.
        if (ActivityLifecycleTracker.isInBackground()) {
            ActivityLifecycleTracker.resetBackgroundFlag();
            Intent intent = new Intent(getApplicationContext(),
                    MainActivity.class);
            startActivity(Intent.makeRestartActivityTask(intent
                    .getComponent()));
        } else {
            // Inicializamos la variable con los modulos asociados...
            this.loadedZones = loadModules();
            // loadedZones is reread just above from the module tables only, so the sync gets zones
            // without program states. ProgramSync2 reads heating programs only, so it serves
            // heating on aeroflow firmware; ProgramSync takes the module type.
            if (app.settings.isAeroflow() && this.moduleType == 199) {
                ProgramSync2.start(this, handler, this.loadedZones);
            } else{
                ProgramSync.syncPrograms(this, handler, this.moduleType, this.loadedZones);
            }

        }
    }

    /**
     * <p>
     * Clase hander que sirve para comunicarse con el Servicio que se encarga de
     * las operaciones en segundo plano. Recibe una respuesta y la pasa a la
     * actividad.
     *
     */
    static class ActivityHandler extends Handler {

        private final WeakReference<ProgramsMain> activityRef;

        ActivityHandler(ProgramsMain activity) {
            this.activityRef = new WeakReference<ProgramsMain>(activity);
        }

        @Override
        public void handleMessage(Message msg) {
            ProgramsMain activity = this.activityRef.get();
            if (activity != null) {
                activity.onHandlerMessage(msg);
            }
        }
    }

    /**
     * This adapter keeps one selection flag per zone, parallel to its list.
     */
    private class ZoneAdapter extends BaseAdapter {

        private LayoutInflater inflater;

        private boolean[] selected;

        List<Zone> zones;

        public ZoneAdapter(Context c, List<Zone> zones) {
            this.zones = zones;
            this.inflater = LayoutInflater.from(c);
            // The flag array is sized once. The list must not change length while this adapter is
            // in use, or getView and setSelected index past the end.
            this.selected = new boolean[zones.size()];
        }

        public void clearSelections() {
            if (this.selected == null) {
                return;
            }

            for (int i = 0, leng = this.selected.length; i < leng; i++) {
                this.selected[i] = false;
            }
        }

        private String statusLabel(Zone zone) {
            switch (zone.getProgramState()) {
                case ACTIVE:
                    return getString(R.string.prog_active);
                case INACTIVE:
                    return getString(R.string.prog_inactive);
                default:
                    return getString(R.string.not_progrmmed);
            }
        }

        public boolean[] getSelections() {
            return this.selected;
        }

        /**
         * This returns the array length, not how many rows are marked.
         */
        public int getSelectionCount() {
            if (this.selected == null) {
                return 0;
            }
            return this.selected.length;
        }

        public void setSelected(int i, boolean value) {
            this.selected[i] = value;
        }

        /**
         * Funcion para realizar una modificacion completa de todas las zonas
         */
        public void setAllSelected(boolean value) {

            // This goes through the activity's adapter field, which refreshList always points at
            // the current instance.
            for (int i = 0; i < adapter.getSelectionCount(); ++i) {
                adapter.setSelected(i, value);
            }
            this.notifyDataSetChanged();
        }

        @Override
        public int getCount() {
            return this.zones.size();
        }

        @Override
        public Object getItem(int position) {
            return this.zones.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            ViewHolder holder;

            // Rows without a ViewHolder tag are inflated fresh; recycled rows reuse their holder.
            if (convertView == null || convertView.getTag() == null) {
                convertView = this.inflater.inflate(R.layout.programs_zones_row, null);
                holder = new ViewHolder();
                holder.zoneName = (TextView) convertView.findViewById(R.id.chk_prog_zone);
                holder.statusText = (TextView) convertView.findViewById(R.id.tv_prog_status);
                holder.rowIcon = (ImageView) convertView.findViewById(R.id.iv_prog_row);
                holder.arrowIcon = (ImageView) convertView.findViewById(R.id.iv_item_select_arrow);
                holder.checkBox = (CheckBox) convertView.findViewById(R.id.checkbox);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }

            // Which control shows depends on the mode checkbox, so a mode change is drawn only
            // after notifyDataSetChanged.
            if (oneZoneCheck.isChecked()) {
                holder.checkBox.setVisibility(View.INVISIBLE);
                holder.arrowIcon.setVisibility(View.VISIBLE);
            } else {
                holder.arrowIcon.setVisibility(View.INVISIBLE);
                holder.checkBox.setVisibility(View.VISIBLE);
            }

            holder.zoneName.setText(((Zone) getItem(position)).getName());
            holder.checkBox.setChecked(this.selected[position]);
            holder.statusText.setText(this.statusLabel((Zone) getItem(position)));
            setRowIcon(holder.rowIcon);
            convertView.setTag(holder);
            return convertView;
        }

        private void setRowIcon(ImageView rowIcon) {

            // Type 199 shows the temperature icon; every other type shows the generic one.
            if (moduleType != 199) {
                rowIcon.setImageResource(R.drawable.ic_other);
            } else {
                rowIcon.setImageResource(R.drawable.ic_temperature);
            }

        }

    }

    private static class ViewHolder {
        TextView zoneName;
        TextView statusText;
        CheckBox checkBox;
        ImageView rowIcon;
        ImageView arrowIcon;
    }

}
