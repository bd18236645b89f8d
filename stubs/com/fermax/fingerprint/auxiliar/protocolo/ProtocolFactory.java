/*
 * STAND-IN (stubs/): sustituye a la factoría de protocolos del lector de huellas, un dispositivo que aquí no hay.
 * Da siempre el Protocolo de stubs/, que toma la huella de un fichero.
 */
package com.fermax.fingerprint.auxiliar.protocolo;

public class ProtocolFactory {

    public static Protocolo getProtocoloSegunVersion(String connectionString, int version) {
        return new Protocolo();
    }
}
