/*
 * STAND-IN (stubs/): sustituye al comparador de huellas del SDK nativo, que ningún registro sirve.
 * Dos plantillas casan cuando son los mismos bytes.
 */
package com.fermax.fingerprint.suprema.jna;

import java.util.Arrays;

public class ComparadorHuellas {

    public void inicializar() {
    }

    public void finalizar() {
    }

    public int validarHuellas(byte[] guardada, byte[] capturada) {
        return Arrays.equals(guardada, capturada) ? 1 : 0;
    }
}
