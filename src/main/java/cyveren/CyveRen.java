/*
 * Applet that takes a PIN, logs into a PKCS#11 token through the SunPKCS11 provider, signs a fixed
 * sample string with the token's first key and checks the result against that key's certificate.
 * init builds the PIN form and registers the provider in the etpkcs11 field, which every later
 * login needs. Pressing Enter or the button runs actionPerformed, then authenticate, then signPdf
 * with elevated privileges. The status text ends up in sts for getResult, and a verified
 * certificate's issuer name ends up in issuerDn for getIssuer.
 */
package cyveren;

import com.lowagie.text.pdf.codec.Base64;

import java.applet.Applet;
import java.awt.Color;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.security.AccessController;
import java.security.AuthProvider;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PrivilegedAction;
import java.security.Security;
import java.security.Signature;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

public class CyveRen extends Applet implements ActionListener {

    /**
     * Written by authenticate's privileged block, so it keeps its previous value if signPdf throws
     * an Error.
     */
    String sign_status;
    int width;
    int height;
    private static String OK = "ok";
    private static String HELP = "help";
    private JFrame controllingFrame;
    private JPasswordField passwordField;
    String pkcs11config = "";
    /**
     * Stays null if provider configuration in init fails; signPdf passes it to the key store
     * builder as it is.
     */
    AuthProvider etpkcs11 = null;
    private String sts;
    private String issuerDn = null;

    public void init() {

        //Create everything.
        passwordField = new JPasswordField(10);
        // The field and the connect button share the OK command, so Enter and a click start the
        // same login.
        passwordField.setActionCommand(OK);
        passwordField.addActionListener(this);

        JLabel label = new JLabel("Introduceti parola: ");
        label.setLabelFor(passwordField);
        JPanel textPane = new JPanel(new FlowLayout(FlowLayout.TRAILING));
        textPane.add(label);
        textPane.add(passwordField);

        //Lay out the content pane.

        this.add(textPane);
        JButton connectButton = new JButton("Conectare");

        this.add(connectButton);

        connectButton.setActionCommand(OK);
        connectButton.addActionListener(this);
        
        try {
            try {
                // Register the PKCS#11 provider for the token reader
                AccessController.doPrivileged(new PrivilegedAction() {
                    public Object run() {
                        try {
                            // Inline SunPKCS11 configuration: the library path comes from the
                            // pkcs11.library system property, or the default shown if that is
                            // unset, and slot 0 is used.
                            pkcs11config = "name = SC_Reader" + System.getProperty("line.separator") + "library = " + System.getProperty("pkcs11.library", "c:\\windows\\system32\\eTPKCS11.dll") + System.getProperty("line.separator") + "slot = 0" + System.getProperty("line.separator") + "showInfo = true";
                            // The leading "--" tells SunPKCS11 that the argument is the
                            // configuration text itself rather than a file path.
                            etpkcs11 = (AuthProvider) Security.getProvider("SunPKCS11").configure("--" + pkcs11config);
                            Security.addProvider(etpkcs11);
                        }
                        catch (Throwable ex) {
                            Logger.getLogger(CyveRen.class.getName()).log(Level.SEVERE, null, ex);
                        }
                        return null;
                    }
                }

                );
            }
            catch (Throwable ex) {
                Logger.getLogger(CyveRen.class.getName()).log(Level.SEVERE, null, ex);
            }
            
            setBackground(Color.WHITE);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        
        catch (Throwable ex) {
            Logger.getLogger(CyveRen.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public void actionPerformed(ActionEvent e) {

        String cmd = e.getActionCommand();

        // Any other command is ignored, so sts keeps its last status.
        if (OK.equals(cmd)) { //Process the password.
            // The status is stored, not shown, and stays readable through getResult.
            sts = authenticate(passwordField.getText());
        }
    }

    public String getResult() {
        return sts;
    }

    public String getIssuer() {
        return issuerDn;
    }

    public String authenticate(String pin) {

        // The privileged block lets the token access run with the applet's own permissions, not
        // those of the calling code.
        AccessController.doPrivileged(new PrivilegedAction() {
            public Object run() {
                try {
                    sign_status = signPdf(pin);
                }
                catch (Throwable ex) {
                    Logger.getLogger(CyveRen.class.getName()).log(Level.SEVERE, null, ex);
                }
                return null;
            }
        }

        );
        return sign_status;
    }

    public String signPdf(String inputPin) throws Throwable {

        KeyStore.PasswordProtection pin = null;
        try {
            pin = new KeyStore.PasswordProtection(inputPin.toCharArray());
            // The PIN is checked when getKeyStore runs, and a wrong PIN surfaces as a
            // KeyStoreException that is returned as text.
            KeyStore.Builder keyStoreBuilder = KeyStore.Builder.newInstance("PKCS11", etpkcs11, pin);
            KeyStore keyStore = keyStoreBuilder.getKeyStore();
            Enumeration e = keyStore.aliases();
            // Only the first alias is used; on a token with no entries nextElement throws, and the
            // general Exception branch returns that message.
            String alias = String.valueOf(e.nextElement());

            // After the PIN login the token exposes its keys, so no per-key password is passed
            // here.
            PrivateKey privateKey = (PrivateKey) keyStore.getKey(alias, null);

            String stringToConvert = "This String is 76 characters long and will be converted to an array of bytes";
            byte[] file = stringToConvert.getBytes();
            byte[] signature = null;

            // get a signature object using the SHA-1 and RSA signing algorithm
            Signature rsa = Signature.getInstance("SHA1withRSA");

            // Initialize the signature
            rsa.initSign(privateKey);
            // Update and sign the data
            rsa.update(file);
            signature = rsa.sign();
            Key key = keyStore.getKey(alias, "12345".toCharArray());
            // If the entry holds no private key, verification is skipped and the closing success
            // message is returned.
            if (key instanceof PrivateKey) {

                // Get certificate of public key
                Certificate cert = keyStore.getCertificate(alias);

                // Get public key
                cert.getPublicKey();

                // Initialize the verification
                rsa.initVerify(cert);

                // Update with the data
                rsa.update(file);
                // Verify signature
                boolean verifies = rsa.verify(signature);
                System.out.println("signature verifies: " + verifies);
                if (!verifies) {
                    return "Semnatura nu a putut fi verificata!";
                }
                if (cert instanceof X509Certificate) {

                    X509Certificate x509cert = (X509Certificate) cert;

                    Principal principal = x509cert.getSubjectDN();
                    principal.getName();

                    principal = x509cert.getIssuerDN();
                    // Set before the validity check, so getIssuer can return an issuer even when
                    // the certificate turns out to be expired.
                    issuerDn = principal.getName();

                    // An expired or not yet valid certificate throws here, and signPdf then
                    // returns the exception text instead of ok.
                    x509cert.checkValidity();

                    System.out.println(x509cert.getSerialNumber());
                } else {
                    return "NOT";
                }
                return "ok";

            }
        } catch (KeyStoreException ex) {
            return ex.toString();
        } catch (NoSuchAlgorithmException ex) {
            return ex.toString();
        } catch (UnrecoverableKeyException ex) {
            return ex.toString();
        } catch (Exception ex) {
            return ex.toString();
        }
        // Reached only when the alias entry is not a private key.
        return "Fisierul a fost semnat cu succes!";
    }

    

    private static byte[] streamToByteArray(Base64.InputStream rangeStream) {
        byte[] bb = null;

        return bb;
    }

}
