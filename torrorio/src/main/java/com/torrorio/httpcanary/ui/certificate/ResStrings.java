/*
 * Package-private string getters for the certificate screens, one per purpose. Each passes its
 * literal through StringDecoder.decode, which hands it back unchanged. Nothing is cached, so every
 * call decodes again, and the private constructor leaves the static methods as the only way in.
 */
package com.torrorio.httpcanary.ui.certificate;

import com.torrorio.httpcanary.StringDecoder;

/** The certificate screens' hidden strings. */
final class ResStrings {
    private ResStrings() {
    }

    static String getCertificateSuffix() {
        return StringDecoder.decode("");
    }

    static String getFallbackDetail() {
        return StringDecoder.decode("");
    }

    static String getCertificateFileName() {
        return StringDecoder.decode("");
    }

    static String getIntentAction() {
        return StringDecoder.decode("");
    }

    static String getInstallCheckKey() {
        return StringDecoder.decode("");
    }

    static String getCertificateName() {
        return StringDecoder.decode("");
    }

    static String getBundleKey() {
        return StringDecoder.decode("");
    }

    static String getFilePrefix() {
        return StringDecoder.decode("");
    }

    static String getFileName() {
        return StringDecoder.decode("");
    }

    static String getCheckedPermission() {
        return StringDecoder.decode("");
    }

    static String getFirstRequestedPermission() {
        return StringDecoder.decode("");
    }

    static String getSecondRequestedPermission() {
        return StringDecoder.decode("");
    }

    static String getStatusPrefix() {
        return StringDecoder.decode("");
    }

    static String getEncodedMessage() {
        return StringDecoder.decode("");
    }

    static String getSslCheckKey() {
        return StringDecoder.decode("");
    }

    static String getBridgeMethodName() {
        return StringDecoder.decode("");
    }

    static String getBridgeErrorMessage() {
        return StringDecoder.decode("");
    }

    static String getSslStatusKey() {
        return StringDecoder.decode("");
    }
}
