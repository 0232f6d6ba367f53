/*
 * Runs the certificate screens under Robolectric and checks their results through views, shadows,
 * toasts and dialogs. Events posted on the default EventBus are caught by a catch-all subscriber,
 * so a test can tell whether a click stopped capture. Work that runs off the main thread is
 * awaited by polling while the main looper is idled. Certificates and keystores are made with
 * BouncyCastle and written into the app cache folder, where the manager screen finds them.
 */
package com.torrorio.httpcanary.ui.certificate;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.security.KeyChain;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;

import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.config.AppSettings;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.model.CaptureStopEvent;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jcajce.provider.keystore.bc.BcKeyStoreSpi;
import org.bouncycastle.openssl.jcajce.JcaPEMWriter;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.*;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Date;
import java.util.HexFormat;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.crypto.spec.SecretKeySpec;

@RunWith(RobolectricTestRunner.class)
public class CertificateScreensTest {
    /**
     * The Robolectric application shared by every test, used for resources, the cache folder and
     * started activities.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * A keystore type whose alias lookup returns "user:0" for any certificate. Once it is
     * registered as AndroidCAStore, the settings screen reports the certificate as trusted.
     */
    public static class TrustingCAStore extends BcKeyStoreSpi.Std {
        @Override
        public String engineGetCertificateAlias(Certificate certificate) {
            return "user:0";
        }
    }

    @Before
    public void setUp() {
        // Registering here lets onEvent record what each click posts. It must be undone in
        // tearDown, or the bus would keep an earlier test instance.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(this);
        // Removes the trusting provider, so a later test starts from an untrusted state.
        Security.removeProvider("TestCAStore");
    }

    /**
     * Checks up to 1000 times at 10 ms, roughly ten seconds, and runs queued main-thread work
     * after each sleep so results posted from background threads arrive. The final assert fails
     * the test if the condition never holds.
     */
    private static void await(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 1000 && !done.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(done.getAsBoolean());
    }

    private final List<Class<?>> posted = new ArrayList<>();

    /**
     * Subscribing to Object receives every event posted on the default bus, whatever its class.
     */
    @Subscribe
    public void onEvent(Object event) {
        posted.add(event.getClass());
    }

    /** The classes of the events that the click posted. */
    private List<Class<?>> click(View button) {
        // The list is cleared before the click and copied after the looper idles, so only events
        // caused by this click are returned.
        posted.clear();
        button.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return new ArrayList<>(posted);
    }

