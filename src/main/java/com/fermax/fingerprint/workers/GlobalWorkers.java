package com.fermax.fingerprint.workers;

import com.fermax.fingerprint.negocio.factory.PersistenceFactory;
import com.fermax.fingerprint.persistence.admin.Administrador;

import java.util.Calendar;

import org.apache.log4j.Logger;

/**
 * Tareas de fondo. DeleteOldUsersWorker borra, con sus acciones, los administradores cuyo último login
 * (acción 0x10) tiene más de los años dados; los que nunca han entrado se quedan.
 */
public class GlobalWorkers {

    /**
     * One logger for each GlobalWorkers object, named after the class.
     */
    private final Logger logger = Logger.getLogger(this.getClass().getName());

    public DeleteOldUsersWorker getDeleteOldUsersWorker(int anyos) {
        return new DeleteOldUsersWorker(anyos);
    }

    public class DeleteOldUsersWorker implements Runnable {

        private final int anyos;

        private DeleteOldUsersWorker(int anyos) {
            this.anyos = anyos;
        }

        /**
         * Runs the whole purge in one transaction and catches any failure, so run never throws to
         * its caller.
         */
        @Override
        public void run() {
            Calendar limite = Calendar.getInstance();
            // Cutoff is now minus anyos years; with anyos 2, an administrator whose newest 0x10
            // action is three years old falls before it and is deleted.
            limite.add(Calendar.YEAR, -anyos);
            try {
                PersistenceFactory.enTransaccion(em -> {
                    // MAX is null for an administrator with no 0x10 action, and a comparison with
                    // null is never true in SQL, so those rows never match; only the newest login
                    // counts, so one recent login keeps the administrator.
                    for (Administrador adm : em.createQuery("SELECT ad FROM Administrador ad WHERE (SELECT MAX(a.fecha) FROM Accionesadministrador a"
                            + " WHERE a.administrador = ad AND a.tipo = ?1) < ?2", Administrador.class)
                            .setParameter(1, 0x10).setParameter(2, limite.getTime()).getResultList()) {
                        logger.info("[DeleteOldUsersWorker]:: se borra el administrador: " + adm.getNombre());
                        // Actions go first because their rows reference this administrator;
                        // removing the administrator while they remain would leave rows pointing
                        // at a deleted row.
                        em.createQuery("DELETE FROM Accionesadministrador a WHERE a.administrador = ?1").setParameter(1, adm).executeUpdate();
                        em.remove(adm);
                    }
                    return null;
                });
            } catch (Exception e) {
                // Reached when any step fails; the transaction did not commit, and the error is
                // only logged.
                logger.error("[DeleteOldUsersWorker]:: no se han podido borrar los administradores antiguos", e);
            }
        }
    }
}
