/*
 * Checked exception carrying only a message, thrown when a row that is being created already
 * exists.
 */
package com.fermax.fingerprint.negocio.exceptions;

/**
 * La entidad que se quiere crear ya existe en la base de datos.
 */
public class PreexistingEntityException extends Exception {

    public PreexistingEntityException(String mensaje) {
        super(mensaje);
    }
}
