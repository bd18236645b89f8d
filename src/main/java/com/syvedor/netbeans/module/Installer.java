/*
 * Runs the module's startup login. On restore it sets up logging, opens the admin database and
 * publishes its services and installation settings in CentralLookup, imports administrators left
 * in NbPreferences, and then shows a modal login dialog. A password login is checked by
 * AdministradorService.authenticate. A fingerprint login reads one template from the auxiliary
 * reader on the configured serial port and compares it with every stored template. Any failed
 * attempt sets prev_error and calls restored() again, so retries are recursion rather than a loop.
 * A successful login is published, recorded as an admin action and starts the scheduled cleanup
 * worker.
 */
package com.syvedor.netbeans.module;

import com.fermax.fingerprint.auxiliar.protocolo.ProtocolFactory;
import com.fermax.fingerprint.auxiliar.protocolo.Protocolo;
import com.fermax.fingerprint.negocio.exceptions.PreexistingEntityException;
import com.fermax.fingerprint.negocio.factory.PersistenceFactory;
import com.fermax.fingerprint.negocio.services.AccionesadministradorService;
import com.fermax.fingerprint.negocio.services.AdministradorService;
import com.fermax.fingerprint.negocio.services.AjustesInstalacionService;
import com.fermax.fingerprint.negocio.services.CentralLookup;
import com.fermax.fingerprint.negocio.services.TipoaccionadministradorService;
import com.fermax.fingerprint.persistence.admin.Administrador;
import com.fermax.fingerprint.persistence.admin.Ajustesinstalacion;
import com.fermax.fingerprint.suprema.jna.ComparadorHuellas;
import com.fermax.fingerprint.workers.GlobalWorkers;
import com.fermax.serial.NRJavaSerialUtils;
import com.fermax.utils.BaseUtils;

import java.io.File;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ResourceBundle;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.persistence.EntityManagerFactory;

import org.apache.log4j.Logger;
import org.apache.log4j.PropertyConfigurator;
import org.openide.DialogDisplayer;
import org.openide.NotifyDescriptor;
import org.openide.modules.ModuleInstall;
import org.openide.util.Exceptions;
import org.openide.util.NbPreferences;

/**
 * Manages a module's lifecycle.
 */
public class Installer extends ModuleInstall {

    /**
     * iniciarBDAplicacion fills these service references, and restored() replaces srvAdm and
     * srvAccAdm with new instances on each login attempt.
     */
    private AdministradorService srvAdm = null;
    private AccionesadministradorService srvAccAdm = null;

    private AjustesInstalacionService srvAji = null;
    /**
     * Settings row with id 1. leerHuella reads the reader id and the connection string from it, so
     * iniciarBDAplicacion must have run first.
     */
    private Ajustesinstalacion aji = null;

    private TipoaccionadministradorService srvTipoAccAdm = null;

    /**
     * Set after a failed login so that the next restored() call shows the dialog with its error
     * message. No code shown here clears it.
     */
    boolean prev_error = false;

    private final Logger logger = Logger.getLogger(this.getClass().getName());

