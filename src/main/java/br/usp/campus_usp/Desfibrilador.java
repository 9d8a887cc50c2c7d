/*
 * Mutable record for one defibrillator, filled field by field through its setters and read for its
 * position and place text.
 */
package br.usp.campus_usp;

/**
 * Um desfibrilador de um campus, como listarDesfibriladores o devolve.
 */
public class Desfibrilador {

    private String id;
    private String textoLocal;
    private double latitude;
    private double longitude;
    /**
     * Kept as a String, unlike Campus, which holds its id as an int.
     */
    private String campusId;

    public void setId(String id) {
        this.id = id;
    }

    public String getTextoLocal() {
        return textoLocal;
    }

    public void setTextoLocal(String textoLocal) {
        this.textoLocal = textoLocal;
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

    public void setCampusId(String campusId) {
        this.campusId = campusId;
    }
}
