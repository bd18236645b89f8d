/*
 * JPA entity for one logged action of an administrator: who, a text, a numeric type, a free detail
 * and the moment it was built.
 */
package com.fermax.fingerprint.persistence.admin;

import java.util.Date;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;
import javax.persistence.Temporal;
import javax.persistence.TemporalType;

/**
 * Acción de un administrador guardada en base de datos (tipo 0x10: login).
 */
@Entity
public class Accionesadministrador {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer id;
    /**
     * Many actions point to one Administrador; the worker in GlobalWorkers deletes these rows
     * before removing their administrator.
     */
    @ManyToOne
    private Administrador administrador;
    private String texto;
    private int tipo;
    @Temporal(TemporalType.TIMESTAMP)
    private Date fecha;
    private String detalle;

    /**
     * No-argument constructor for JPA to use when it loads rows.
     */
    protected Accionesadministrador() {
    }

    public Accionesadministrador(Administrador administrador, String texto, int tipo, String detalle) {
        this.administrador = administrador;
        this.texto = texto;
        this.tipo = tipo;
        // The timestamp is taken at construction, not at commit.
        this.fecha = new Date();
        this.detalle = detalle;
    }
}
