package br.usp.campus_usp;

/**
 * Contract reached through SensorBinder.getServico by a bound client.
 */
public interface SensorService
{
    void start(long loop_mls);

    long getElapsedTime();
    long getLenghtTime();
    void stop();
}
