/*
 * Keeps one shared EntityManagerFactory for an embedded Derby database and runs units of work in a
 * transaction on it. getEntitManagerFactoryAdm must run first, because enTransaccion reads the
 * static field it sets; the services, the worker and the test all write through enTransaccion.
 */
package com.fermax.fingerprint.negocio.factory;

import java.util.Map;
import java.util.function.Function;

import javax.persistence.EntityManager;
import javax.persistence.EntityManagerFactory;
import javax.persistence.Persistence;

/**
 * Factoría de la persistencia: guarda la EntityManagerFactory de la base de datos de administración.
 */
public class PersistenceFactory {

    private static EntityManagerFactory emfAdm = null;

    /**
     * Abre (una sola vez) la base de datos Derby embebida de administración en la ruta dada.
     */
    public static synchronized EntityManagerFactory getEntitManagerFactoryAdm(String ruta) {
        // A factory that was closed is rebuilt too; a later call with another path while the
        // current one is open keeps the first database.
        if (emfAdm == null || !emfAdm.isOpen()) {
            emfAdm = Persistence.createEntityManagerFactory("AdminPU", Map.of("javax.persistence.jdbc.url", "jdbc:derby:" + ruta));
        }
        return emfAdm;
    }

    /**
     * Hace el trabajo en una transacción de la base de datos de administración.
     */
    public static <T> T enTransaccion(Function<EntityManager, T> trabajo) {
        EntityManager em = emfAdm.createEntityManager();
        try {
            em.getTransaction().begin();
            T resultado = trabajo.apply(em);
            // Commit happens only if the work returns normally; in every case the finally closes
            // the manager, so entities returned by the work come back detached.
            em.getTransaction().commit();
            return resultado;
        } finally {
            em.close();
        }
    }
}
