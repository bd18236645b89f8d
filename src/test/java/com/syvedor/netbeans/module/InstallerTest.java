/*
 * Runs Installer.restored() end to end against the embedded database, answering each login dialog
 * from a Swing timer and keeping every message that reaches Dialogos. atender must be called
 * before restored(): it queues one step per expected dialog and records whether that dialog showed
 * its error line. The tests share the database and the static lists, so administrators and
 * settings row 1 written by one test remain for the next.
 */
package com.syvedor.netbeans.module;

import com.fermax.fingerprint.negocio.factory.PersistenceFactory;
import com.fermax.fingerprint.negocio.services.*;
import com.fermax.fingerprint.persistence.admin.*;
import com.fermax.fingerprint.workers.GlobalWorkers;

import java.awt.*;
import java.io.*;
import java.nio.file.*;
import java.text.MessageFormat;
import java.util.*;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import javax.swing.Timer;

import org.junit.*;
import org.openide.*;
import org.openide.util.NbPreferences;

import static java.util.Arrays.asList;
import static org.junit.Assert.*;

/**
 * Los trabajos que arrancan en Installer.restored(), con el diálogo de login real (bajo Xvfb).
 */
public class InstallerTest {

    private static final ResourceBundle bundle = ResourceBundle.getBundle("com/syvedor/netbeans/module/Bundle");
    /** Los mensajes de Dialogos (que a todo responde no) y si cada diálogo de login tenía la línea de error. */
    private static final List<Object> mensajes = new CopyOnWriteArrayList<>(), conError = new CopyOnWriteArrayList<>();
    /**
     * Replaced on each atender call; starting with an idle timer lets the first stop() run safely.
     */
    private static Timer atendiendo = new Timer(0, null);

    /**
     * DialogDisplayer subclass that never shows anything on screen.
     */
    public static class Dialogos extends DialogDisplayer {

        /**
         * Keeps the message and answers NO_OPTION to every question; in the first test this
         * refuses to confirm the exit, so restored() shows the login again.
         */
        public Object notify(NotifyDescriptor descriptor) {
            mensajes.add(descriptor.getMessage());
            return NotifyDescriptor.NO_OPTION;
        }

        public Dialog createDialog(DialogDescriptor descriptor) {
            // Any call to build a custom dialog ends in this exception.
            throw new UnsupportedOperationException();
        }
    }

    @BeforeClass
    public static void iniciar() {
        // Opens the Derby database under APPDATA before any test, creating it if absent through
        // the create=true attribute; with APPDATA unset, File uses the child path alone, resolved
        // against the working directory.
        PersistenceFactory.getEntitManagerFactoryAdm(new File(System.getenv("APPDATA"), "fermax/Database/Admin;create=true").getAbsolutePath());
        // The serial library reads this property to decide which device names it lists.
        System.setProperty("gnu.io.rxtx.SerialPorts", "/dev/ptmx"); // un puerto serie que el sistema lista
    }

