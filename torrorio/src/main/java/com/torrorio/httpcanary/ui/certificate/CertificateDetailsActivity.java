package com.torrorio.httpcanary.ui.certificate;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.torrorio.common.android.app.BaseActivity;
import com.torrorio.common.android.util.DateUtils;
import com.torrorio.common.core.utils.IoUtils;
import com.torrorio.httpcanary.R;
import com.torrorio.httpcanary.StringDecoder;
import com.torrorio.httpcanary.base.DialogUtils;
import com.torrorio.httpcanary.base.ViewUtils;
import com.torrorio.httpcanary.config.AppSettings;
import com.torrorio.httpcanary.db.SSLCertificate;
import com.torrorio.httpcanary.utils.LogUtils;
import com.torrorio.httpcanary.utils.ThreadUtils;
import com.torrorio.httpcanary.widget.DialogBuilder;
import com.torrorio.lib.core.util.CollectionUtils;
import com.torrorio.lib.core.util.FileUtils;
import com.torrorio.lib.core.util.ItemAdapter;

import org.bouncycastle.asn1.x500.X500Name;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;

public class CertificateDetailsActivity extends BaseActivity {
    public static final String EXTRA_CERTIFICATE = "certificate";

    private ViewPager viewPager;
    private TabLayout tabLayout;
    private SSLCertificate certificate;

