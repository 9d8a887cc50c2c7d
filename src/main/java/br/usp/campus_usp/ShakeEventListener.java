/*
 * Turns accelerometer readings into shake callbacks. Each reading's magnitude is divided by
 * standard gravity and readings under 2.5 g are ignored. Three strong readings within one second
 * fire onShake once and reset the count. The peak count and window start are kept between
 * readings.
 */
package br.usp.campus_usp;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.SystemClock;

/**
 * Reconhece uma sacudida no acelerômetro: PICOS_MINIMOS leituras acima de FORCA_G_MINIMA vezes a
 * gravidade dentro de JANELA_MS. Movimento comum não passa do limiar.
 */
public class ShakeEventListener implements SensorEventListener {

    public interface OnShakeListener {
        void onShake();
    }

    private static final float FORCA_G_MINIMA = 2.5f;
    private static final int PICOS_MINIMOS = 3;
    private static final long JANELA_MS = 1000;

    private OnShakeListener mShakeListener;
    private int mPicos;
    private long mInicioJanela;

    public void setOnShakeListener(OnShakeListener listener) {
        mShakeListener = listener;
    }

    @Override
    public void onSensorChanged(SensorEvent event) {
        float x = event.values[0];
        float y = event.values[1];
        float z = event.values[2];
        // Example: (0, 0, 9.81) gives about 1 g and is ignored; (20, 15, 9.81) gives about 26.9 /
        // 9.81 ≈ 2.7 g and counts as a peak.
        double forcaG = Math.sqrt(x * x + y * y + z * z) / SensorManager.GRAVITY_EARTH;
        if (forcaG < FORCA_G_MINIMA) {
            return;
        }
        long agora = SystemClock.uptimeMillis();
        // A window opens at the first peak, or when more than 1000 ms passed since the window
        // began; earlier peaks are dropped. The window is fixed at its first peak, not sliding.
        if (mPicos == 0 || agora - mInicioJanela > JANELA_MS) {
            mInicioJanela = agora;
            mPicos = 0;
        }
        mPicos++;
        if (mPicos >= PICOS_MINIMOS) {
            // Reset so a continued shake needs three fresh peaks before the next callback.
            mPicos = 0;
            if (mShakeListener != null) {
                mShakeListener.onShake();
            }
        }
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
}