    @Test
    public void arrancaImportaLosAdministradoresYEntraConUsuarioYPassword() throws Exception {
        // Removes the settings, so the closing assertions expect restored() to have stored row 1
        // with COM4 and reader id 0.
        PersistenceFactory.enTransaccion(em -> em.createQuery("DELETE FROM Ajustesinstalacion a").executeUpdate());
        // pepe exists before the import of ana, luis and pepe; the expected summary is formatted
        // with 2, 1 and pepe for these three.
        new AdministradorService().consolidaAdministrador(admin("pepe", null));
        ArrayList<Map<String, Object>> importados = new ArrayList<>();
        for (String login : asList("ana", "luis", "pepe")) {
            // Each map is a mutable HashMap copy; ana's password becomes ana1, which the third
            // dialog step types.
            importados.add(new HashMap<>(Map.of("idAdministrador", 0, "nombre", login, "login", login, "password", login + "1")));
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(importados);
        // The list is Java-serialized into the root preferences under the key administradores for
        // restored() to read.
        NbPreferences.root().putByteArray("administradores", bytes.toByteArray());
        // Three dialogs: exit, which Dialogos refuses to confirm, a wrong password, then ana1;
        // only the dialog after the failure shows the error line, giving false, false, true.
        atender(d -> d.btnSalir.doClick(), d -> entrar(d, "mala"), d -> entrar(d, "ana1"));
        new Installer().restored();
        assertEquals(asList(false, false, true), conError);
        // un solo resumen, aunque restored() se repite tras salir sin confirmar y tras el fallo
        assertEquals(asList(MessageFormat.format(bundle.getString("resumenImportacionAdmin"), 2, 1, "pepe"), bundle.getString("confirm_salir_app")), mensajes);
        // ana must be logged in with exactly one login action.
        assertLogado("ana");
        Ajustesinstalacion aji = new AjustesInstalacionService().findAjustesinstalacion(1);
        assertEquals("COM4", aji.getConnectionString());
        assertEquals(0, aji.getIdLectorAux());
    }

    @Test
    public void entraConLaHuellaTrasLosFallosDelLector() throws Exception {
        // luz's stored template is the single byte 7, and the stub comparator matches only
        // identical bytes.
        new AdministradorService().consolidaAdministrador(admin("luz", new byte[]{7}));
        Path buena = Files.write(Files.createTempFile("buena", ""), new byte[]{7});
        // The capture file first holds byte 1, which never matches luz.
        System.setProperty("lector.huella", Files.write(Files.createTempFile("otra", ""), new byte[]{1}).toString());
        // Row 1 starts with /dev/ptmx and reader -1 before the first dialog appears.
        ajustes("/dev/ptmx", -1);
        // Each step rewrites row 1 or the capture file before it clicks, so each attempt sees the
        // values set just before it; only the fourth capture matches, and the three failures leave
        // the error line on, giving false, true, true, true.
        atender(d -> {
            ajustes("COM4", 0);
            d.btnHuella.doClick();
        }, d -> {
            ajustes("/dev/ptmx", 0);
            d.btnHuella.doClick();
        }, d -> d.btnHuella.doClick(), d -> {
            System.setProperty("lector.huella", buena.toString());
            d.btnHuella.doClick();
        });
        new Installer().restored();
        assertEquals(asList(false, true, true, true), conError);
        assertEquals(asList(bundle.getString("no_lector_configurado"), bundle.getString("lectorAuxiliarPerteneceASeccionDesconectada")), mensajes);
        assertLogado("luz");
    }

    @Test
    public void borraLosAdministradoresCuyoUltimoLoginTieneMasDeDosAnyos() {
        AdministradorService srvAdm = new AdministradorService();
        for (String login : asList("viejo", "reciente", "nunca")) {
            srvAdm.consolidaAdministrador(admin(login, null));
        }
        AccionesadministradorService srvAccAdm = new AccionesadministradorService();
        srvAccAdm.generarAccionAdmin(srvAdm.getAdminByLogin("viejo"), "viejo", 0x10, "antiguo");
        srvAccAdm.generarAccionAdmin(srvAdm.getAdminByLogin("reciente"), "reciente", 0x10, "antiguo");
        // detalle null keeps this login out of the update below, which only moves rows whose
        // detalle is antiguo.
        srvAccAdm.generarAccionAdmin(srvAdm.getAdminByLogin("reciente"), "reciente", 0x10, null);
        Calendar hace3Anyos = Calendar.getInstance();
        hace3Anyos.add(Calendar.YEAR, -3);
        PersistenceFactory.enTransaccion(em -> em.createQuery("UPDATE Accionesadministrador a SET a.fecha = ?1 WHERE a.detalle = ?2")
                .setParameter(1, hace3Anyos.getTime()).setParameter(2, "antiguo").executeUpdate());
        // run is called directly on the test thread, with no scheduling.
        new GlobalWorkers().getDeleteOldUsersWorker(2).run();
        assertNull(srvAdm.getAdminByLogin("viejo"));
        assertNotNull(srvAdm.getAdminByLogin("reciente"));
        assertNotNull(srvAdm.getAdminByLogin("nunca"));
    }

    /**
     * Builds an unsaved administrator with no password and null permissions, using the login as
     * the name too, so that assertLogado can match on the name.
     */
    private static Administrador admin(String login, byte[] huella) {
        Administrador adm = new Administrador();
        adm.setNombre(login);
        adm.setLogin(login);
        adm.setHuella(huella);
        return adm;
    }

    /**
     * The user is always ana; only the password changes between steps.
     */
    private static void entrar(CustomJdialog dialogo, String password) {
        dialogo.txtUsuario.setText("ana");
        dialogo.txtPassword.setText(password);
        dialogo.btnEntrar.doClick();
    }

    private static void assertLogado(String nombre) {
        // The logged-in administrator must be in the central lookup, and exactly one action of
        // type 16, the 0x10 of the other files, must carry the name as texto; COUNT gives a Long,
        // so it is cast for the long comparison.
        assertTrue(CentralLookup.getDefault().lookupAll(Administrador.class).stream().anyMatch(a -> nombre.equals(a.getNombre())));
        assertEquals(1L, (long) PersistenceFactory.enTransaccion(em -> em.createQuery("SELECT COUNT(a) FROM Accionesadministrador a"
                + " WHERE a.texto = ?1 AND a.tipo = 16", Long.class).setParameter(1, nombre).getSingleResult()));
    }

    /**
     * The merge replaces everything row 1 held, so fields not set here go back to their defaults.
     */
    private static void ajustes(String puerto, int idLector) {
        Ajustesinstalacion aji = new Ajustesinstalacion(1);
        aji.setConnectionString(puerto);
        aji.setIdLectorAux(idLector);
        PersistenceFactory.enTransaccion(em -> em.merge(aji));
    }

    /** Atiende por orden los diálogos de login que abre restored(): cada paso rellena uno y pulsa un botón. */
    @SafeVarargs
    private static void atender(Consumer<CustomJdialog>... pasos) {
        // Both lists are cleared here, so each test asserts only what its own restored() call
        // produced.
        mensajes.clear();
        conError.clear();
        // Kept so that the timer, running on the event thread, can tell when the test thread is
        // blocked inside restored().
        Thread prueba = Thread.currentThread();
        Iterator<Consumer<CustomJdialog>> siguiente = asList(pasos).iterator();
        // Stops the previous test's timer so two timers never answer the same dialog.
        atendiendo.stop();
        // Every 300 ms the timer scans all windows; a step runs only on a showing login dialog
        // while the test thread is WAITING and steps remain, and a disposed dialog stops showing,
        // so the next tick finds the next one.
        atendiendo = new Timer(300, e -> {
            for (Window w : Window.getWindows()) {
                // el diálogo modal ya bloquea restored()
                if (w instanceof CustomJdialog && w.isShowing() && prueba.getState() == Thread.State.WAITING && siguiente.hasNext()) {
                    // Read before the step acts, so it records the state restored() left on the
                    // dialog.
                    conError.add(((CustomJdialog) w).lblError.isVisible());
                    siguiente.next().accept((CustomJdialog) w);
                }
            }
        });
        atendiendo.start();
    }
}
