/*
 * Builds the login dialog in a two-column grid and records which button closed it. Each button,
 * made by boton, stores its code in dialogResult and disposes the dialog, so a modal caller
 * resumes and then reads dialogResult, getUsername and getPassword. setErrorMessage shows the red
 * error line before the dialog is shown again.
 */
package com.syvedor.netbeans.module;

import java.awt.Color;
import java.awt.Frame;
import java.awt.GridLayout;
import java.util.ResourceBundle;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

/**
 * Diálogo de login: usuario y password (dialogResult 1), huella (2) o salir (cualquier otro valor).
 */
public class CustomJdialog extends JDialog {

    /**
     * Loaded once for the class; a missing key makes getString throw while the fields below are
     * built.
     */
    private static ResourceBundle bundle = ResourceBundle.getBundle("com/syvedor/netbeans/module/Bundle");

    /**
     * Starts at 0; closing the window by any means other than a button leaves it unchanged, which
     * on a new dialog reads as exit.
     */
    public int dialogResult = 0;

    /**
     * Package-private so that the test in the same package can fill the fields and click the
     * buttons.
     */
    final JTextField txtUsuario = new JTextField(15);
    final JPasswordField txtPassword = new JPasswordField(15);
    final JLabel lblError = new JLabel(bundle.getString("login_error"));
    final JButton btnEntrar = boton("login_entrar", 1);
    final JButton btnHuella = boton("login_huella", 2);
    final JButton btnSalir = boton("login_salir", 0);

    public CustomJdialog(Frame parent, boolean modal) {
        super(parent, bundle.getString("login_titulo"), modal);
        setLayout(new GridLayout(0, 2, 5, 5));
        add(new JLabel(bundle.getString("login_usuario")));
        add(txtUsuario);
        add(new JLabel(bundle.getString("login_password")));
        add(txtPassword);
        add(btnEntrar);
        add(btnHuella);
        add(btnSalir);
        // Eight components in two columns give four rows, and the error label takes the last cell,
        // next to the exit button.
        add(lblError);
        lblError.setForeground(Color.RED);
        lblError.setVisible(false);
        // Pressing Enter clicks the user-and-password button.
        getRootPane().setDefaultButton(btnEntrar);
        pack();
        setLocationRelativeTo(parent);
    }

    private JButton boton(String clave, int resultado) {
        JButton boton = new JButton(bundle.getString(clave));
        boton.addActionListener(e -> {
            dialogResult = resultado;
            // dispose ends the modal show, so the caller reads dialogResult right after this.
            dispose();
        });
        return boton;
    }

    public void setErrorMessage(boolean mostrar) {
        lblError.setVisible(mostrar);
    }

    public String getUsername() {
        return txtUsuario.getText();
    }

    public String getPassword() {
        // The field gives a char array, turned here into a String.
        return new String(txtPassword.getPassword());
    }
}
