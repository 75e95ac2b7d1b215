package uk.co.pelverex.heatapp;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

/**
 * @brief
 * Clase que gestiona la base de datos local de la aplicación.
 *
 */
public class HeatAppDatabase {

    /** Objeto privado que maneja la creación y las actualizaciones de la base de datos heatapp.db. */
    private DatabaseHelper openHelper = null;

    /** Contexto asociado a este gestor de bases de datos. */
    private Context context;

    /** Objeto que representa a la colección de datos. */
    private SQLiteDatabase database;

    /**
     * @brief
     * Constructor único para esta clase.
     */
    public HeatAppDatabase(Context context) {
        // Establecemos el contexto.
        this.context = context;

        // Creamos la base de datos y obtenemos su instancia.
        openHelper = new DatabaseHelper(this.context);
        // Opening here runs onCreate or onUpgrade straight away on the calling thread. Building
        // this object can therefore take noticeable time on the first run after an install or
        // update, and it throws if the file cannot be opened. The handle is kept in the field for
        // the life of this object, and no method of this class closes it.
        database = openHelper.getWritableDatabase();
    } // HeatAppDatabase()

    /**
     * @brief
     * Borra el contenido de todas las tablas de la base de datos.
     */
    public void clearAllTables() {
        // Para limpiar las tablas enlazamos todas las tablas en una sola transacción.
        database.beginTransaction();

        // All 21 deletes share one transaction. If any delete throws, the catch skips
        // setTransactionSuccessful and endTransaction rolls back every delete. The tables are
        // therefore either all emptied or all left as they were. The exception is only printed, so
        // the caller cannot tell which outcome happened. A null where clause deletes every row. No
        // table declares foreign keys, so the order of the deletes does not matter. A new table
        // has to be added here as well as in createTables.
        try {
            database.delete(DatabaseHelper.TableNames.CAMERA, null, null);
            database.delete(DatabaseHelper.TableNames.CAMERA_EMAIL, null, null);
            database.delete(DatabaseHelper.TableNames.CAMERA_PROGRAM, null, null);
            database.delete(DatabaseHelper.TableNames.CAMERA_PROGRAM_DAY, null, null);
            database.delete(DatabaseHelper.TableNames.FAVORITES, null, null);
            database.delete(DatabaseHelper.TableNames.FAVORITES_LOAD, null, null);
            database.delete(DatabaseHelper.TableNames.GENERAL, null, null);
            database.delete(DatabaseHelper.TableNames.LAST_PROGRAM_BLOCK, null, null);
            database.delete(DatabaseHelper.TableNames.MODULE, null, null);
            database.delete(DatabaseHelper.TableNames.MODULE_LOAD, null, null);
            database.delete(DatabaseHelper.TableNames.PROGRAM, null, null);
            database.delete(DatabaseHelper.TableNames.PROGRAM_DAY_DB, null, null);
            database.delete(DatabaseHelper.TableNames.PROGRAM_LOAD, null, null);
            database.delete(DatabaseHelper.TableNames.PROGRAM_LOAD_DAY_DB, null, null);
            database.delete(DatabaseHelper.TableNames.REJECTED_CAMERA, null, null);
            database.delete(DatabaseHelper.TableNames.SCENE, null, null);
            database.delete(DatabaseHelper.TableNames.SCENE_ITEM, null, null);
            database.delete(DatabaseHelper.TableNames.SCENE_ITEM_LOAD, null, null);
            database.delete(DatabaseHelper.TableNames.SECURITY_MODULE, null, null);
            database.delete(DatabaseHelper.TableNames.ZONE, null, null);
            database.delete(DatabaseHelper.TableNames.ZONE_LOAD, null, null);

            // Todas las tablas han sido limpiadas, aplicamos la transacción.
            database.setTransactionSuccessful();
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Cerramos la transacción.
            database.endTransaction();
        }
    } // clearAllTables()

    /**
     * @brief
     * Devuelve el objeto de la base de datos de la instalación.
     */
    public SQLiteDatabase getDatabase() {
        // SQLiteOpenHelper hands back the handle it already opened in the constructor while that
        // handle stays open. This return value and the database field therefore normally refer to
        // the same connection.
        return openHelper.getWritableDatabase();
    } // getDatabase()

    /**
     * @brief
     * Cuenta los módulos de un tipo asociados a una zona.
     * @return número de módulos encontrados, o -1 si se produce un error.
     */
    public int countModules(int moduleType, int associatedZone) {
        // Variables.
        String tableName;

        // Obtenemos el nombre de la tabla a la que se realiza la consulta en función del tipo
        // de elemento.
        if (moduleType == 200)
            tableName = DatabaseHelper.TableNames.MODULE_LOAD;
        else
            tableName = DatabaseHelper.TableNames.MODULE;

        // Type 200 is counted in ModuleLoad and every other type in Module. Both tables have the
        // same moduleType and associatedZone columns, so one where clause serves both. For
        // example, countModules(200, 3) counts ModuleLoad rows with moduleType 200 and
        // associatedZone 3. The cursor is declared outside the try so the finally block can close
        // it.
        Cursor consulta = null;

        try {
            // Obtenemos la consulta para recuperar la información de la base de datos.
            String[] camposConsultados = {DatabaseHelper.ElementNames.ID};
            // The values are bound as text. The INTEGER affinity of both columns converts them to
            // numbers before the comparison, so the bound '3' matches a stored 3.
            String[] selectionArgs = {String.valueOf(moduleType), String.valueOf(associatedZone)};
            // Only id is selected, because just the number of rows is used.
            String where = DatabaseHelper.ElementNames.MODULE_TYPE +"=? AND " +
                    DatabaseHelper.ElementNames.ASSOCIATED_ZONE +"=?";

            // Realizamos la consulta.
            consulta = database.query(tableName, camposConsultados, where, selectionArgs, null, null, null);

            // Verificamos que se ha podido realizar dicha consulta.
            if (consulta != null)
                return consulta.getCount();
            else
                return 0;
        }
        catch (Exception e) {
            // The finally block still closes the cursor after either return in this method.
            e.printStackTrace();
            // -1 marks a failed query, which is different from 0, meaning no matching rows.
            // Callers must check for -1 before using the result as a count.
            return -1;
        }
        finally {
            // Cerramos el cursor (si ese valor no se encuentra a nulo y no se encuentra cerrado).
            if ((consulta != null) && (!consulta.isClosed()))
                consulta.close();
        }
    } // countModules()

