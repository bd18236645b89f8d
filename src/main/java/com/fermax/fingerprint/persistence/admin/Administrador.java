/*
 * JPA entity for an administrator with a login, a password, three permission flags and a
 * fingerprint template kept as a large object.
 */
package com.fermax.fingerprint.persistence.admin;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

/**
 * Administrador de la aplicación: entra con login y password o con su huella.
 */
@Entity
public class Administrador {

    /**
     * Set by the database on insert, so it stays null until then;
     * AdministradorService.consolidaAdministrador relies on this to insert new administrators.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Integer idAdministrador;
    private String nombre;
    private String login;
    private String password;
    /**
     * Boolean wrappers, so a permission never set stays null rather than false, as in every
     * administrator the test builds.
     */
    private Boolean permisoIncidencias;
    private Boolean permisoLogins;
    private Boolean permisoOperaciones;
    /**
     * Stored as a large binary column; the test stores the single byte 7 here and expects a
     * fingerprint login once the captured file holds that same byte.
     */
    @Lob
    private byte[] huella;

    public String getNombre() {
        return nombre;
    }

    public void setNombre(String nombre) {
        this.nombre = nombre;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPermisoIncidencias(Boolean permisoIncidencias) {
        this.permisoIncidencias = permisoIncidencias;
    }

    public void setPermisoLogins(Boolean permisoLogins) {
        this.permisoLogins = permisoLogins;
    }

    public void setPermisoOperaciones(Boolean permisoOperaciones) {
        this.permisoOperaciones = permisoOperaciones;
    }

    public byte[] getHuella() {
        return huella;
    }

    public void setHuella(byte[] huella) {
        this.huella = huella;
    }
}