    private void loadCertificate(SSLCertificate sslc) {
        FileInputStream inputStream = null;
        char[] password = null;
        try {
            inputStream = new FileInputStream(sslc.getPath());
            if (sslc.getPassword() != null) {
                password = sslc.getPassword().toCharArray();
            }
            loadKeyStore(sslc.getFormat(), inputStream, password);
        } catch (KeyStoreException | CertificateException | IOException | NoSuchAlgorithmException | UnrecoverableKeyException e) {
            LogUtils.log(e);
            runOnUiThread(() -> showLoadError());
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    private void loadKeyStore(String format, InputStream inputStream, char[] password) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException {
        switch (format) {
            case "BKS":
            case "PKCS12": {
                KeyStore ks = KeyStore.getInstance(format);
                ks.load(inputStream, password);
                Enumeration<String> aliases = ks.aliases();
                if (aliases == null || !aliases.hasMoreElements()) {
                    throw new KeyStoreException();
                } else {
                    List<Certificate> certificates = new ArrayList<>();
                    List<PrivateKey> privateKeys = new ArrayList<>();
                    while (aliases.hasMoreElements()) {
                        String alias = aliases.nextElement();
                        Certificate certificate = ks.getCertificate(alias);
                        if (certificate != null) {
                            certificates.add(certificate);
                        }
                        Key key = ks.getKey(alias, password);
                        if (key instanceof PrivateKey) {
                            privateKeys.add((PrivateKey) key);
                        }
                    }

                    showCertificates(certificates, privateKeys);
                }
                break;
            }
            case "CRT":
            case "CER":
            case "PEM_CERT": {
                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                Collection<? extends Certificate> certificates = cf.generateCertificates(inputStream);
                if (CollectionUtils.isEmpty(certificates)) {
                    throw new CertificateException("Certificate is null");
                }

                showCertificates(certificates, null);
                break;
            }
            default:
                throw new KeyStoreException("Unsupported format: " + format);
        }
    }

    private void showCertificates(Collection<? extends Certificate> certificates, Collection<? extends PrivateKey> privateKeys) {
        List<DetailFragment> fragmentList = new ArrayList<>();

        if (!CollectionUtils.isEmpty(certificates)) {
            for (Certificate cert : certificates) {
                if (cert instanceof X509Certificate) {
                    DetailFragment fragment = new CertificateFragment();
                    Bundle args = new Bundle();
                    args.putSerializable("data", cert);
                    fragment.setArguments(args);
                    fragmentList.add(fragment);
                }
            }
        }

        // No standalone public keys are collected, so this list stays null.
        List<PublicKey> publicKeys = null;
        if (!CollectionUtils.isEmpty(publicKeys)) {
            for (PublicKey publicKey : publicKeys) {
                DetailFragment fragment = new PublicKeyFragment();
                Bundle args = new Bundle();
                args.putSerializable("data", publicKey);
                fragment.setArguments(args);
                fragmentList.add(fragment);
            }
        }

        if (!CollectionUtils.isEmpty(privateKeys)) {
            for (PrivateKey privateKey : privateKeys) {
                DetailFragment fragment = new PrivateKeyFragment();
                Bundle args = new Bundle();
                args.putSerializable("data", privateKey);
                fragment.setArguments(args);
                fragmentList.add(fragment);
            }
        }

        if (fragmentList.isEmpty()) {
            runOnUiThread(() -> showLoadError());
        } else {
            runOnUiThread(() -> setupTabs(fragmentList));
        }
    }

    private void setupTabs(List<DetailFragment> fragments) {
        if (fragments.size() == 1) {
            tabLayout.setVisibility(View.GONE);
        } else {
            tabLayout.setTabMode(fragments.size() >= 5 ? TabLayout.MODE_SCROLLABLE : TabLayout.MODE_FIXED);
        }

        viewPager.setAdapter(new CertificatePagerAdapter(getSupportFragmentManager(), fragments));
        viewPager.setOffscreenPageLimit(fragments.size() - 1);
        findViewById(R.id.pb_loading).setVisibility(View.INVISIBLE);
    }

    private void showLoadError() {
        new DialogBuilder(this)
                .setTitle(R.string.loadingfailed)
                .setPositiveButton(R.string.ok, (dialog, which) -> dismissAndFinish(dialog, which))
                .create().show();
    }

    private void dismissAndFinish(DialogInterface dialog, int which) {
        dialog.dismiss();
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        SSLCertificate sslc = getIntent().getParcelableExtra(EXTRA_CERTIFICATE);
        if (sslc == null) {
            finish();
            return;
        }
        certificate = sslc;

        setContentView(R.layout.activity_certificate_details);
        viewPager = findViewById(R.id.view_pager);
        tabLayout = findViewById(R.id.tab_layout);
        tabLayout.setupWithViewPager(viewPager);

        ThreadUtils.execute(() -> loadCertificate(sslc));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.activity_certificate_details, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.mi_share) {
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", new File(certificate.getPath()));
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("*/*");
            intent.putExtra(Intent.EXTRA_STREAM, uri);
            if (getPackageManager().resolveActivity(intent, 0) != null) {
                startActivity(intent);
            } else {
                ViewUtils.showMessage(viewPager, R.string.sharefailed);
            }
        } else if (item.getItemId() == R.id.mi_export) {
            DialogUtils.confirm(this, new DialogUtils.Callback() {
                @Override
                public void onConfirm() {
                    String host = certificate.getHost();
                    String fileName = host == null ? String.valueOf(System.currentTimeMillis()) : host.replace(".", "_");
                    String suffix = "";
                    switch (certificate.getFormat()) {
                        case "PKCS12":
                            suffix = StringDecoder.decode("");
                            break;
                        case "BKS":
                            suffix = StringDecoder.decode("");
                            break;
                        case "CRT":
                            suffix = StringDecoder.decode("");
                            break;
                        case "CER":
                            suffix = StringDecoder.decode("");
                            break;
                        case "PEM_CERT":
                        case "PEM_KEY":
                            suffix = StringDecoder.decode("");
                            break;
                        default:
                            break;
                    }
                    fileName += suffix;

                    File outFile = new File(AppSettings.DATA_DIR, "certs/" + fileName);
                    try {
                        FileUtils.copy(new File(certificate.getPath()), outFile);
                        ViewUtils.showMessage(viewPager, getString(R.string.exportedtohere, "HttpCanary/certs"));
                    } catch (IOException e) {
                        ViewUtils.showMessage(viewPager, R.string.exportfailed);
                    }

                }

                @Override
                public void onCancel() {
                }
            });
        }
        return super.onOptionsItemSelected(item);
    }

    private static final class InfoItem {
        static final int TYPE_INFO = 0;
        static final int TYPE_GROUP = 1;
        static final int TYPE_DIVIDER = 2;

        int type;
        String title;
        String value;
        boolean monospace;

        private InfoItem(int type, String title) {
            this(type, title, null, false);
        }

        private InfoItem(int type, String title, String value, boolean monospace) {
            this.type = type;
            this.title = title;
            this.value = value;
            this.monospace = monospace;
        }

        static InfoItem create(String title, String value, boolean monospace) {
            return new InfoItem(TYPE_INFO, title, value, monospace);
        }
    }

    private static final class InfoAdapter extends ItemAdapter {
        private InfoAdapter(Context context, List<InfoItem> items) {
            super(context, items);
        }

        @Override
        public int getItemViewType(int position) {
            return ((InfoItem) getItem(position)).type;
        }

        @Override
        public int getViewTypeCount() {
            return 3;
        }

        @Override
        protected void bindView(View view, Object item, int position) {
            InfoItem infoItem = (InfoItem) item;
            if (infoItem.type == InfoItem.TYPE_GROUP) {
                ((TextView) findView(view, R.id.item_group)).setText(infoItem.title);
            } else if (infoItem.type == InfoItem.TYPE_INFO) {
                TextView titleView = (TextView) findView(view, R.id.item_title);
                titleView.setText(infoItem.title);
                TextView valueView = (TextView) findView(view, R.id.item_value);
                valueView.setText(infoItem.value);
                valueView.setTypeface(infoItem.monospace ? Typeface.MONOSPACE : Typeface.DEFAULT);
            }
        }

        @Override
        protected int getLayoutId(int position) {
            int type = getItemViewType(position);
            return type == InfoItem.TYPE_GROUP
                    ? R.layout.item_certificate_group
                    : (type == InfoItem.TYPE_INFO
                    ? R.layout.item_certificate_info
                    : (type == InfoItem.TYPE_DIVIDER
                    ? R.layout.item_certificate_divider
                    : 0));
        }
    }

    private final class CertificatePagerAdapter extends FragmentPagerAdapter {
        private List<DetailFragment> fragments;

        private CertificatePagerAdapter(FragmentManager fm, List<DetailFragment> fragments) {
            super(fm);
            this.fragments = fragments;
        }

        @Override
        public Fragment getItem(int position) {
            return fragments.get(position);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return fragments.get(position).getTitle(getApplicationContext());
        }
    }

    private abstract static class DetailFragment<D extends Serializable> extends Fragment {
        private static final String DATA_KEY = "data";

        private D data;
        private ListView listView;

        private DetailFragment() {
        }

        protected static String formatHex(BigInteger bi) {
            if (bi == null) {
                return null;
            }
            String s = bi.toString(16);
            StringBuilder sb = new StringBuilder();
            int count = 0;
            for (int i = 0; i < s.length(); i++) {
                if (count == 2) {
                    count = 0;
                    sb.append(' ');
                }
                sb.append(s.charAt(i));
                count++;
            }
            return sb.toString().toUpperCase();
        }

        protected static String formatBytes(byte[] bytes) {
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                String s = Integer.toHexString(b & 0xFF);
                if (s.length() < 2) {
                    s = "0" + s;
                }
                sb.append(s.toUpperCase()).append(" ");
            }
            return sb.toString();
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return inflater.inflate(R.layout.fragment_certificate_detail, container, false);
        }

        @Override
        public void onViewCreated(View view, Bundle savedInstanceState) {
            super.onViewCreated(view, savedInstanceState);
            listView = (ListView) view;
            List<InfoItem> items = buildItems(data);
            listView.setAdapter(new InfoAdapter(getContext(), items));
        }

        @Override
        public void setArguments(Bundle arguments) {
            super.setArguments(arguments);
            if (arguments == null) {
                return;
            }
            data = (D) arguments.getSerializable(DATA_KEY);
        }

        protected abstract List<InfoItem> buildItems(D data);

        protected abstract String getTitle(Context context);
    }