    private static AlertDialog dialog() {
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static String toast() {
        // String.valueOf turns a missing toast into "null", so comparisons do not throw before any
        // toast is shown.
        return String.valueOf(ShadowToast.getTextOfLatestToast());
    }

    /**
     * Checks the status text, its color and the shared visibility of the three action buttons; the
     * system install button must always be hidden.
     */
    private void assertStatus(CertificateSettingsActivity activity, int text, int color, int buttons) {
        TextView status = activity.findViewById(R.id.status);
        assertEquals(app.getString(text), status.getText().toString());
        assertEquals(app.getColor(color), status.getCurrentTextColor());
        for (int id : new int[] {R.id.btn_import, R.id.btn_firefox_install, R.id.btn_storage}) {
            assertEquals(buttons, activity.findViewById(id).getVisibility());
        }
        assertEquals(View.GONE, activity.findViewById(R.id.btn_system_install).getVisibility());
    }

    private static <T extends Activity> T start(Class<T> type, Intent intent) {
        // setup drives the activity through create, start and resume, so its views are ready when
        // it is returned.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private byte[] awaitInstallScreen() throws InterruptedException {
        // The install screen is started after background work, so the test waits for the start to
        // be recorded before taking it.
        await(() -> shadowOf(app).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app).getNextStartedActivity();
        // Comparing components with the KeyChain install intent proves the system installer was
        // asked, and the certificate bytes sent with it are returned.
        assertEquals(KeyChain.createInstallIntent().getComponent(), intent.getComponent());
        return intent.getByteArrayExtra(KeyChain.EXTRA_CERTIFICATE);
    }

    @Test
    public void settingsShowTrust_installStartsTheSystemScreen() throws Exception {
        CertificateSettingsActivity activity = start(CertificateSettingsActivity.class, null);
        // With no trusting store registered, the status shows untrusted and the three action
        // buttons are hidden.
        assertStatus(activity, R.string.certificate_not_trusted, R.color.certificate_untrusted, View.GONE);
        File written = new File(app.getCacheDir(), ".crt"); // where the hidden install name writes
        // A folder at this path makes the certificate write fail.
        assertTrue(written.mkdirs());
        // Even the failed install first stops capture, posting CaptureStopEvent.
        assertTrue(click(activity.findViewById(R.id.btn_install)).contains(CaptureStopEvent.class));
        await(() -> app.getString(R.string.certificate_install_failed).equals(toast()));
        assertTrue(written.delete());

        // With the folder gone, the same button now reaches the system install screen.
        click(activity.findViewById(R.id.btn_install));
        byte[] der = awaitInstallScreen();

        // Registers the trusting keystore under the AndroidCAStore type for the rest of this test.
        Security.addProvider(new Provider("TestCAStore", "1", "") {
            {
                put("KeyStore.AndroidCAStore", TrustingCAStore.class.getName());
            }
        });
        // A new activity is started so the trust check runs again with the provider in place.
        activity = start(CertificateSettingsActivity.class, null);
        assertStatus(activity, R.string.certificate_trusted, R.color.certificate_trusted, View.VISIBLE);

        // When trusted, install posts nothing at first and asks whether to reinstall; capture
        // stops only after the positive button.
        assertTrue(click(activity.findViewById(R.id.btn_install)).isEmpty());
        assertEquals(app.getString(R.string.certificate_reinstall_ask), shadowOf(dialog()).getMessage().toString());
        assertTrue(click(dialog().getButton(AlertDialog.BUTTON_POSITIVE)).contains(CaptureStopEvent.class));
        // The reinstall sends the same certificate bytes as the first install.
        assertArrayEquals(der, awaitInstallScreen());
    }

    @Test
    public void storageAsksPermission_thenOffersFormats() throws Exception {
        CertificateSettingsActivity activity = start(CertificateSettingsActivity.class, null);
        click(activity.findViewById(R.id.btn_storage));
        // Saving to storage asks for permissions with request code 1 before doing anything else.
        assertEquals(1, shadowOf(activity).getLastRequestedPermission().requestCode);
        String[] permissions = shadowOf(activity).getLastRequestedPermission().requestedPermissions;
        // An empty result and a result with one refusal both leave the screen without a dialog.
        activity.onRequestPermissionsResult(1, permissions, new int[0]);
        activity.onRequestPermissionsResult(1, permissions, new int[] {0, -1});
        assertNull(dialog());

        // Only when every permission is granted is the list of save formats offered.
        activity.onRequestPermissionsResult(1, permissions, new int[] {0, 0});
        assertArrayEquals(app.getResources().getStringArray(R.array.certificate), shadowOf(dialog()).getItems());
        shadowOf(dialog()).clickOnItem(0);
        // The message is built with an empty argument, so it matches the start of the real toast,
        // which then goes on with the path.
        String failed = app.getString(R.string.certificate_save_failed, "");
        await(() -> toast().startsWith(failed + "/")); // the cache dir is no file
    }

    private static KeyPair keys() throws Exception {
        // 1024-bit RSA keys, matching the "Key size: 1024 bits" rows asserted later.
        KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
        generator.initialize(1024);
        return generator.generateKeyPair();
    }

    private static X509Certificate certificate(String subject, String issuer, KeyPair keys, KeyPair signer)
            throws Exception {
        // Serial 0x1234 gives the "Serial number: 12 34 " row, and the dates 0 and 4102444800000
        // ms give the 1970-01-01 and 2100-01-01 rows asserted below.
        return new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(new X500Name(issuer),
                BigInteger.valueOf(0x1234), new Date(0), new Date(4102444800000L), new X500Name(subject), keys.getPublic())
                .build(new JcaContentSignerBuilder("SHA256withRSA").build(signer.getPrivate())));
    }

    private static String thumbprint(String algorithm, X509Certificate certificate) throws Exception {
        // Produces the row text expected from the details screen: the algorithm name, then the
        // digest of the encoded certificate as spaced upper-case hex pairs with a trailing space.
        return algorithm + " thumbprint: " + HexFormat.ofDelimiter(" ").withUpperCase()
                .formatHex(MessageDigest.getInstance(algorithm).digest(certificate.getEncoded())) + " ";
    }

