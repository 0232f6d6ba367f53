// Stand-in for NetBare's root certificate authority, which can't be had here: only the members the
// app calls. The CA is made with bouncycastle on first use and kept in the cache dir: its
// certificate as <name>.crt (DER).
package com.github.megatronking.netbare.ssl;

import android.content.Context;
import android.content.Intent;
import android.security.KeyChain;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.X500NameBuilder;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.util.Date;

public class CertificateAuthority {
    private static final long DAY = 24L * 60 * 60 * 1000;

    private final File dir;
    private final String name;

    public CertificateAuthority(Context context, String name) {
        this.dir = context.getCacheDir();
        this.name = name;
    }

    /** The CA's name. */
    public String getName() {
        return name;
    }

    /** Whether the certificate written under this name is trusted: from AndroidCAStore where the platform has one, else false. */
    public static boolean isInstalled(Context context, String alias) {
        try (InputStream in = new FileInputStream(new File(context.getCacheDir(), alias + ".crt"))) {
            KeyStore store = KeyStore.getInstance("AndroidCAStore");
            store.load(null, null);
            return store.getCertificateAlias(CertificateFactory.getInstance("X.509").generateCertificate(in)) != null;
        } catch (IOException | GeneralSecurityException e) {
            return false;
        }
    }

    /** Writes the CA's certificate under this name in the cache dir and starts the system's install screen. */
    public static void install(Context context, String name, CertificateAuthority ca) throws IOException {
        byte[] certificate = ca.certificate();
        write(new File(context.getCacheDir(), name + ".crt"), certificate);
        Intent intent = KeyChain.createInstallIntent();
        intent.putExtra(KeyChain.EXTRA_CERTIFICATE, certificate);
        intent.putExtra(KeyChain.EXTRA_NAME, name);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }

    private synchronized byte[] certificate() throws IOException {
        File file = new File(dir, name + ".crt");
        if (!file.isFile()) {
            try {
                KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
                generator.initialize(2048);
                KeyPair pair = generator.generateKeyPair();
                X500Name subject = new X500NameBuilder(BCStyle.INSTANCE).addRDN(BCStyle.CN, name).build();
                long now = System.currentTimeMillis();
                JcaX509v3CertificateBuilder builder = new JcaX509v3CertificateBuilder(subject, BigInteger.valueOf(now),
                        new Date(now - DAY), new Date(now + 3650 * DAY), subject, pair.getPublic());
                builder.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
                builder.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign));
                byte[] certificate = builder.build(new JcaContentSignerBuilder("SHA256withRSA").build(pair.getPrivate())).getEncoded();
                write(file, certificate);
                return certificate;
            } catch (GeneralSecurityException | OperatorCreationException e) {
                throw new IOException(e);
            }
        }
        try (InputStream in = new FileInputStream(file)) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            for (int n; (n = in.read(buffer)) != -1; ) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        }
    }

    private static void write(File file, byte[] bytes) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(bytes);
        }
    }
}