    public static final class CertificateFragment extends DetailFragment<X509Certificate> {
        private List<InfoItem> buildCertificateItems(X509Certificate certificate) {
            List<InfoItem> items = new ArrayList<>();
            if (certificate != null) {
                SSLCertificate.DN dn;
                Principal principal = certificate.getSubjectDN();
                dn = principal == null
                        ? null
                        : SSLCertificate.DN.parse(new X500Name(principal.toString()));
                if (dn != null) {
                    items.add(new InfoItem(InfoItem.TYPE_GROUP, getString(R.string.subject)));
                    if (dn.businessCategory != null) {
                        items.add(InfoItem.create(getString(R.string.businesscategory), dn.businessCategory, false));
                    }
                    if (dn.countryCode != null) {
                        items.add(InfoItem.create(getString(R.string.countryname), dn.countryCode, false));
                    }
                    if (dn.stateName != null) {
                        items.add(InfoItem.create(getString(R.string.statename), dn.stateName, false));
                    }
                    if (dn.localityName != null) {
                        items.add(InfoItem.create(getString(R.string.localityname), dn.localityName, false));
                    }
                    if (dn.organization != null) {
                        items.add(InfoItem.create(getString(R.string.organization), dn.organization, false));
                    }
                    if (dn.organizationalUnitName != null) {
                        items.add(InfoItem.create(getString(R.string.organizationalunitname_), dn.organizationalUnitName, false));
                    }
                    if (dn.commonName != null) {
                        items.add(InfoItem.create(getString(R.string.commonname), dn.commonName, false));
                    }
                    if (dn.email != null) {
                        items.add(InfoItem.create(getString(R.string.email), dn.email, false));
                    }
                    items.add(new InfoItem(InfoItem.TYPE_DIVIDER, null));
                    Date notBefore = certificate.getNotBefore();
                    items.add(InfoItem.create(getString(R.string.validitynotbefore), DateUtils.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", notBefore), false));
                    Date notAfter = certificate.getNotAfter();
                    items.add(InfoItem.create(getString(R.string.validitynotafter), DateUtils.format("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", notAfter), false));
                }
                Principal issuer = certificate.getIssuerDN();
                dn = issuer == null
                        ? null
                        : SSLCertificate.DN.parse(new X500Name(issuer.toString()));
                if (dn != null) {
                    items.add(new InfoItem(InfoItem.TYPE_DIVIDER, null));
                    items.add(new InfoItem(InfoItem.TYPE_GROUP, getString(R.string.issuer)));
                    if (dn.countryCode != null) {
                        items.add(InfoItem.create(getString(R.string.countryname), dn.countryCode, false));
                    }
                    if (dn.stateName != null) {
                        items.add(InfoItem.create(getString(R.string.statename), dn.stateName, false));
                    }
                    if (dn.localityName != null) {
                        items.add(InfoItem.create(getString(R.string.localityname), dn.localityName, false));
                    }
                    if (dn.organization != null) {
                        items.add(InfoItem.create(getString(R.string.organization), dn.organization, false));
                    }
                    if (dn.organizationalUnitName != null) {
                        items.add(InfoItem.create(getString(R.string.organizationalunitname_), dn.organizationalUnitName, false));
                    }
                    if (dn.commonName != null) {
                        items.add(InfoItem.create(getString(R.string.commonname), dn.commonName, false));
                    }
                    if (dn.email != null) {
                        items.add(InfoItem.create(getString(R.string.email), dn.email, false));
                    }
                    items.add(new InfoItem(InfoItem.TYPE_DIVIDER, null));
                    BigInteger bi = certificate.getSerialNumber();
                    if (bi != null) {
                        items.add(InfoItem.create(getString(R.string.serialnumber), formatBytes(bi.toByteArray()), true));
                    }
                    items.add(InfoItem.create(getString(R.string.version), String.valueOf(certificate.getVersion()), false));
                    String algName = certificate.getSigAlgName();
                    String algOID = certificate.getSigAlgOID();
                    items.add(InfoItem.create(getString(R.string.algorithm), getString(R.string.signaturealgorithm_, algName, algOID), false));
                    AlgorithmParameters algParameter = null;
                    try {
                        algParameter = AlgorithmParameters.getInstance(algName);
                    } catch (NoSuchAlgorithmException ignored) {
                    }
                    items.add(InfoItem.create(getString(R.string.algorithmparameters), algParameter == null ? getString(R.string.unknown) : algParameter.toString(), false));
                }
                PublicKey publicKey = certificate.getPublicKey();
                if (publicKey != null) {
                    items.add(new InfoItem(InfoItem.TYPE_DIVIDER, null));
                    items.add(new InfoItem(InfoItem.TYPE_GROUP, getString(R.string.publickey)));
                    items.add(InfoItem.create(getString(R.string.algorithm), publicKey.getAlgorithm(), false));
                    AlgorithmParameters algParameter = null;
                    try {
                        algParameter = AlgorithmParameters.getInstance(publicKey.getAlgorithm());
                    } catch (NoSuchAlgorithmException ignored) {
                    }
                    items.add(InfoItem.create(getString(R.string.algorithmparameters), algParameter == null ? getString(R.string.unknown) : algParameter.toString(), false));
                    if (publicKey instanceof RSAPublicKey) {
                        RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                        items.add(InfoItem.create(getString(R.string.modulus), formatHex(rsaPublicKey.getModulus()), true));
                        items.add(InfoItem.create(getString(R.string.exponent), String.valueOf(rsaPublicKey.getPublicExponent()), false));
                        items.add(InfoItem.create(getString(R.string.keysize), getString(R.string.keysize_, rsaPublicKey.getModulus().bitLength()), false));
                    }
                }
                items.add(new InfoItem(InfoItem.TYPE_DIVIDER, null));
                items.add(new InfoItem(InfoItem.TYPE_GROUP, getString(R.string.signaturegroup)));
                byte[] sig = certificate.getSignature();
                items.add(InfoItem.create(getString(R.string.signature), sig == null ? getString(R.string.unknown) : formatBytes(sig), true));
                items.add(new InfoItem(InfoItem.TYPE_DIVIDER, null));
                byte[] digest = null;
                try {
                    digest = MessageDigest.getInstance("SHA-256").digest(certificate.getEncoded());
                } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                    LogUtils.log(e);
                }
                items.add(InfoItem.create(getString(R.string.thumbprintsha256), digest == null ? getString(R.string.unknown) : formatBytes(digest), true));
                digest = null;
                try {
                    digest = MessageDigest.getInstance("SHA-1").digest(certificate.getEncoded());
                } catch (NoSuchAlgorithmException | CertificateEncodingException e) {
                    LogUtils.log(e);
                }
                items.add(InfoItem.create(getString(R.string.thumbprintsha1), digest == null ? getString(R.string.unknown) : formatBytes(digest), true));
            }
            return items;
        }

        @Override
        protected List<InfoItem> buildItems(X509Certificate data) {
            return buildCertificateItems(data);
        }

        @Override
        protected String getTitle(Context context) {
            return context.getString(R.string.certificate);
        }
    }

