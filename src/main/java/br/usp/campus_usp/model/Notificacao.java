/*
 * Holds one notification's texts, send date, image field and a status code, all set once in the
 * constructor with no setters, so the fields do not change after creation. The send date stays a
 * raw string that callers parse when they need to compare it.
 */
package br.usp.campus_usp.model;

import java.io.Serializable;

public class Notificacao implements Serializable {

    /**
     * Status codes for the status field; the repository builds every item as NOVA.
     */
    public static final int NOVA = 0;
    public static final int NAO_LIDA = 1;
    public static final int LIDA = 2;

    private String codntfapp;
    private String titntfapp;
    private String subtitntfapp;
    private String txtntfapp;
    private String dtaenv;
    private String hasaceimg;
    private int status;

    public Notificacao(String codntfapp, String titntfapp, String subtitntfapp, String txtntfapp, String dtaenv, String hasaceimg, int status) {
        this.codntfapp = codntfapp;
        this.titntfapp = titntfapp;
        this.subtitntfapp = subtitntfapp;
        this.txtntfapp = txtntfapp;
        this.dtaenv = dtaenv;
        this.hasaceimg = hasaceimg;
        this.status = status;
    }

    public String getTitulo() {
        return this.titntfapp;
    }

    public String getSubTitulo() {
        return this.subtitntfapp;
    }

    public String getData() {
        return this.dtaenv;
    }

    public String getMensagem() {
        return this.txtntfapp;
    }

    public String getImagem() {
        return this.hasaceimg;
    }

    public String getCodigo() {
        return this.codntfapp;
    }
}
