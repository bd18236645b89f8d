/*
 * JPA entity for the installation settings: addresses and a path for other systems, the reader
 * connection string and reader id, a day count and two template flags. The id is chosen by the
 * caller and never generated, so a merge with the same id overwrites the whole stored row. The
 * test writes row 1 and reads it back with findAjustesinstalacion(1).
 */
package com.fermax.fingerprint.persistence.admin;

import javax.persistence.Entity;
import javax.persistence.Id;

/**
 * Ajustes de la instalación (una única fila, id 1).
 */
@Entity
public class Ajustesinstalacion {

    /**
     * No generated value: callers give the id through the public constructor.
     */
    @Id
    private Integer id;
    private String cacdatabaseip;
    private String cacserverip;
    private String wincomdatabaseip;
    private String wincomPath;
    /**
     * In the test this holds a port name such as COM4 or /dev/ptmx and is read back through
     * getConnectionString.
     */
    private String connectionString;
    /**
     * An int, so an object built with only an id starts at 0; the test sets -1 or 0 itself.
     */
    private int idLectorAux;
    private int numDiasCaducidadInc;
    /**
     * Both flags start as false until set.
     */
    private boolean template1Selected;
    private boolean template2Selected;

    protected Ajustesinstalacion() {
    }

    public Ajustesinstalacion(Integer id) {
        this.id = id;
    }

    public Integer getId() {
        return id;
    }

    public void setCacdatabaseip(String cacdatabaseip) {
        this.cacdatabaseip = cacdatabaseip;
    }

    public void setCacserverip(String cacserverip) {
        this.cacserverip = cacserverip;
    }

    public void setWincomdatabaseip(String wincomdatabaseip) {
        this.wincomdatabaseip = wincomdatabaseip;
    }

    public void setWincomPath(String wincomPath) {
        this.wincomPath = wincomPath;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public void setConnectionString(String connectionString) {
        this.connectionString = connectionString;
    }

    public int getIdLectorAux() {
        return idLectorAux;
    }

    public void setIdLectorAux(int idLectorAux) {
        this.idLectorAux = idLectorAux;
    }

    public void setNumDiasCaducidadInc(int numDiasCaducidadInc) {
        this.numDiasCaducidadInc = numDiasCaducidadInc;
    }

    public void setTemplate1Selected(boolean template1Selected) {
        this.template1Selected = template1Selected;
    }

    public void setTemplate2Selected(boolean template2Selected) {
        this.template2Selected = template2Selected;
    }
}
