package cyveren;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.security.KeyStore;
import java.security.Security;
import java.security.cert.Certificate;

import javax.swing.JButton;
import javax.swing.JPanel;
import javax.swing.JPasswordField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Runs the applet on the SoftHSM2 token that stubs/softhsm-token.sh lays (user PIN 1234).
 * SunPKCS11 keeps the token logged in for the rest of the JVM once a PIN has been accepted,
 * so the methods run in name order and the wrong PIN is tried first. The provider registered
 * by the first init() is the one that signs, so the tests share one applet, as a page does.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CyveRenTest {

    private static CyveRen applet;

    @BeforeClass
    public static void openTheApplet() {
        applet = new CyveRen();
        applet.init();
    }

    @Test
    public void authenticateRefusesAWrongPinThenLogsInAndKeepsTheIssuer() throws Exception {
        // A refused PIN comes back as the exception text, not "ok", and must leave no issuer
        // behind.
        assertTrue(applet.authenticate("0000").startsWith("java.security.KeyStoreException: "));
        assertNull(applet.getIssuer());

        assertEquals("ok", applet.authenticate("1234"));
        assertEquals("CN=CyveRen Test CA, O=CyveRen", applet.getIssuer());

        // the token's key filed with another certificate (the CA's): the signature does not verify
        KeyStore token = KeyStore.getInstance("PKCS11", applet.etpkcs11);
        // The null PIN is enough here because the token stays logged in since the accepted PIN
        // above.
        token.load(null, null);
        Certificate[] chain = token.getCertificateChain("holder");
        // The holder's own key is filed under "other" with only chain[1], so the token now holds
        // one key under two certificates.
        token.setKeyEntry("other", token.getKey("holder", null), null, new Certificate[] {chain[1]});
        try {
            assertEquals("Semnatura nu a putut fi verificata!", applet.authenticate("1234"));
        } finally {
            // Putting the holder entry back with its full chain lets the later tests still sign
            // with a certificate that verifies.
            token.setKeyEntry("holder", token.getKey("other", null), null, chain);
        }
    }

    @Test
    public void clickingConectareLogsInWithTheTypedPin() {
        // These casts rely on the applet's layout: the password field is the second child of the
        // first panel, and the button is the applet's second child.
        JPasswordField passwordField = (JPasswordField) ((JPanel) applet.getComponent(0)).getComponent(1);
        JButton button = (JButton) applet.getComponent(1);
        assertEquals("Conectare", button.getText());

        passwordField.setText("1234");
        button.doClick();

        assertEquals("ok", applet.getResult());
    }

    @Test
    public void initRegistersTheTokenReaderProvider() {
        assertNotNull(Security.getProvider("SunPKCS11-SC_Reader"));
    }
}