    /**
     * Message bundle that supplies the text for every dialog this class opens.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("com/syvedor/netbeans/module/Bundle");

    //indica si se pueden cerrar todas las ventanas asociadas en el proceso de salida
    public boolean closing() {
        // Always allows shutdown, without checking any window.
        return true;
    }

    /**
     * The platform calls this on module restore. Database setup and the administrator import run
     * on every call, including each recursive retry after a failed login.
     */
    public void restored() {
        PropertyConfigurator.configure("log4j.properties");
        logger.info("******************************************************************************");
        logger.info("*                                                                            *");
        logger.info("*                                Inicio LOGIN                                *");
        logger.info("*                                                                            *");
        logger.info("******************************************************************************");

        // One comparator per call. Its inicializar and finalizar calls bracket only the
        // fingerprint matching below.
        ComparadorHuellas comparador = new ComparadorHuellas();
        // Raises the minimum level for NetBeans exception reports so that ordinary exceptions do
        // not reach the platform's report dialog.
        System.setProperty("netbeans.exception.report.min.level", "99999");
        // Modal dialog with no owner. setVisible blocks until the user chooses; dialogResult 1
        // means password login, 2 means fingerprint login, and any other value is treated as
        // cancel.
        final CustomJdialog dialogoLogin = new CustomJdialog(null, true);
        if (prev_error) {
            dialogoLogin.setErrorMessage(true);
        }
        try {
            iniciarBDAplicacion();
            consolidaAdministradores();
        } catch (Exception e) {
            logger.error("Error obtenido:", e);
            logger.debug("aquí echar fuera...");
            System.exit(0);
            restored();
        }
        dialogoLogin.setVisible(true);
        // authenticate returning null, for an unknown login or a wrong password, leads to a new
        // restored() with the error flag set.
        if (dialogoLogin.dialogResult == 1) {
            srvAdm = new AdministradorService();
            Administrador admLogado = srvAdm.authenticate(dialogoLogin.getUsername(), dialogoLogin.getPassword());
            if (admLogado == null) {
                prev_error = true;
                restored();
            } else {
                // The logged-in Administrador goes into CentralLookup before the login action is
                // saved and before the workers start.
                CentralLookup.getDefault().add(admLogado);
                // Salva en base de datos el login del administrador logado
                srvAccAdm = new AccionesadministradorService();
                // Saves the login as an admin action with code 0x10, the same code the fingerprint
                // branch uses.
                srvAccAdm.generarAccionAdmin(admLogado, admLogado.getNombre(), 0x10, null);
                initBackgroundWorkers();
                logger.debug("login.....");
            }
        } else if (dialogoLogin.dialogResult == 2) {
            Administrador admLogado = null;
            srvAdm = new AdministradorService();
            //Aquí va a la pesca de la huella
            byte[] huella = leerHuella();
            if (huella != null) {
                try {
                    // Linear search where the first administrator whose template the comparator
                    // scores as 1 wins, and administrators without a template are skipped. For
                    // example, with three administrators where only the second matches, the loop
                    // stops there and the third is never compared.
                    List<Administrador> admList = srvAdm.findAdministradorEntities();
                    comparador.inicializar();
                    Iterator<Administrador> it = admList.iterator();
                    while (it.hasNext()) {
                        Administrador administrador = it.next();
                        if (administrador.getHuella() == null) {
                            continue;
                        }
                        int res = comparador.validarHuellas(administrador.getHuella(), huella);
                        if (res == 1) {
                            admLogado = administrador;
                            break;
                        }
                    }
                    // finalizar runs on both the normal and the exception path. In the catch, a
                    // failure while finalizing is ignored so that the retry still happens.
                    comparador.finalizar();
                } catch (Exception e) {
                    logger.error("Error obtenido:", e);
                    try {
                        comparador.finalizar();
                    } catch (Exception w) {
                    }
                    prev_error = true;
                    restored();
                    // Stops this call after the recursive retry returns, so the null check below
                    // does not start a second retry.
                    return;
                }
            }
            if (admLogado == null) {
                prev_error = true;
                restored();
            } else {
                CentralLookup.getDefault().add(admLogado);
                // Guarda en la base de datos el login del administrador logado
                srvAccAdm = new AccionesadministradorService();
                srvAccAdm.generarAccionAdmin(admLogado, admLogado.getNombre(), 0x10, null);
                initBackgroundWorkers();
            }
        } else {
            // Any other dialog result asks whether to leave the application. Answering no shows
            // the login dialog again.
            NotifyDescriptor d = new NotifyDescriptor.Confirmation(
                    bundle.getString("confirm_salir_app"),
                    "Exit", NotifyDescriptor.YES_NO_OPTION);
            d.setMessageType(NotifyDescriptor.INFORMATION_MESSAGE);
            if (DialogDisplayer.getDefault().notify(d) == NotifyDescriptor.YES_OPTION) {
                Runtime.getRuntime().exit(0);
            } else {
                restored();
            }
        }
    }

