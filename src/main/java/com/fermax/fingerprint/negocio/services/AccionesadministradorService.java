/*
 * Records administrator actions, one insert per call, each in its own transaction.
 */
package com.fermax.fingerprint.negocio.services;

import com.fermax.fingerprint.negocio.factory.PersistenceFactory;
import com.fermax.fingerprint.persistence.admin.Accionesadministrador;
import com.fermax.fingerprint.persistence.admin.Administrador;

/**
 * Servicio de las acciones de los administradores.
 */
public class AccionesadministradorService {

    /**
     * Salva en base de datos una acción del administrador (tipo 0x10: login) con la fecha y hora actuales.
     */
    public void generarAccionAdmin(Administrador administrador, String texto, int tipo, String detalle) {
        // The date is fixed when the entity is built, before the transaction starts; merge of this
        // new entity inserts a managed copy, so the generated id is set on that copy and not on
        // the object built here.
        PersistenceFactory.enTransaccion(em -> em.merge(new Accionesadministrador(administrador, texto, tipo, detalle)));
    }
}
