/*
 * Finds installation settings by id and creates them only when that id is not stored yet.
 */
package com.fermax.fingerprint.negocio.services;

import com.fermax.fingerprint.negocio.exceptions.PreexistingEntityException;
import com.fermax.fingerprint.negocio.factory.PersistenceFactory;
import com.fermax.fingerprint.persistence.admin.Ajustesinstalacion;

/**
 * Servicio de los ajustes de la instalación.
 */
public class AjustesInstalacionService {

    /**
     * Ajustes con ese id, o null.
     */
    public Ajustesinstalacion findAjustesinstalacion(Integer id) {
        return PersistenceFactory.enTransaccion(em -> em.find(Ajustesinstalacion.class, id));
    }

    public void create(Ajustesinstalacion ajustes) throws PreexistingEntityException {
        // The lookup runs in its own transaction before the merge's; an id already stored throws
        // before anything is written.
        if (findAjustesinstalacion(ajustes.getId()) != null) {
            throw new PreexistingEntityException("Ya existen los ajustes " + ajustes.getId());
        }
        PersistenceFactory.enTransaccion(em -> em.merge(ajustes));
    }
}