    /**
     * If the factory returns null, no service or settings object is registered and aji stays null.
     */
    private void iniciarBDAplicacion() {
        String dataFolder = System.getenv("APPDATA");
        // Creates the folder under APPDATA that holds the database path before the factory opens
        // it.
        createTempDir();
        // for embedded db
        EntityManagerFactory emf = PersistenceFactory.getEntitManagerFactoryAdm(new File(dataFolder + "/fermax/Database/Admin;create=true").getAbsolutePath());

        if (emf != null) {
            srvAdm = new AdministradorService();
            srvAccAdm = new AccionesadministradorService();
            srvAji = new AjustesInstalacionService();
            // Only settings row 1 is used. On first run it is filled with loopback addresses, port
            // COM4, reader id 0, 60 for NumDiasCaducidadInc and template 1 selected. Reader id 0
            // is not -1, so a fingerprint read is attempted on COM4.
            aji = srvAji.findAjustesinstalacion(1);
            if (aji == null) {
                aji = new Ajustesinstalacion(1);
                aji.setCacdatabaseip("127.0.0.1");
                aji.setCacserverip("127.0.0.1");
                aji.setWincomdatabaseip("127.0.0.1");
                aji.setWincomPath("C:\\");
                aji.setConnectionString("COM4");
                aji.setIdLectorAux(0);
                aji.setNumDiasCaducidadInc(60);
                aji.setTemplate1Selected(true);
                aji.setTemplate2Selected(false);
                try {
                    srvAji.create(aji);
                } catch (PreexistingEntityException ex) {

                } catch (Exception ex) {
                    Exceptions.printStackTrace(ex);
                }
            }
            srvTipoAccAdm = new TipoaccionadministradorService();
            // Registering these instances lets consolidaAdministradores and other code fetch the
            // same objects by class.
            CentralLookup.getDefault().add(srvAdm);
            CentralLookup.getDefault().add(srvAccAdm);
            CentralLookup.getDefault().add(srvAji);
            CentralLookup.getDefault().add(srvTipoAccAdm);

            //Cargado aquí el objeto, crapa...
            CentralLookup.getDefault().add(aji);

        }
    }

    /**
     * True only when the connection string appears exactly in the system's serial port list. A
     * null list counts as disconnected.
     */
    private static boolean seccionConectada(String connectionString) {
        List<String> puertosSerieSistema = NRJavaSerialUtils.obtenerListaPuertosCOMSistema();

        return puertosSerieSistema != null && puertosSerieSistema.contains(connectionString);
    }

    private byte[] leerHuella() {
        byte[] huella = null;

        int idLect = aji.getIdLectorAux();
        // -1 marks that no auxiliary reader is configured.
        if (idLect == -1) {
            NotifyDescriptor d2 = new NotifyDescriptor.Message(bundle.getString("no_lector_configurado"));
            DialogDisplayer.getDefault().notify(d2);
            huella = null;
        } else {
            boolean lectorActivo = seccionConectada(aji.getConnectionString());
            if (!lectorActivo) {
                NotifyDescriptor d2 = new NotifyDescriptor.Message(bundle.getString("lectorAuxiliarPerteneceASeccionDesconectada"));
                DialogDisplayer.getDefault().notify(d2);
                huella = null;
            } else {
                Protocolo prt = ProtocolFactory.getProtocoloSegunVersion(aji.getConnectionString(), 2);
                // collectFinger(idLect, 1) requests a single template and only element 0 is kept.
                // Any exception, including one from an empty list, is logged and leaves huella
                // null.
                try {
                    //Se usa el id del lector auxiliar y se obtiene el primer (y único) elemento de la lista
                    huella = prt.collectFinger(idLect, 1).get(0);
                } catch (Exception ex) {
                    logger.error("Error obtenido:", ex);
                }
            }
        }
        return huella;
    }

