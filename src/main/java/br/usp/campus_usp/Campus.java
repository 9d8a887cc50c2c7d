/*
 * Immutable holder for one campus, built by DataModel.setListCampus from the listarCampus JSON.
 * Its center point feeds the nearest-campus search, and its polygon feeds the area test run before
 * an occurrence is registered.
 */
package br.usp.campus_usp;

import java.util.List;

/**
 * Um campus da lista do servidor: a área é um polígono de pares {latitude, longitude}, e
 * servicoPrefeitura é 0 na capital e 1 no interior.
 */
public class Campus {

    private final int campusId;
    private final String campusName;
    private final String campusPhone;
    /**
     * Latitude and longitude here are the campus center, the point DataModel measures distance to
     * when it picks the closest campus.
     */
    private final double latitude;
    private final double longitude;
    private final int servicoPrefeitura;
    /**
     * Stored as passed, not copied. An empty list puts every point outside, since the crossing
     * loop in DataModel then never runs.
     */
    private final List<double[]> area;

    public Campus(int campusId, String campusName, String campusPhone, double latitude, double longitude,
                  int servicoPrefeitura, List<double[]> area) {
        this.campusId = campusId;
        this.campusName = campusName;
        this.campusPhone = campusPhone;
        this.latitude = latitude;
        this.longitude = longitude;
        this.servicoPrefeitura = servicoPrefeitura;
        this.area = area;
    }

    public int getCampusId() {
        return campusId;
    }

    public String getCampusName() {
        return campusName;
    }

    public String getCampusPhone() {
        return campusPhone;
    }

    public double getLatitude() {
        return latitude;
    }

    public double getLongitude() {
        return longitude;
    }

    public int getServicoPrefeitura() {
        return servicoPrefeitura;
    }

    public List<double[]> getArea() {
        return area;
    }
}