    private CertificateDetailsActivity open(String name, String password) throws Exception {
        CertificateManagerActivity manager = start(CertificateManagerActivity.class, null);
        ListView list = manager.findViewById(R.id.list);
        int i = 0;
        // Walks the manager list until the file name matches; the file must be listed, or the
        // lookup runs past the end and throws.
        while (!((File) list.getItemAtPosition(i)).getName().equals(name)) {
            i++;
        }
        list.performItemClick(null, i, i);
        // A password fills the dialog's text field and confirms it, for files that need one to
        // open.
        if (password != null) {
            ((EditText) shadowOf(dialog()).getView()).setText(password);
            click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        }
        // The current dialog is kept so the wait below can tell when a new one, such as a load
        // failure, appears.
        AlertDialog shown = dialog();
        // The details screen is started with the intent the manager tried to launch, since
        // Robolectric does not start it.
        CertificateDetailsActivity details = start(CertificateDetailsActivity.class, shadowOf(manager).getNextStartedActivity());
        // Loading has ended either when the progress bar hides or when a different dialog appears.
        await(() -> details.findViewById(R.id.pb_loading).getVisibility() == View.INVISIBLE || dialog() != shown);
        return details;
    }

    /** The tab titles, then each page's rows. */
    private static List<List<String>> pages(CertificateDetailsActivity details) {
        ViewGroup tabs = (ViewGroup) ((ViewGroup) details.findViewById(R.id.tab_layout)).getChildAt(0);
        // Index 0 holds the tab titles and index p + 1 holds the rows of tab p.
        List<List<String>> pages = new ArrayList<>(List.of(new ArrayList<>()));
        for (int p = 0; p < tabs.getChildCount(); p++) {
            pages.get(0).add(((TextView) tabs.getChildAt(p)).getText().toString());
            // Clicking the tab selects its page before the page's rows are read.
            tabs.getChildAt(p).performClick();
            ListView page = (ListView) ((ViewGroup) details.findViewById(R.id.view_pager)).getChildAt(p);
            List<String> rows = new ArrayList<>();
            for (int i = 0; i < page.getAdapter().getCount(); i++) {
                View row = page.getAdapter().getView(i, null, page);
                TextView title = row.findViewById(R.id.item_title);
                TextView group = row.findViewById(R.id.item_group);
                // A row shows its group text when it has one, otherwise "title: value", and an
                // empty string when it has neither.
                rows.add(group != null ? group.getText().toString() : title == null ? ""
                        : title.getText() + ": " + ((TextView) row.findViewById(R.id.item_value)).getText());
            }
            pages.add(rows);
        }
        return pages;
    }

    @Test
    public void managerListsFiles_detailsOfAChainOfTwo_shareAndExport() throws Exception {
        KeyPair rootKeys = keys();
        // A self-signed root signs the leaf, so the file holds a chain of two with the leaf
        // written first.
        X509Certificate root = certificate("CN=Root,O=Test CA", "CN=Root,O=Test CA", rootKeys, rootKeys);
        X509Certificate leaf = certificate("CN=Leaf,O=Shop,C=DE", "CN=Root,O=Test CA", keys(), rootKeys);
        File pem = new File(app.getCacheDir(), "chain.pem");
        try (JcaPEMWriter writer = new JcaPEMWriter(new FileWriter(pem))) {
            writer.writeObject(leaf);
            writer.writeObject(root);
        }
        // A one-byte text file sits next to the chain to check that the manager leaves it out.
        Files.write(new File(app.getCacheDir(), "notes.txt").toPath(), new byte[1]);

        CertificateDetailsActivity details = open("chain.pem", null);
        // Only chain.pem is listed; notes.txt does not appear.
        assertEquals(1, ((ListView) start(CertificateManagerActivity.class, null).findViewById(R.id.list)).getCount());
        List<List<String>> pages = pages(details);
        assertEquals(List.of("Certificate", "Certificate"), pages.get(0));
        List<String> rows = pages.get(1);
        // The subject rows appear in the reverse order of the name string: C=DE first, then O,
        // then CN.
        assertEquals(List.of("Subject", "Country: DE", "Organization: Shop", "Common name: Leaf"), rows.subList(0, 4));
        RSAPublicKey key = (RSAPublicKey) leaf.getPublicKey();
        assertTrue(rows.containsAll(List.of("Not valid before: 1970-01-01T00:00:00.000Z",
                "Not valid after: 2100-01-01T00:00:00.000Z", "Issuer", "Common name: Root", "Serial number: 12 34 ",
                "Version: 3", "Exponent: 65537", "Key size: 1024 bits", thumbprint("SHA-256", leaf),
                thumbprint("SHA-1", leaf), "Modulus: " + key.getModulus().toString(16).toUpperCase().replaceAll("(..)(?!$)", "$1 "))));
        // The second certificate page shows the root, found by its SHA-256 thumbprint.
        assertTrue(pages.get(2).contains(thumbprint("SHA-256", root)));

        shadowOf(details).clickMenuItem(R.id.mi_share);
        // With no app to receive a send, sharing shows the share-failed toast.
        assertEquals(app.getString(R.string.sharefailed), toast());
        ComponentName receiver = new ComponentName("com.example.mail", "Compose");
        // A receiving activity with an ACTION_SEND filter for any type is registered, so the
        // second share finds a target.
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(receiver);
        IntentFilter filter = new IntentFilter(Intent.ACTION_SEND);
        filter.addDataType("*/*");
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(receiver, filter);
        shadowOf(details).clickMenuItem(R.id.mi_share);
        // The shared stream is the content URI that FileProvider gives for the PEM file under the
        // package name plus ".provider".
        assertEquals(FileProvider.getUriForFile(app, app.getPackageName() + ".provider", pem),
                shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_STREAM));

