package uk.co.pelverex.heatapp;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

/**
 * @brief
 * Esta clase controla los estados de las activities de la aplicación.
 * Implementa la interfaz ActivityLifecycleCallbacks.
 *
 */
public class ActivityLifecycleTracker implements Application.ActivityLifecycleCallbacks {

    /** Referencia al singleton de la clase. */
    private static ActivityLifecycleTracker instance;

    /** Indica si la aplicación ha pasado a segundo plano. */
    private static boolean inBackground = false;

    /** Contiene el número de veces que se ha llamado al método onActivityStarted. */
    private int startedCount = 0;

    /** Contiene el número de veces que se ha llamado al método onActivityResumed. */
    private int resumedCount = 0;

    /** Contiene el número de veces que se ha llamado al método onActivityStopped. */
    private int stoppedCount = 0;

    /** Contiene el número de veces que se ha llamado al método onActivityPaused. */
    private int pausedCount = 0;

    /**
     * @brief
     * Obtiene la instancia del singleton. La primera vez la crea y la registra en la aplicación
     * para recibir los eventos del ciclo de vida de las activities.
     * @arg Application application
     */
    public static ActivityLifecycleTracker getInstance(Application application) {
        if (instance == null) {
            instance = new ActivityLifecycleTracker();
            // Registration happens only with the first Application passed in. Later calls return
            // that same instance and ignore their argument.
            application.registerActivityLifecycleCallbacks(instance);
        }

        return instance;
    } // getInstance()

    /**
     * @brief
     * Indica si la aplicación ha pasado a segundo plano.
     */
    public static boolean isInBackground() {
        // This flag is static, so it can be read before getInstance has been called. It stays
        // false until the first stop event.
        return inBackground;
    } // isInBackground()

    /**
     * @brief
     * Desactiva el indicador de segundo plano.
     */
    public static void resetBackgroundFlag() {
        inBackground = false;
    } // resetBackgroundFlag()

    /**
     * @brief
     * Incrementa el contador pausedCount en 1.
     */
    @Override
    public void onActivityPaused(Activity activity) {
        pausedCount++;
    } // onActivityPaused()

    /**
     * @brief
     * Incrementa el contador resumedCount en 1.
     */
    @Override
    public void onActivityResumed(Activity activity) {
        resumedCount++;
    } // onActivityResumed()

    /**
     * @brief
     * Incrementa el contador startedCount en 1.
     */
    @Override
    public void onActivityStarted(Activity activity) {
        startedCount++;
    } // onActivityStarted()

    /**
     * @brief
     * Incrementa el contador stoppedCount y marca la aplicación en segundo plano cuando se han
     * detenido tantas activities como se han iniciado.
     */
    @Override
    public void onActivityStopped(Activity activity) {
        stoppedCount++;
        // The counts only ever grow, so the flag is set once the stops catch up with the starts.
        // After two starts and one stop it stays false. The second stop gives 2 <= 2 and sets it.
        // A stop for a rotation (the new instance starts next) does not set it.
        if (startedCount <= stoppedCount && !activity.isChangingConfigurations()) {
            // Later starts do not clear the flag; only resetBackgroundFlag does.
            inBackground = true;
        }
    } // onActivityStopped()

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    } // onActivityCreated()

    @Override
    public void onActivityDestroyed(Activity activity) {
    } // onActivityDestroyed()

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    } // onActivitySaveInstanceState()
} // ActivityLifecycleTracker class
