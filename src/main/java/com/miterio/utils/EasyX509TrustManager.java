package com.miterio.utils;

import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * Trusts what the platform's trust manager for the given key store (null: the system's) trusts,
 * and also a self-signed server certificate, as a NAS serves: a chain of one certificate that is
 * within its validity dates and whose signature verifies with its own key.
 */
public class EasyX509TrustManager implements X509TrustManager {

    private X509TrustManager standardTrustManager = null;

    public EasyX509TrustManager(KeyStore keystore) throws NoSuchAlgorithmException, KeyStoreException {
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init(keystore);
        for (TrustManager tm : factory.getTrustManagers()) {
            if (tm instanceof X509TrustManager) {
                standardTrustManager = (X509TrustManager) tm;
                break;
            }
        }
        if (standardTrustManager == null) {
            throw new NoSuchAlgorithmException("no X509TrustManager");
        }
    }

    @Override
    public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        standardTrustManager.checkClientTrusted(chain, authType);
    }

    @Override
    public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
        if (chain != null && chain.length == 1) {
            X509Certificate cert = chain[0];
            cert.checkValidity();
            try {
                cert.verify(cert.getPublicKey());
            } catch (Exception e) {
                throw new CertificateException("not a valid self-signed certificate", e);
            }
        } else {
            standardTrustManager.checkServerTrusted(chain, authType);
        }
    }

    @Override
    public X509Certificate[] getAcceptedIssuers() {
        return standardTrustManager.getAcceptedIssuers();
    }
}
