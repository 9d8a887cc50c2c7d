package br.usp.campus_usp;

import android.os.Binder;

/**
 * Acoplador entre atividade e o servico de sensor
 */
public class SensorBinder
        extends
        Binder
{
    private SensorService mServico = null;

    /**
     * Holds the service so a bound client can call it directly. This works only within the same
     * process.
     */
    public SensorBinder(SensorService servico)
    {
        mServico = servico;
    }

    public SensorService getServico()
    {
        return mServico;
    }
}
