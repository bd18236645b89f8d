/*
 * Application-wide lookup whose contents are whatever add puts in; callers find them by type
 * through the inherited lookup methods, as the test does for the logged-in Administrador.
 */
package com.fermax.fingerprint.negocio.services;

import org.openide.util.lookup.AbstractLookup;
import org.openide.util.lookup.InstanceContent;

/**
 * Lookup central de la aplicación: servicios, ajustes y administrador logado.
 */
public class CentralLookup extends AbstractLookup {

    /**
     * Built when the class loads, so getDefault always returns this same instance.
     */
    private static final CentralLookup DEFAULT = new CentralLookup(new InstanceContent());

    private final InstanceContent contenido;

    private CentralLookup(InstanceContent contenido) {
        super(contenido);
        this.contenido = contenido;
    }

    public static CentralLookup getDefault() {
        return DEFAULT;
    }

    public void add(Object instancia) {
        contenido.add(instancia);
    }
}