    /**
     * @brief
     * Obtiene el código de sincronización de los datos de la base de datos de la instalación.
     * @return int con el id de sincronización, o 0 si no existe o se produce un error.
     */
    public int getSynchronizationId() {
        // Variables.
        Cursor consulta = null;
        // 0 is returned for an empty General table, a failed query and a stored 0 alike. Callers
        // cannot tell these cases apart.
        int returnedSynchronizationId = 0;

        try {
            // Obtenemos la consulta para recuperar la información de la base de datos.
            String tableName = DatabaseHelper.TableNames.GENERAL;
            // There is no where clause and no ordering. If General holds several rows, which row's
            // value is read is not fixed.
            String[] camposConsultados = {DatabaseHelper.ElementNames.SYNCHRONIZATION_ID};
            String where = null;
            String[] selectionArgs = null;

            // Realizamos la consulta.
            consulta = database.query(tableName, camposConsultados, where, selectionArgs, null, null, null);
            // moveToFirst is false on an empty result, which leaves the default of 0 in place.
            boolean mover = consulta.moveToFirst();

            if (mover) {
                // Obtenemos los campos resultantes de la consulta a la base de datos.
                returnedSynchronizationId = consulta.getInt(0);
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        finally {
            // Cerramos el cursor (si ese valor no se encuentra a nulo y no se encuentra cerrado).
            if ((consulta != null) && (!consulta.isClosed()))
                consulta.close();
        }

        return returnedSynchronizationId;
    } // getSynchronizationId()

    /** Objeto que maneja la creación y actualización sobre la base de datos. */
    private static class DatabaseHelper extends SQLiteOpenHelper {
        /** Nombre de la base de datos. */
        private static final String DATABASE_NAME = "heatapp.db";

        /** Versión actual de la base de datos. */
        private static final int CURRENT_VERSION = 4;

        /** Clase que contiene los nombres de los campos de la base de datos. */
        public static class ElementNames {
            /** Identificador principal de varias de las tablas de la base de datos. */
            private static final String ID = "id";

            /* Camera Table */

            /** Nombre del campo de la tabla 'Camera' que guarda la activación por alarma. */
            private static final String ALARM_ACTIVATED = "alarmActivated";

            /** Nombre del campo de las tablas 'Camera' y 'RejectedCamera' que guarda el identificador del dispositivo. */
            private static final String DEVICE_ID = "deviceId";

            /** Nombre del campo de las tablas 'Camera' y 'RejectedCamera' que guarda la IP asociada a la cámara. */
            private static final String IP_ADDRESS = "ipAddress";

            /** Nombre del campo de la tabla 'Camera' que guarda si es válido. */
            private static final String IS_VALIDATED = "isValidated";

            /** Nombre del campo de las tablas 'Camera', 'Scene', 'SecurityModule', 'Zone' y 'ZoneLoad' que guarda el nombre. */
            public static final String NAME = "name";

            /** Nombre del campo de la tabla 'Camera' que guarda la contraseña de acceso. */
            private static final String PASSWORD = "pwd";

            /** Nombre del campo de las tablas 'Camera' y 'RejectedCamera' que guarda el puerto de acceso. */
            private static final String PORT = "port";

            /** Nombre del campo de las tablas 'Camera' y 'RejectedCamera' que guarda la versión de firmware. */
            public static final String SYSTEM_FIRMWARE = "systemFirmware";

            /** Nombre del campo de las tablas 'Camera' y 'RejectedCamera' que guarda la versión de la web. */
            private static final String WEB_VERSION = "webVersion";

            /* CameraEmail Table */

            /** Nombre del campo de la tabla 'CameraEmail' que guarda el email. */
            private static final String EMAIL = "email";

            /** Nombre del campo de las tablas 'CameraEmail' y 'CameraProgram' que guarda la cámara asociada. */
            private static final String ASSOCIATED_CAMERA = "associatedCamera";

            /** Nombre del campo de la tabla 'CameraEmail' que guarda el tipo de email. */
            public static final String TYPE = "type";

            /** Nombre del campo de la tabla 'CameraEmail' que guarda la contraseña del email. */
            public static final String PASSWORD_EMAIL = "password";

            /* CameraProgram Table */

            /** Nombre del campo de la tabla 'CameraProgram' que guarda la fecha de creación. */
            private static final String CREATION_DATE = "creationDate";

            /** Nombre del campo de la tabla 'CameraProgram' que guarda el estado del programa. */
            private static final String STATUS = "status";

            /* CameraProgramDay Table */

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda el comando para el primer bloque. */
            private static final String BLOCK_1_COMMAND = "block1Command";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de finalización del primer bloque. */
            private static final String BLOCK_1_FINISH = "block1Finish";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de inicio del primer bloque. */
            private static final String BLOCK_1_INIT = "block1Init";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda el comando para el segundo bloque. */
            private static final String BLOCK_2_COMMAND = "block2Command";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de finalización del segundo bloque. */
            private static final String BLOCK_2_FINISH = "block2Finish";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de inicio del segundo bloque. */
            private static final String BLOCK_2_INIT = "block2Init";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda el comando para el tercer bloque. */
            private static final String BLOCK_3_COMMAND = "block3Command";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de finalización del tercer bloque. */
            private static final String BLOCK_3_FINISH = "block3Finish";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de inicio del tercer bloque. */
            private static final String BLOCK_3_INIT = "block3Init";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda el comando para el cuarto bloque. */
            private static final String BLOCK_4_COMMAND = "block4Command";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de finalización del cuarto bloque. */
            private static final String BLOCK_4_FINISH = "block4Finish";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de inicio del cuarto bloque. */
            private static final String BLOCK_4_INIT = "block4Init";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda el comando para el quinto bloque. */
            private static final String BLOCK_5_COMMAND = "block5Command";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de finalización del quinto bloque. */
            private static final String BLOCK_5_FINISH = "block5Finish";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de inicio del quinto bloque. */
            private static final String BLOCK_5_INIT = "block5Init";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda el comando para el sexto bloque. */
            private static final String BLOCK_6_COMMAND = "block6Command";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de finalización del sexto bloque. */
            private static final String BLOCK_6_FINISH = "block6Finish";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda la hora de inicio del sexto bloque. */
            private static final String BLOCK_6_INIT = "block6Init";

            /** Nombre del campo de la tabla 'CameraProgramDay' que guarda el día de la semana. */
            private static final String DAY_OF_WEEK = "dayOfWeek";

            /* Favorites Table */

            /** Nombre del campo de la tabla 'Favorites' que guarda el comando del favorito. */
            public static final String COMMAND = "command";

            /** Nombre del campo de la tabla 'Favorites' que guarda la fecha del favorito. */
            public static final String DATE = "date";

            /** Nombre del campo de la tabla 'Favorites' que guarda el identificador del favorito. */
            public static final String FAVORITE_NUMBER = "favoriteNumber";

            /** Nombre del campo de varias tablas que guarda el tipo de módulo. */
            public static final String MODULE_TYPE = "moduleType";

            /** Nombre del campo de la tabla 'Favorites' que guarda si se encuentra asignado a varias zonas. */
            public static final String MULTIPLE_ZONES = "multipleZones";

            /** Nombre del campo de varias tablas que guarda la zona asociada. */
            public static final String ASSOCIATED_ZONE = "associatedZone";

            /* General Table */

            /** Nombre del campo de la tabla 'General' que guarda la fecha de instalación. */
            private static final String INSTALLATION_DATE = "instalationDate";

            /** Nombre del campo de la tabla 'General' que guarda el identificador A de la instalación. */
            private static final String INSTALLATION_ID_A = "instalationIdA";

            /** Nombre del campo de la tabla 'General' que guarda el identificador B de la instalación. */
            private static final String INSTALLATION_ID_B = "instalationIdB";

            /** Nombre del campo de la tabla 'General' que guarda el identificador U de la instalación. */
            private static final String INSTALLATION_ID_U = "instalationIdU";

            /** Nombre del campo de la tabla 'General' que guarda la contraseña de la instalación. */
            public static final String INSTALLATION_PASSWORD = "instalationPassword";

            /** Nombre del campo de la tabla 'General' que guarda el puerto. */
            private static final String MAIN_PORT = "mainPort";

            /** Nombre del campo de la tabla 'General' que guarda la URL al servidor. */
            private static final String MAIN_URL = "mainUrl";

            /** Nombre del campo de la tabla 'General' que guarda el servidor a usar. */
            private static final String NODE_SERVER_TO_USE = "nodeServerToUse";

            /** Nombre del campo de la tabla 'General' que guarda el G/W para acceder. */
            public static final String MAIN_GATEWAY = "mainGateway";

            /** Nombre del campo de la tabla 'General' que guarda la máscara de la subred. */
            public static final String MAIN_MASK = "mainMask";

            /** Nombre del campo de la tabla 'General' que guarda el id de programas de cargas. */
            private static final String PROGRAMS_CARGAS_SYNC_ID = "programsCargasSyncId";

            /** Nombre del campo de la tabla 'General' que guarda el id de programas de clima. */
            private static final String PROGRAMS_CLIMA_SYNC_ID = "programsClimaSyncId";

            /** Nombre del campo de la tabla 'General' que guarda el id de programas de luces. */
            private static final String PROGRAMS_LUCES_SYNC_ID = "programsLucesSyncId";

            /** Nombre del campo de la tabla 'General' que guarda el id de programas de persianas. */
            private static final String PROGRAMS_PERSIANAS_SYNC_ID = "programsPersianasSyncId";

            /** Nombre del campo de la tabla 'General' que indica si las notificaciones push están o no activas. */
            public static final String PUSH_NOTIFICATIONS_ACTIVE = "pushNotificationsActive";

            /** Nombre del campo de la tabla 'General' que indica si se requiere o no contraseña en configuración. */
            public static final String REQUEST_PASS_IN_CONFIGURATION = "requestPasswdInConfiguration";

            /** Nombre del campo de la tabla 'General' que indica si se requiere o no contraseña en la configuración de módulos. */
            public static final String REQUEST_PASS_IN_MODULE_CONF = "requestPasswdInModuleConf";

            /** Nombre del campo de la tabla 'General' que indica si se requiere o no contraseña en la configuración de escenas. */
            public static final String REQUEST_PASS_IN_SCENE_CONF = "requestPasswdInSceneConf";

            /** Nombre del campo de la tabla 'General' que indica si se requiere o no contraseña en la configuración de sensores. */
            public static final String REQUEST_PASS_IN_SENSOR_CONF = "requestPasswdInSensorConf";

            /** Nombre del campo de la tabla 'General' que indica si se requiere o no contraseña en la activación de la seguridad. */
            public static final String REQUEST_PASS_IN_SECURITY_ACTIVATION = "requestPasswdInSecurityActivation";

            /** Nombre del campo de la tabla 'General' que indica si las notificaciones SMS están o no activas. */
            public static final String SMS_NOTIFICATIONS_ACTIVE = "smsNotificationsActive";

            /** Nombre del campo de la tabla 'General' que indica el identificador de sincronización. */
            public static final String SYNCHRONIZATION_ID = "synchronizationId";

            /* LastProgramBlock Table */

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda el comando para el primer bloque. */
            private static final String BLOCK1_COMMAND = "block1Command";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de inicio del primer bloque. */
            private static final String BLOCK1_INIT = "block1Init";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de finalización del primer bloque. */
            private static final String BLOCK1_FINISH = "block1Finish";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda el comando para el segundo bloque. */
            private static final String BLOCK2_COMMAND = "block2Command";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de inicio del segundo bloque. */
            private static final String BLOCK2_INIT = "block2Init";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de finalización del segundo bloque. */
            private static final String BLOCK2_FINISH = "block2Finish";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda el comando para el tercer bloque. */
            private static final String BLOCK3_COMMAND = "block3Command";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de inicio del tercer bloque. */
            private static final String BLOCK3_INIT = "block3Init";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de finalización del tercer bloque. */
            private static final String BLOCK3_FINISH = "block3Finish";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda el comando para el cuarto bloque. */
            private static final String BLOCK4_COMMAND = "block4Command";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de inicio del cuarto bloque. */
            private static final String BLOCK4_INIT = "block4Init";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de finalización del cuarto bloque. */
            private static final String BLOCK4_FINISH = "block4Finish";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda el comando para el quinto bloque. */
            private static final String BLOCK5_COMMAND = "block5Command";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de inicio del quinto bloque. */
            private static final String BLOCK5_INIT = "block5Init";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de finalización del quinto bloque. */
            private static final String BLOCK5_FINISH = "block5Finish";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda el comando para el sexto bloque. */
            private static final String BLOCK6_COMMAND = "block6Command";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de inicio del sexto bloque. */
            private static final String BLOCK6_INIT = "block6Init";

            /** Nombre del campo de la tabla 'LastProgramBlock' que guarda la hora de finalización del sexto bloque. */
            private static final String BLOCK6_FINISH = "block6Finish";

            /** Nombre del campo de las tablas 'LastProgramBlock', 'Program' y 'ProgramLoad' que guarda el tipo de programa. */
            private static final String PROGRAM_TYPE = "programType";

            /* Module Table */

            /** Nombre del campo de la tabla 'Module' que guarda la fecha de vinculación del módulo. */
            private static final String LINKDATE = "linkDate";

            /* ProgramDayDB Table */

            /** Nombre del campo de la tabla 'ProgramDayDB' que guarda el día de la semana. */
            private static final String DAY_OF_THE_WEEK = "dayOfWeek";

            /** Nombre del campo de las tablas 'ProgramDayDB' y 'CameraProgramDay' que guarda el programa asociado. */
            private static final String ASSOCIATED_PROGRAM = "associatedProgram";

            /** Nombre del campo de la tabla 'ProgramLoadDayDB' que guarda el programa asociado. */
            private static final String ASSOCIATED_PROGRAM_LOAD = "associatedProgramLoad";

            /* ProgramLoad and Program Table */

            /** Nombre del campo de la tabla 'ProgramLoad' y 'Program' que guarda la fecha de creación. */
            private static final String CREATIONDATE = "creationDate";

            /** Nombre del campo de la tabla 'ProgramLoad' que guarda la zona asociada a la carga de programas. */
            public static final String ASSOCIATED_ZONE_LOAD = "associatedZoneLoad";

            /* Scene Table */

            /** Nombre del campo de la tabla 'Scene' que guarda el id escena general. */
            private static final String IDENTIFIER_GENERAL_SCENE = "identifierGeneralScene";

            /** Nombre del campo de la tabla 'Scene' que guarda el tipo de escena. */
            public static final String SCENE_TYPE = "sceneType";

            /* SceneItem and SceneItemLoad Table */

            /** Nombre del campo de la tabla 'SceneItem' y 'SceneItemLoad' que guarda un valor. */
            public static final String VALUE = "value";

            /** Nombre del campo de la tabla 'SceneItem' que guarda la escena asociada. */
            private static final String ASSOCIATED_SCENE = "associatedScene";

            /** Nombre del campo de la tabla 'SceneItemLoad' que guarda la escena asociada. */
            private static final String ASSOCIATED_SCENE_LOAD = "associatedScene";

            /* SecurityModule Table */

            /** Nombre del campo de la tabla 'SecurityModule' que guarda el estado del módulo. */
            private static final String STATE = "state";

            /* Zone and ZoneLoad Table */

            /** Nombre del campo de las tablas 'Zone' y 'ZoneLoad' que guarda el identificador de la zona. */
            private static final String IDENTIFIER = "identifier";
        }

        /** Clase que contiene los nombres de las tablas de la base de datos. */
        public static class TableNames {
            /** Nombre de la tabla que guarda los datos de las cámaras. */
            public static final String CAMERA = "Camera";

            /** Nombre de la tabla que guarda los emails de las cámaras. */
            public static final String CAMERA_EMAIL = "CameraEmail";

            /** Nombre de la tabla que guarda los programas de las cámaras. */
            public static final String CAMERA_PROGRAM = "CameraProgram";

            /** Nombre de la tabla que guarda los programas diarios de las cámaras. */
            public static final String CAMERA_PROGRAM_DAY = "CameraProgramDay";

            /** Nombre de la tabla que guarda los favoritos. */
            public static final String FAVORITES = "Favorites";

            /** Nombre de la tabla que guarda los datos de carga de los favoritos. */
            public static final String FAVORITES_LOAD = "FavoritesLoad";

            /** Nombre de la tabla que guarda los datos generales de la instalación. */
            public static final String GENERAL= "General";

            /** Nombre de la tabla que guarda los últimos bloques de programa. */
            public static final String LAST_PROGRAM_BLOCK = "LastProgramBlock";

            /** Nombre de la tabla que guarda la información los módulos instalados. */
            public static final String MODULE = "Module";

            /** Nombre de la tabla que guarda los módulos cargados. */
            public static final String MODULE_LOAD = "ModuleLoad";

            /** Nombre de la tabla que guarda la información de los programas. */
            public static final String PROGRAM = "Program";

            /** Nombre de la tabla que guarda la información de los programas de los días. */
            public static final String PROGRAM_DAY_DB = "ProgramDayDB";

            /** Nombre de la tabla que guarda información de programas de los elementos de una zona. */
            public static final String PROGRAM_LOAD = "ProgramLoad";

            /** Nombre de la tabla que guarda información de los programas diarios de los elementos de una zona. */
            public static final String PROGRAM_LOAD_DAY_DB = "ProgramLoadDayDB";

            /** Nombre de la tabla que guarda las cámaras rechazadas. */
            public static final String REJECTED_CAMERA = "RejectedCamera";

            /** Nombre de la tabla que guarda las escenas de la instalación. */
            public static final String SCENE = "Scene";

            /** Nombre de la tabla que guarda los estados de los módulos en las escenas. */
            public static final String SCENE_ITEM = "SceneItem";

            /** Nombre de la tabla que guarda los estados de los módulos en las escenas vinculadas a una zona. */
            public static final String SCENE_ITEM_LOAD = "SceneItemLoad";

            /** Nombre de la tabla que guarda los módulos de seguridad de la instalación. */
            public static final String SECURITY_MODULE = "SecurityModule";

            /** Nombre de la tabla que guarda las zonas de la instalación. */
            public static final String ZONE = "Zone";

            /** Nombre de la tabla que guarda información de las zonas. */
            public static final String ZONE_LOAD = "ZoneLoad";
        }

        /**
         * @brief
         * Constructor principal de la instancia del gestor de la base de datos.
         * @arg Context context contexto que hace la llamada.
         */
        DatabaseHelper(Context context) {
            // The null factory selects the default cursor factory. CURRENT_VERSION is compared
            // with the version stored in the file when the database is first opened, which happens
            // in the HeatAppDatabase constructor. A new file runs onCreate, and a lower stored
            // version runs onUpgrade.
            super(context, DATABASE_NAME, null, CURRENT_VERSION);
        } // DatabaseHelper()

        /**
         * @brief
         * Se ejecuta en el momento de la creación de la base de datos.
         */
        @Override
        public void onCreate(SQLiteDatabase database) {
            // Creamos todas las tablas de la base de datos.
            createTables(database);
        } // onCreate()

        /**
         * @brief
         * Accede a la base de datos y lleva a cabo las actualizaciones necesarias dependiendo de los
         * números de versión indicados a la llamada del método.
         */
        @Override
        public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
            // Variables.
            String logTag = "OpenHelper";

            Log.i(logTag, "Versión vieja:" + oldVersion + ". Versión nueva: " + newVersion);

            // The cases have no break on purpose. An upgrade enters at the case for the stored
            // version and falls through every later step, so going from 1 to 4 runs the steps for
            // 1, 2 and 3 in that order. A stored version with no matching case does nothing here.
            // SQLiteOpenHelper runs this method inside a transaction and records the new version
            // only if the method returns without throwing. A failing statement therefore leaves
            // the file at its old version with none of these changes applied.
            switch (oldVersion) {
                // Version 1 files have none of the five camera tables, so they are created here
                // with the current layout. These CREATE TABLE statements have no IF NOT EXISTS, so
                // they throw if a table is already there. After that, synchronizationId is lowered
                // by one in every General row, so 57 becomes 56, and a NULL stays NULL under SQL
                // arithmetic.
                case 1:
                    // Creamos las tablas de cámaras.
                    createCameraTable(database);
                    createCameraEmailTable(database);
                    createCameraProgramTable(database);
                    createCameraProgramDayTable(database);
                    createRejectedCameraTable(database);

                    // Decrementamos el identificador de sincronización.
                    database.execSQL("UPDATE " + TableNames.GENERAL + " SET " +
                            ElementNames.SYNCHRONIZATION_ID + " = " +
                            ElementNames.SYNCHRONIZATION_ID + " - 1");

                    // La tabla CameraEmail recién creada ya incluye las columnas de tipo y contraseña.

                case 2:
                    // Añadimos a la tabla CameraEmail existente el tipo y la contraseña.
                    if (oldVersion == 2) {
                        // The guard limits these statements to files that were really at version
                        // 2. When execution falls through from case 1, CameraEmail has just been
                        // created with the type and password columns already in it. Adding a
                        // column that already exists makes SQLite throw, which would abort the
                        // whole upgrade. Rows already in the table get type 0 from the default and
                        // a NULL password.
                        database.execSQL("ALTER TABLE " + TableNames.CAMERA_EMAIL + " ADD COLUMN " +
                                ElementNames.TYPE + " INTEGER DEFAULT 0");
                        database.execSQL("ALTER TABLE " + TableNames.CAMERA_EMAIL + " ADD COLUMN " +
                                ElementNames.PASSWORD_EMAIL + " TEXT");
                    }

                // This step runs for every stored version from 1 to 3. Existing General rows read
                // NULL in the three new columns. The types here (TEXT, TEXT, INTEGER) must stay
                // the same as in createGeneralTable. A fresh install gets these columns from
                // onCreate and never passes through this step.
                case 3:
                    // Actualización para la versión 4:
                    database.execSQL("ALTER TABLE " + TableNames.GENERAL + " ADD COLUMN " +
                            ElementNames.MAIN_GATEWAY + " TEXT");
                    database.execSQL("ALTER TABLE " + TableNames.GENERAL + " ADD COLUMN " +
                            ElementNames.MAIN_MASK + " TEXT");
                    database.execSQL("ALTER TABLE " + TableNames.GENERAL + " ADD COLUMN " +
                            ElementNames.NODE_SERVER_TO_USE + " INTEGER");
                    // This is the only break in the chain. A step for a later version goes after
                    // these statements, with this break moved below it and CURRENT_VERSION raised
                    // to match.
                    break;
            }
        } // onUpgrade()

        /**
         * @brief
         * Creación de todas las tablas de la base de datos.
         * @return true si todas las tablas se han creado, false si se produce un error.
         */
        private boolean createTables(SQLiteDatabase database) {
            boolean resultado = false;

            // The tables are created in one go without IF NOT EXISTS, so this only works on an
            // empty file. Tables added in later versions are also created by onUpgrade for
            // existing files. The first SQLiteException stops the sequence, and the tables created
            // before it remain. The result is true only when all 21 statements ran.
            try {
                // Creamos las tablas.
                createCameraTable(database);
                createCameraEmailTable(database);
                createCameraProgramTable(database);
                createCameraProgramDayTable(database);
                createFavoritesTable(database);
                createFavoritesLoadTable(database);
                createGeneralTable(database);
                createLastProgramBlockTable(database);
                createModuleTable(database);
                createModuleLoadTable(database);
                createProgramTable(database);
                createProgramDayDBTable(database);
                createProgramLoadTable(database);
                createProgramLoadDayDBTable(database);
                createRejectedCameraTable(database);
                createSceneTable(database);
                createSceneItemTable(database);
                createSceneItemLoadTable(database);
                createSecurityModuleTable(database);
                createZoneTable(database);
                createZoneLoadTable(database);

                resultado = true;
            }
            catch (SQLiteException sqlEx) {
                // Indicamos la aparición de la excepción.
                resultado = false;
            }

            return resultado;
        } // createTables()

        /**
         * Columns marked NOT NULL must be supplied on insert, or the insert fails. Only deviceId,
         * systemFirmware and webVersion may be left out. id is INTEGER PRIMARY KEY, which makes it
         * an alias of SQLite's rowid, so an insert without an id gets one assigned. Upgrades from
         * version 1 create this same layout, so a change here reaches both paths.
         */
        private void createCameraTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.CAMERA + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.ALARM_ACTIVATED + " INTEGER NOT NULL, " +
                    ElementNames.DEVICE_ID + " TEXT, " +
                    ElementNames.IP_ADDRESS + " TEXT NOT NULL, " +
                    ElementNames.IS_VALIDATED + " INTEGER NOT NULL, " +
                    ElementNames.NAME + " TEXT NOT NULL, " +
                    ElementNames.PASSWORD + " TEXT NOT NULL, " +
                    ElementNames.PORT + " INTEGER NOT NULL, " +
                    ElementNames.SYSTEM_FIRMWARE + " TEXT,  " +
                    ElementNames.WEB_VERSION + " TEXT, " +
                    ElementNames.ASSOCIATED_ZONE+ " INTEGER NOT NULL)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createCameraTable()

        /**
         * The type default of 0 and the TEXT password match the columns added in case 2 of
         * onUpgrade. A table made by either path therefore has the same shape. associatedCamera is
         * stored as TEXT, here and in CameraProgram.
         */
        private void createCameraEmailTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.CAMERA_EMAIL + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.EMAIL + " TEXT NOT NULL, " +
                    ElementNames.ASSOCIATED_CAMERA + " TEXT NOT NULL, " +
                    ElementNames.TYPE + " INTEGER DEFAULT 0, " +
                    ElementNames.PASSWORD_EMAIL+ " TEXT)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createCameraEmailTable()

        private void createCameraProgramTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.CAMERA_PROGRAM + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.CREATION_DATE + " TEXT, " +
                    ElementNames.STATUS + " INTEGER NOT NULL, " +
                    ElementNames.ASSOCIATED_CAMERA + " TEXT NOT NULL)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createCameraProgramTable()

        /**
         * The table holds six blocks, each with a command, a start and a finish column. Each
         * column defaults to -1, so a block that was never written reads -1 rather than NULL.
         * dayOfWeek and associatedProgram are required. ProgramDayDB and ProgramLoadDayDB use the
         * same block column names.
         */
        private void createCameraProgramDayTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.CAMERA_PROGRAM_DAY + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.BLOCK_1_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_1_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_1_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_2_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_2_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_2_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_3_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_3_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_3_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_4_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_4_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_4_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_5_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_5_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_5_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_6_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_6_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_6_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.DAY_OF_WEEK + " INTEGER NOT NULL, " +
                    ElementNames.ASSOCIATED_PROGRAM + " INTEGER NOT NULL)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createCameraProgramDayTable()

        private void createFavoritesTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.FAVORITES + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.COMMAND + " INTEGER, " +
                    ElementNames.DATE + " TEXT, " +
                    ElementNames.FAVORITE_NUMBER + " INTEGER, " +
                    ElementNames.MODULE_TYPE + " INTEGER, " +
                    ElementNames.MULTIPLE_ZONES + " INTEGER, " +
                    ElementNames.ASSOCIATED_ZONE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createFavoritesTable()

        /**
         * This table has the same columns as Favorites except moduleType.
         */
        private void createFavoritesLoadTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.FAVORITES_LOAD + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.COMMAND + " INTEGER, " +
                    ElementNames.DATE + " TEXT, " +
                    ElementNames.FAVORITE_NUMBER + " INTEGER, " +
                    ElementNames.MULTIPLE_ZONES + " INTEGER, " +
                    ElementNames.ASSOCIATED_ZONE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createFavoritesLoadTable()

        /**
         * mainGateway, mainMask and nodeServerToUse must keep the same types as the columns added
         * in case 3 of onUpgrade. getSynchronizationId reads synchronizationId from this table.
         */
        private void createGeneralTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.GENERAL + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.INSTALLATION_DATE + " TEXT, " +
                    ElementNames.INSTALLATION_ID_A + " INTEGER, " +
                    ElementNames.INSTALLATION_ID_B + " INTEGER, " +
                    ElementNames.INSTALLATION_ID_U + " INTEGER, " +
                    ElementNames.INSTALLATION_PASSWORD + " TEXT, " +
                    ElementNames.MAIN_PORT + " INTEGER, " +
                    ElementNames.MAIN_URL + " TEXT, " +
                    ElementNames.NODE_SERVER_TO_USE + " INTEGER, " +
                    ElementNames.MAIN_GATEWAY + " TEXT, " +
                    ElementNames.MAIN_MASK + " TEXT, " +
                    ElementNames.PROGRAMS_CARGAS_SYNC_ID + " INTEGER, " +
                    ElementNames.PROGRAMS_CLIMA_SYNC_ID + " INTEGER, " +
                    ElementNames.PROGRAMS_LUCES_SYNC_ID + " INTEGER, " +
                    ElementNames.PROGRAMS_PERSIANAS_SYNC_ID + " INTEGER, " +
                    ElementNames.PUSH_NOTIFICATIONS_ACTIVE + " INTEGER, " +
                    ElementNames.REQUEST_PASS_IN_CONFIGURATION + " INTEGER, " +
                    ElementNames.REQUEST_PASS_IN_MODULE_CONF + " INTEGER, " +
                    ElementNames.REQUEST_PASS_IN_SCENE_CONF + " INTEGER, " +
                    ElementNames.REQUEST_PASS_IN_SENSOR_CONF + " INTEGER, " +
                    ElementNames.REQUEST_PASS_IN_SECURITY_ACTIVATION + " INTEGER, " +
                    ElementNames.SMS_NOTIFICATIONS_ACTIVE + " INTEGER, " +
                    ElementNames.SYNCHRONIZATION_ID + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createGeneralTable()

        /**
         * The BLOCKn constants hold the same strings as the BLOCK_n constants, so these column
         * names match the program-day tables. This table has programType and no day or
         * parent-program column.
         */
        private void createLastProgramBlockTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.LAST_PROGRAM_BLOCK + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.BLOCK1_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK1_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK1_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK2_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK2_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK2_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK3_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK3_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK3_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK4_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK4_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK4_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK5_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK5_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK5_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK6_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK6_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK6_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.PROGRAM_TYPE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createLastProgramBlockTable()

        /**
         * Module and ModuleLoad must keep identical moduleType and associatedZone columns.
         * countModules queries either table with the same where clause.
         */
        private void createModuleTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.MODULE + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.LINKDATE + " INTEGER, " +
                    ElementNames.MODULE_TYPE + " INTEGER, " +
                    ElementNames.ASSOCIATED_ZONE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createModuleTable()

        private void createModuleLoadTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.MODULE_LOAD + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.LINKDATE + " INTEGER, " +
                    ElementNames.MODULE_TYPE + " INTEGER, " +
                    ElementNames.ASSOCIATED_ZONE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createModuleLoadTable()

        private void createProgramTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.PROGRAM + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.CREATIONDATE + " TEXT, " +
                    ElementNames.PROGRAM_TYPE + " INTEGER, " +
                    ElementNames.STATUS + " INTEGER, " +
                    ElementNames.ASSOCIATED_ZONE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createProgramTable()

        private void createProgramDayDBTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.PROGRAM_DAY_DB + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.BLOCK_1_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_1_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_1_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_2_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_2_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_2_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_3_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_3_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_3_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_4_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_4_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_4_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_5_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_5_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_5_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_6_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_6_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_6_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.DAY_OF_THE_WEEK + " INTEGER, " +
                    ElementNames.ASSOCIATED_PROGRAM + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createProgramDayDBTable()

        /**
         * This table links to its zone through associatedZoneLoad, whereas Program uses
         * associatedZone.
         */
        private void createProgramLoadTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.PROGRAM_LOAD + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.CREATIONDATE + " TEXT, " +
                    ElementNames.PROGRAM_TYPE + " INTEGER, " +
                    ElementNames.STATUS + " INTEGER, " +
                    ElementNames.ASSOCIATED_ZONE_LOAD + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createProgramLoadTable()

        /**
         * The link to the parent program is associatedProgramLoad, unlike associatedProgram in
         * ProgramDayDB.
         */
        private void createProgramLoadDayDBTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.PROGRAM_LOAD_DAY_DB + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.BLOCK_1_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_1_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_1_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_2_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_2_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_2_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_3_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_3_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_3_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_4_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_4_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_4_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_5_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_5_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_5_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_6_COMMAND + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_6_INIT + " INTEGER DEFAULT -1, " +
                    ElementNames.BLOCK_6_FINISH + " INTEGER DEFAULT -1, " +
                    ElementNames.DAY_OF_THE_WEEK + " INTEGER, " +
                    ElementNames.ASSOCIATED_PROGRAM_LOAD + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createProgramLoadDayDBTable()

        /**
         * deviceId is required here, while Camera allows it to be NULL. This table has no zone
         * column.
         */
        private void createRejectedCameraTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.REJECTED_CAMERA + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.DEVICE_ID + " TEXT NOT NULL, " +
                    ElementNames.IP_ADDRESS + " TEXT NOT NULL, " +
                    ElementNames.PORT + " INTEGER NOT NULL, " +
                    ElementNames.SYSTEM_FIRMWARE + " TEXT, " +
                    ElementNames.WEB_VERSION + " TEXT)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createRejectedCameraTable()

        /**
         * @brief
         * Crea la tabla para guardar las escenas.
         */
        private void createSceneTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.SCENE + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.IDENTIFIER_GENERAL_SCENE + " INTEGER, " +
                    ElementNames.NAME + " TEXT, " +
                    ElementNames.SCENE_TYPE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createSceneTable()

        /**
         * @brief
         * Crea la tabla para guardar los ítems de las escenas.
         */
        private void createSceneItemTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.SCENE_ITEM + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.MODULE_TYPE + " INTEGER, " +
                    ElementNames.VALUE + " INTEGER, " +
                    ElementNames.ASSOCIATED_SCENE + " INTEGER, " +
                    ElementNames.ASSOCIATED_ZONE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createSceneItemTable()

        /**
         * @brief
         * Crea la tabla para guardar los ítems de las escenas vinculadas.
         */
        private void createSceneItemLoadTable(SQLiteDatabase database){
            // ASSOCIATED_SCENE_LOAD holds the same string as ASSOCIATED_SCENE, so this column is
            // named associatedScene, as in SceneItem.
            String sql = "CREATE TABLE " + TableNames.SCENE_ITEM_LOAD + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.MODULE_TYPE + " INTEGER, " +
                    ElementNames.VALUE + " INTEGER, " +
                    ElementNames.ASSOCIATED_SCENE_LOAD + " INTEGER, " +
                    ElementNames.ASSOCIATED_ZONE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createSceneItemLoadTable()

        private void createSecurityModuleTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.SECURITY_MODULE + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.MODULE_TYPE + " INTEGER, " +
                    ElementNames.NAME + " TEXT, " +
                    ElementNames.STATE + " INTEGER, " +
                    ElementNames.ASSOCIATED_ZONE + " INTEGER)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createSecurityModuleTable()

        /**
         * @brief
         * Crea la tabla para guardar las zonas.
         */
        private void createZoneTable(SQLiteDatabase database) {
            // CREATION_DATE and CREATIONDATE hold the same string, so Zone, ZoneLoad, Program,
            // ProgramLoad and CameraProgram all name the column creationDate. Zone and ZoneLoad
            // have identical layouts.
            String sql = "CREATE TABLE " + TableNames.ZONE + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.IDENTIFIER + " INTEGER, " +
                    ElementNames.CREATION_DATE + " TEXT, " +
                    ElementNames.NAME + " TEXT)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createZoneTable()

        /**
         * @brief
         * Crea la tabla para guardar las zonas cargadas.
         */
        private void createZoneLoadTable(SQLiteDatabase database) {
            String sql = "CREATE TABLE " + TableNames.ZONE_LOAD + " (" +
                    ElementNames.ID + " INTEGER PRIMARY KEY, " +
                    ElementNames.IDENTIFIER + " INTEGER, " +
                    ElementNames.CREATION_DATE + " TEXT, " +
                    ElementNames.NAME + " TEXT)";

            // Realizar la creación.
            database.execSQL(sql);
        } // createZoneLoadTable()
    } // DatabaseHelper class
} // HeatAppDatabase class
