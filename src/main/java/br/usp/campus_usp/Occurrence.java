/*
 * Value object for one map occurrence, filled through setters; being Serializable lets it travel
 * in an Intent extra or a Bundle.
 */
package br.usp.campus_usp;

import java.io.Serializable;

/**
 * Uma ocorrência do mapa, como listarOcorrencias a devolve.
 */
public class Occurrence implements Serializable {

    private String idOccurrence;
    /**
     * Date and time are kept as the separate strings set on the object, with no parsing or
     * validation here.
     */
    private String date;
    private String time;
    private double latitude;
    private double longitude;
    private String name;
    /**
     * The occurrence type code is held as a String, unlike the int type codes that
     * SegurancaActivity sends.
     */
    private String naturezaId;

    public void setIdOccurrence(String idOccurrence) {
        this.idOccurrence = idOccurrence;
    }

    public String getDate() {
        return date;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public double getLatitude() {
        return latitude;
    }

    public void setLatitude(double latitude) {
        this.latitude = latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public void setLongitude(double longitude) {
        this.longitude = longitude;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNaturezaId() {
        return naturezaId;
    }

    public void setNaturezaId(String naturezaId) {
        this.naturezaId = naturezaId;
    }
}
