/*
 * Carries one notification as received from the server. It has no constructor or setters, and its
 * fields are only read through getters; the repository copies every field except urlpgnntfapp into
 * a Notificacao.
 */
package br.usp.campus_usp.model;

import java.io.Serializable;

public class NotificacaoResponse implements Serializable {

    private String codntfapp;
    private String dtaenv;
    private String hasaceimg;
    private String urlpgnntfapp;
    private String subtitntfapp;
    private String titntfapp;
    private String txtntfapp;

    public String getTitntfapp() {
        return titntfapp;
    }

    public String getDtaenv() {
        return dtaenv;
    }

    public String getCodntfapp() {
        return codntfapp;
    }

    public String getUrlpgnntfapp() {
        return urlpgnntfapp;
    }

    public String getHasaceimg() {
        return hasaceimg;
    }

    public String getSubtitntfapp() {
        return subtitntfapp;
    }

    public String getTxtntfapp() {
        return txtntfapp;
    }
}
