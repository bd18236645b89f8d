package com.fermax.fingerprint.negocio.services;

/**
 * Servicio de los tipos de acción de los administradores.
 */
public class TipoaccionadministradorService {
}
