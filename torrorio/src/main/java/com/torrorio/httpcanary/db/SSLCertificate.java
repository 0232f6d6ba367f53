/*
 * Parcelable value object describing one certificate file; it is passed between screens as an
 * Intent extra. Its nested DN pulls the usual attributes out of a Bouncy Castle X500Name.
 */
package com.torrorio.httpcanary.db;

import android.os.Parcel;
import android.os.Parcelable;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.x500.RDN;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x500.style.BCStyle;
import org.bouncycastle.asn1.x500.style.IETFUtils;

/** A certificate or key file: its path, password, format (BKS, PKCS12, CRT, CER, PEM_CERT, PEM_KEY) and host. */
public class SSLCertificate implements Parcelable {
    public static final Creator<SSLCertificate> CREATOR = new Creator<SSLCertificate>() {
        @Override
        public SSLCertificate createFromParcel(Parcel in) {
            // Reads the four strings in the order writeToParcel writes them: path, password,
            // format, host. Changing one order without the other mixes up the fields.
            return new SSLCertificate(in.readString(), in.readString(), in.readString(), in.readString());
        }

        @Override
        public SSLCertificate[] newArray(int size) {
            return new SSLCertificate[size];
        }
    };

    private final String path;
    private final String password;
    private final String format;
    private final String host;

    public SSLCertificate(String path, String password, String format, String host) {
        this.path = path;
        this.password = password;
        this.format = format;
        this.host = host;
    }

    public String getPath() {
        return path;
    }

    public String getPassword() {
        return password;
    }

    public String getFormat() {
        return format;
    }

    public String getHost() {
        return host;
    }

    @Override
    public int describeContents() {
        // The parcel holds no file descriptors, so no content flags are set.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(path);
        dest.writeString(password);
        dest.writeString(format);
        dest.writeString(host);
    }

    /** The attributes of a distinguished name; null where the name has none. */
    public static final class DN {
        public String businessCategory;
        public String countryCode;
        public String stateName;
        public String localityName;
        public String organization;
        public String organizationalUnitName;
        public String commonName;
        public String email;

        /**
         * Each field takes the first value of its attribute type, or null; for example, "CN=Demo
         * CA, O=Example" gives commonName "Demo CA", organization "Example" and null for the rest.
         */
        public static DN parse(X500Name name) {
            DN dn = new DN();
            dn.businessCategory = value(name, BCStyle.BUSINESS_CATEGORY);
            dn.countryCode = value(name, BCStyle.C);
            dn.stateName = value(name, BCStyle.ST);
            dn.localityName = value(name, BCStyle.L);
            dn.organization = value(name, BCStyle.O);
            dn.organizationalUnitName = value(name, BCStyle.OU);
            dn.commonName = value(name, BCStyle.CN);
            dn.email = value(name, BCStyle.EmailAddress);
            return dn;
        }

        private static String value(X500Name name, ASN1ObjectIdentifier type) {
            RDN[] rdns = name.getRDNs(type);
            // With several RDNs of this type, only the first counts, and only its first attribute;
            // valueToString turns the ASN.1 value into escaped text.
            return rdns.length == 0 ? null : IETFUtils.valueToString(rdns[0].getFirst().getValue());
        }
    }
}
