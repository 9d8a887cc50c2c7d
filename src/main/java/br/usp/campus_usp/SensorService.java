/*
 * Contract for a timed sensor service that is started, queried and stopped.
 */
package br.usp.campus_usp;

public interface SensorService
{
    void start(long timeLength);

    long getRemainingTime();
    long getLengthTime();
    void stop();
}
