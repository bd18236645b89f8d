/*
 * Reads and writes Administrador rows. Every query goes through buscar, which binds its varargs in
 * order to the positional parameters ?1, ?2 and so on, and runs the query in its own transaction.
 */
package com.fermax.fingerprint.negocio.services;

import com.fermax.fingerprint.negocio.factory.PersistenceFactory;
import com.fermax.fingerprint.persistence.admin.Administrador;

import java.util.List;

import javax.persistence.TypedQuery;

/**
 * Servicio de los administradores.
 */
public class AdministradorService {

    /**
     * Administrador con ese login y esa password, o null.
     */
    public Administrador authenticate(String login, String password) {
        // Both login and password must match exactly; if several rows match, findFirst takes the
        // one the query lists first, and no match gives null.
        return buscar("SELECT a FROM Administrador a WHERE a.login = ?1 AND a.password = ?2", login, password)
                .stream().findFirst().orElse(null);
    }

    /**
     * Administrador con ese login, o null.
     */
    public Administrador getAdminByLogin(String login) {
        return buscar("SELECT a FROM Administrador a WHERE a.login = ?1", login).stream().findFirst().orElse(null);
    }

    public List<Administrador> findAdministradorEntities() {
        return buscar("SELECT a FROM Administrador a");
    }

    public void consolidaAdministrador(Administrador adm) {
        // An administrator with a null id, as the test builds them, is inserted; one with an id
        // overwrites the row with that id.
        PersistenceFactory.enTransaccion(em -> em.merge(adm));
    }

    private List<Administrador> buscar(String jpql, Object... valores) {
        return PersistenceFactory.enTransaccion(em -> {
            TypedQuery<Administrador> query = em.createQuery(jpql, Administrador.class);
            for (int i = 0; i < valores.length; i++) {
                // JPQL positional parameters count from 1, so the value at index 0 binds ?1; with
                // no values nothing is bound and every row comes back.
                query.setParameter(i + 1, valores[i]);
            }
            return query.getResultList();
        });
    }
}