    public void initBackgroundWorkers() {
        System.out.println("init background workers...");
        
        // A single-thread scheduler runs the cleanup worker built with argument 2. It runs once
        // after 60 seconds, then every 24 hours starting at 23:59 today. Seconds and milliseconds
        // are not reset, so the time of day keeps the current second. At 10:00 the delay is 13 h
        // 59 min, and the log prints 13 because toHours truncates.
        ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(1);
        GlobalWorkers.DeleteOldUsersWorker users = new GlobalWorkers().getDeleteOldUsersWorker(2);

        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 23);
        cal.set(Calendar.MINUTE, 59);


        Calendar ahora = Calendar.getInstance();
        long tiempoEspera = cal.getTimeInMillis() - ahora.getTimeInMillis();

        scheduler.schedule(users, 60, TimeUnit.SECONDS);
        System.out.println("Primera Ejecucion en un minuto=");

        System.out.println("Proxima dentro de =" + TimeUnit.MILLISECONDS.toHours(tiempoEspera) + " horas");
        scheduler.scheduleAtFixedRate(users, tiempoEspera, TimeUnit.DAYS.toMillis(1), TimeUnit.MILLISECONDS); //cada 24h
    }

    private void createTempDir() {
        String dataFolder = System.getenv("APPDATA");
        // The mkdir result and any exception are ignored, so an existing folder is not an error.
        // mkdir creates only the last level, so APPDATA itself must exist.
        try {
            final File f = new File(dataFolder + "/fermax");
            f.mkdir();
        } catch (Exception we) {
        }
    }

    /**
     * Imports administrators handed over through NbPreferences. Each entry is a HashMap with
     * login, nombre, password, huella and three permission flags. An entry is created only when no
     * administrator has the same login. Existing logins and failed creations are collected by name
     * for the summary.
     */
    public void consolidaAdministradores() {
        //consolida administradores
        NbPreferences.root().putBoolean("getAdministradoresBBDD", true);
        // This is the instance that iniciarBDAplicacion published, so that method must run before
        // this one.
        final AdministradorService srvAdm = CentralLookup.getDefault().lookup(AdministradorService.class);
        ArrayList alAdministradores = new ArrayList();
        ArrayList alNotImportedAdmin = new ArrayList();
        try {
            alAdministradores = getAdministradoresImportados();
        } catch (Exception e) {
            logger.debug("[consolidaAdministradores]:: consolidación abortada:: " + e);
        }

        logger.debug("[consolidaAdministradores]:: administradores a tratar:: " + alAdministradores);
        // A null or empty list returns before any summary is shown.
        if ((alAdministradores != null) && (!alAdministradores.isEmpty())) {
            for (int i = 0; i < alAdministradores.size(); i++) {
                // The casts expect Integer, String, Boolean and byte[] values under these keys. A
                // ClassCastException is not caught in this loop, so it reaches restored()'s
                // handler.
                HashMap hmAdmin = (HashMap) alAdministradores.get(i);
                ((Integer) hmAdmin.get("idAdministrador")).intValue();

                //comprobamos si existe este administrador en la aplicación
                final Administrador admBBDD = srvAdm.getAdminByLogin((String) hmAdmin.get("login"));
                if (admBBDD == null) {
                    logger.debug("[consolidaAdministradores]:: creamos el administrador : " + hmAdmin.get("nombre"));

                    Administrador adm = new Administrador();
                    adm.setNombre((String) hmAdmin.get("nombre"));
                    adm.setLogin((String) hmAdmin.get("login"));
                    adm.setPassword((String) hmAdmin.get("password"));

                    adm.setPermisoIncidencias((Boolean) hmAdmin.get("permisoIncidencias"));
                    adm.setPermisoLogins((Boolean) hmAdmin.get("permisoLogins"));
                    adm.setPermisoOperaciones((Boolean) hmAdmin.get("permisoOperaciones"));

                    if (hmAdmin.get("huella") != null) {
                        adm.setHuella((byte[]) hmAdmin.get("huella"));
                    } else {
                        adm.setHuella(null);
                    }

                    try {
                        // A failure for one administrator is logged and its name recorded, and the
                        // loop continues with the next entry.
                        srvAdm.consolidaAdministrador(adm);
                    } catch (Exception e) {
                        logger.debug("[consolidaAdministradores]:: no se ha podido importar el administrador: " + hmAdmin.get("nombre") + ": " + e);
                        alNotImportedAdmin.add(hmAdmin.get("nombre"));
                    }

                } else {
                    logger.debug("[consolidaAdministradores]:: el administrador ya existe en la aplicacion: " + hmAdmin.get("nombre"));
                    alNotImportedAdmin.add(hmAdmin.get("nombre"));
                }
            }

            //Si hay administradores no importados, los eliminamos
            alAdministradores.removeIf(hmAdmin -> alNotImportedAdmin.contains(((HashMap) hmAdmin).get("nombre")));
            // After the removeIf, only entries whose nombre is absent from the not-imported list
            // remain. For example, 5 entries with 2 existing logins give 3 imported and 2 not
            // imported. Because matching uses nombre, an imported entry that shares a name with a
            // skipped one is also dropped from the count.
            resumenImportacion(alAdministradores, alNotImportedAdmin);

        } else {
            //No hay administradores que importar
            return;
        }
        logger.debug("[consolidaAdministradores]:: retorna");
    }
    
    /**
     * Reads the serialized list once and then discards it. The finally block removes the
     * preference key and deletes Preferences.properties under the netbeans.user config folder even
     * if deserializing fails, so a later start finds nothing to import. A read failure is only
     * logged, and the empty list created above is returned.
     */
    private ArrayList getAdministradoresImportados() throws Exception {
        ArrayList alAdministradores = new ArrayList();
        try {
            alAdministradores = (ArrayList) BaseUtils.deserialize(NbPreferences.root().getByteArray("administradores", null));
            logger.debug("[getAdministradoresImportados]:: alAdministradores: " + alAdministradores);
        } catch (Exception e) {
            logger.debug("[getAdministradoresImportados]:: no se ha podido consolidar los administradores: "+e);
        } finally {
            //Borramos las referencia en los Preferences
            NbPreferences.root().remove("administradores");
            String user_dir = System.getProperty("netbeans.user");
            // The config path is joined with backslashes, unlike the forward slashes used for the
            // database folder.
            String configFilePath = user_dir + "\\config\\Preferences.properties";
            File fPreferences = new File(configFilePath);
            if (fPreferences.exists()) {
                boolean success = fPreferences.delete();
                logger.debug("[getAdministradoresImportados]:: se ha eliminado el fichero de preferencias? " + success);
            }
        }
        logger.debug("[getAdministradoresImportados]:: retorna: " + alAdministradores);
        return alAdministradores;
    } 
    
    /**
     * Fills the resumenImportacionAdmin pattern with the imported count, the not-imported count
     * and the skipped names joined by ", ". For example, two skipped names A and B give "A, B". A
     * null or empty list counts as zero, and an empty name list becomes an empty string.
     */
    private void resumenImportacion(ArrayList alImportedAdmin, ArrayList alNotImportedAdmin) {
        int nImportados = 0;
        int nNoImportados = 0;
        StringBuffer sbNoImportados = new StringBuffer("");
        if (alImportedAdmin != null && !alImportedAdmin.isEmpty()) {
            nImportados = alImportedAdmin.size();
        }
        if (alNotImportedAdmin != null && !alNotImportedAdmin.isEmpty()) {
            nNoImportados = alNotImportedAdmin.size();
            for (int i = 0; i < alNotImportedAdmin.size(); i++) {
                if (i > 0) {
                    sbNoImportados.append(", ");
                }
                sbNoImportados.append(alNotImportedAdmin.get(i));
            }
        }
        String msg = MessageFormat.format(bundle.getString("resumenImportacionAdmin"), nImportados, nNoImportados, sbNoImportados.toString());
        NotifyDescriptor resumenImportacion = new NotifyDescriptor.Message(msg);
        DialogDisplayer.getDefault().notify(resumenImportacion);
    }
}
