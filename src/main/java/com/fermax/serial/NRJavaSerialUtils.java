/*
 * Lists the names of the serial ports that the serial library reports on this machine, skipping
 * every other port type.
 */
package com.fermax.serial;

import gnu.io.CommPortIdentifier;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

/**
 * Utilidades de los puertos serie a través de nrjavaserial.
 */
public class NRJavaSerialUtils {

    public static List<String> obtenerListaPuertosCOMSistema() {
        List<String> puertos = new ArrayList<>();
        // The library builds this list itself; the test sets gnu.io.rxtx.SerialPorts so that the
        // library lists /dev/ptmx.
        Enumeration<?> identificadores = CommPortIdentifier.getPortIdentifiers();
        while (identificadores.hasMoreElements()) {
            CommPortIdentifier identificador = (CommPortIdentifier) identificadores.nextElement();
            if (identificador.getPortType() == CommPortIdentifier.PORT_SERIAL) {
                puertos.add(identificador.getName());
            }
        }
        // Empty when no serial port is found, never null.
        return puertos;
    }
}
