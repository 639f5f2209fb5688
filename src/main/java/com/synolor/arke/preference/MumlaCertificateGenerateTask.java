/*
 * Builds a self-signed X.509 client certificate off the main thread and saves it as PKCS#12 bytes.
 * doInBackground creates an RSA key pair and fills a version 3 TBS certificate. It signs the DER
 * encoding with SHA-256/RSA, wraps the parts in the certificate sequence and parses that back
 * through CertificateFactory. It then puts key and certificate in a PKCS#12 keystore and hands the
 * bytes to the database. onPostExecute runs on the main thread and makes a non-null result the
 * default certificate; any exception gives null, and the database is closed in the finally block.
 */
package com.synolor.arke.preference;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;

import com.synolor.arke.Settings;
import com.synolor.arke.db.DatabaseCertificate;
import com.synolor.arke.db.MumlaDatabase;
import com.synolor.arke.db.MumlaSQLiteDatabase;

import org.spongycastle.asn1.ASN1EncodableVector;
import org.spongycastle.asn1.ASN1Integer;
import org.spongycastle.asn1.DERBitString;
import org.spongycastle.asn1.DERNull;
import org.spongycastle.asn1.DERSequence;
import org.spongycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.spongycastle.asn1.x500.X500Name;
import org.spongycastle.asn1.x509.AlgorithmIdentifier;
import org.spongycastle.asn1.x509.SubjectPublicKeyInfo;
import org.spongycastle.asn1.x509.TBSCertificate;
import org.spongycastle.asn1.x509.Time;
import org.spongycastle.asn1.x509.V3TBSCertificateGenerator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.Signature;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.Date;

/**
 * Generates a self-signed client certificate with its RSA key as PKCS#12 (empty password), stores
 * it in the database and makes it the default certificate. The result is null on failure.
 */
@SuppressLint("StaticFieldLeak")
public class MumlaCertificateGenerateTask extends AsyncTask<Void, Void, DatabaseCertificate> {
    private static final String TAG = "CertificateGenerate";
    /**
     * 20 × 365 days is 630,720,000,000 ms. This is past the int range, so the L makes the whole
     * product long.
     */
    private static final long VALIDITY_MS = 20L * 365 * 24 * 60 * 60 * 1000;
    private final Context context;

    public MumlaCertificateGenerateTask(Context context) {
        // Only the application context is kept, so a task still running holds no activity.
        this.context = context.getApplicationContext();
    }

    @Override
    protected DatabaseCertificate doInBackground(Void... params) {
        MumlaDatabase database = new MumlaSQLiteDatabase(context);
        try {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
            generator.initialize(2048);
            KeyPair pair = generator.generateKeyPair();

            long now = System.currentTimeMillis();
            X500Name name = new X500Name("CN=Arke");
            AlgorithmIdentifier algorithm = new AlgorithmIdentifier(
                    PKCSObjectIdentifiers.sha256WithRSAEncryption, DERNull.INSTANCE);
            V3TBSCertificateGenerator tbsGenerator = new V3TBSCertificateGenerator();
            // The serial is the current time in milliseconds, the same value used in the stored
            // file name.
            tbsGenerator.setSerialNumber(new ASN1Integer(BigInteger.valueOf(now)));
            tbsGenerator.setIssuer(name);
            tbsGenerator.setSubject(name);
            // One day is 86,400,000 ms, which fits in an int. Starting a day back keeps the
            // certificate valid for a peer whose clock is up to a day behind.
            tbsGenerator.setStartDate(new Time(new Date(now - 24 * 60 * 60 * 1000)));
            tbsGenerator.setEndDate(new Time(new Date(now + VALIDITY_MS)));
            // X.509 requires this algorithm to equal the outer one added after the TBS part, so
            // both use the same object.
            tbsGenerator.setSignature(algorithm);
            tbsGenerator.setSubjectPublicKeyInfo(SubjectPublicKeyInfo.getInstance(pair.getPublic().getEncoded()));
            TBSCertificate tbs = tbsGenerator.generateTBSCertificate();

            Signature signature = Signature.getInstance("SHA256withRSA");
            signature.initSign(pair.getPrivate());
            // The signature covers the DER encoding of the TBS part. The certificate is then
            // SEQUENCE { tbs, algorithm, signature as BIT STRING }.
            signature.update(tbs.getEncoded());
            ASN1EncodableVector certificate = new ASN1EncodableVector();
            certificate.add(tbs);
            certificate.add(algorithm);
            certificate.add(new DERBitString(signature.sign()));
            // Parsing the encoded bytes yields the java.security Certificate that
            // KeyStore.setKeyEntry needs for the chain.
            Certificate x509 = CertificateFactory.getInstance("X.509").generateCertificate(
                    new ByteArrayInputStream(new DERSequence(certificate).getEncoded()));

            KeyStore store = KeyStore.getInstance("PKCS12");
            // load(null, null) creates an empty keystore. A KeyStore that was never loaded throws
            // on setKeyEntry.
            store.load(null, null);
            // The chain holds just this self-signed certificate, and key and store share the empty
            // password.
            store.setKeyEntry("Arke", pair.getPrivate(), new char[0], new Certificate[]{x509});
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            store.store(out, new char[0]);

            database.open();
            // The stored name looks like arke-<milliseconds>.p12. The return value is whatever the
            // database reports for the new row.
            return database.addCertificate("arke-" + now + ".p12", out.toByteArray());
        } catch (Exception e) {
            Log.e(TAG, "certificate generation failed", e);
            return null;
        } finally {
            database.close();
        }
    }

    @Override
    protected void onPostExecute(DatabaseCertificate result) {
        // A null result means generation failed, so the default certificate stays unchanged.
        if (result != null) Settings.getInstance(context).setDefaultCertificateId(result.getId());
    }
}
