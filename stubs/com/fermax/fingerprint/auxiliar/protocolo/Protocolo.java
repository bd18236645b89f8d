/*
 * STAND-IN (stubs/): sustituye al protocolo del lector de huellas, un dispositivo que aquí no hay.
 * El dedo puesto en el lector es el fichero que nombra la propiedad del sistema "lector.huella"
 * (al lanzador: -J-Dlector.huella=/ruta/plantilla); sin fichero no hay captura.
 */
package com.fermax.fingerprint.auxiliar.protocolo;

import java.io.File;
import java.nio.file.Files;
import java.util.Collections;
import java.util.List;

public class Protocolo {

    public List<byte[]> collectFinger(int idLector, int numero) throws Exception {
        File dedo = new File(System.getProperty("lector.huella", ""));
        return dedo.isFile() ? Collections.nCopies(numero, Files.readAllBytes(dedo.toPath())) : Collections.emptyList();
    }
}