        File certs = new File(AppSettings.DATA_DIR, "certs");
        // Cancel first, then export twice: the first confirm creates the certs folder and copies
        // the file; the second finds a plain file in its place and fails.
        for (int button : new int[] {AlertDialog.BUTTON_NEGATIVE, AlertDialog.BUTTON_POSITIVE, AlertDialog.BUTTON_POSITIVE}) {
            shadowOf(details).clickMenuItem(R.id.mi_export);
            click(dialog().getButton(button));
            if (button == AlertDialog.BUTTON_NEGATIVE) {
                // Cancelling leaves the certs folder uncreated.
                assertFalse(certs.exists());
            } else if (certs.isDirectory()) {
                assertEquals(app.getString(R.string.exportedtohere, AppSettings.DATA_DIR.getName() + "/certs"), toast());
                assertArrayEquals(Files.readAllBytes(pem.toPath()), Files.readAllBytes(certs.listFiles()[0].toPath()));
                // The exported file and folder are removed and a plain file takes the folder's
                // name, so the next export cannot create the folder.
                assertTrue(certs.listFiles()[0].delete() && certs.delete() && certs.createNewFile()); // no folder now
            } else {
                assertEquals(app.getString(R.string.exportfailed), toast());
            }
        }
    }

    @Test
    public void keystoreWithPassword_unreadableFileFails() throws Exception {
        KeyPair keys = keys();
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(null, null);
        // One private key entry with a self-signed certificate, saved under the password that open
        // types in.
        store.setKeyEntry("client", keys.getPrivate(), "secret".toCharArray(),
                new Certificate[] {certificate("CN=Client", "CN=Client", keys, keys)});
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "client.p12"))) {
            store.store(out, "secret".toCharArray());
        }
        List<List<String>> pages = pages(open("client.p12", "secret"));
        // A keystore with a key shows a certificate tab and a private key tab.
        assertEquals(List.of("Certificate", "Private key"), pages.get(0));
        assertTrue(pages.get(1).contains("Common name: Client"));
        assertTrue(pages.get(2).containsAll(List.of("Private key", "Algorithm: RSA", "Key size: 1024 bits")));

        // Text that is no certificate makes loading fail with a dialog whose confirm button closes
        // the screen.
        Files.write(new File(app.getCacheDir(), "bad.crt").toPath(), "not a certificate".getBytes());
        CertificateDetailsActivity details = open("bad.crt", null);
        assertEquals(app.getString(R.string.loadingfailed), shadowOf(dialog()).getTitle().toString());
        click(dialog().getButton(AlertDialog.BUTTON_POSITIVE));
        assertTrue(details.isFinishing());

        // a keystore with no certificate or private key, and a format that is not read, fail too
        store.load(null, null);
        // The store holds only a secret key, so there is neither a certificate nor a private key
        // to show.
        store.setKeyEntry("secret", new SecretKeySpec(new byte[16], "AES"), "secret".toCharArray(), null);
        try (FileOutputStream out = new FileOutputStream(new File(app.getCacheDir(), "secret.p12"))) {
            store.store(out, "secret".toCharArray());
        }
        open("secret.p12", "secret");
        assertEquals(app.getString(R.string.loadingfailed), shadowOf(dialog()).getTitle().toString());
        AlertDialog shown = dialog();
        // Opens the details screen directly with a certificate record in the "PEM_KEY" format over
        // the bad file, then expects the same load failure.
        start(CertificateDetailsActivity.class, new Intent().putExtra(CertificateDetailsActivity.EXTRA_CERTIFICATE,
                new SSLCertificate(new File(app.getCacheDir(), "bad.crt").getPath(), null, "PEM_KEY", null)));
        // Waits until a dialog other than the earlier failure is shown.
        await(() -> dialog() != shown);
        assertEquals(app.getString(R.string.loadingfailed), shadowOf(dialog()).getTitle().toString());
    }
}