    public static final class PublicKeyFragment extends DetailFragment<PublicKey> {
        private List<InfoItem> buildPublicKeyItems(PublicKey publicKey) {
            List<InfoItem> items = new ArrayList<>();
            if (publicKey != null) {
                items.add(new InfoItem(InfoItem.TYPE_DIVIDER, null));
                items.add(new InfoItem(InfoItem.TYPE_GROUP, getString(R.string.publickey)));
                items.add(InfoItem.create(getString(R.string.algorithm), publicKey.getAlgorithm(), false));
                AlgorithmParameters algParameter = null;
                try {
                    algParameter = AlgorithmParameters.getInstance(publicKey.getAlgorithm());
                } catch (NoSuchAlgorithmException ignored) {
                }
                items.add(InfoItem.create(getString(R.string.algorithmparameters), algParameter == null ? getString(R.string.unknown) : algParameter.toString(), false));
                if (publicKey instanceof RSAPublicKey) {
                    RSAPublicKey rsaPublicKey = (RSAPublicKey) publicKey;
                    items.add(InfoItem.create(getString(R.string.modulus), formatHex(rsaPublicKey.getModulus()), true));
                    items.add(InfoItem.create(getString(R.string.exponent), String.valueOf(rsaPublicKey.getPublicExponent()), false));
                    items.add(InfoItem.create(getString(R.string.keysize), getString(R.string.keysize_, rsaPublicKey.getModulus().bitLength()), false));
                }
            }
            return items;
        }

        @Override
        protected List<InfoItem> buildItems(PublicKey data) {
            return buildPublicKeyItems(data);
        }

        @Override
        protected String getTitle(Context context) {
            return context.getString(R.string.modulus);
        }
    }

    public static final class PrivateKeyFragment extends DetailFragment<PrivateKey> {
        private List<InfoItem> buildPrivateKeyItems(PrivateKey privateKey) {
            List<InfoItem> items = new ArrayList<>();
            if (privateKey != null) {
                items.add(new InfoItem(InfoItem.TYPE_DIVIDER, null));
                items.add(new InfoItem(InfoItem.TYPE_GROUP, getString(R.string.privatekey)));
                items.add(InfoItem.create(getString(R.string.algorithm), privateKey.getAlgorithm(), false));
                AlgorithmParameters algParameter = null;
                try {
                    algParameter = AlgorithmParameters.getInstance(privateKey.getAlgorithm());
                } catch (NoSuchAlgorithmException ignored) {
                }
                items.add(InfoItem.create(getString(R.string.algorithmparameters), algParameter == null ? getString(R.string.unknown) : algParameter.toString(), false));
                if (privateKey instanceof RSAPrivateKey) {
                    RSAPrivateKey rsaPrivateKey = (RSAPrivateKey) privateKey;
                    items.add(InfoItem.create(getString(R.string.privatekeymodulus), formatHex(rsaPrivateKey.getModulus()), true));
                    items.add(InfoItem.create(getString(R.string.exponent), String.valueOf(rsaPrivateKey.getPrivateExponent()), false));
                    items.add(InfoItem.create(getString(R.string.keysize), getString(R.string.keysize_, rsaPrivateKey.getModulus().bitLength()), false));
                }
            }
            return items;
        }

        @Override
        protected List<InfoItem> buildItems(PrivateKey data) {
            return buildPrivateKeyItems(data);
        }

        @Override
        protected String getTitle(Context context) {
            return context.getString(R.string.privatekeytitle);
        }
    }
}
