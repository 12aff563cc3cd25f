package com.cisco.android.nchs.codesign;

import com.cisco.android.filesignerlib.BinaryFile;
import com.cisco.android.filesignerlib.CodeSignException;
import com.cisco.android.filesignerlib.CodeSignTlv;
import com.cisco.android.filesignerlib.LogInterface;
import com.cisco.android.nchs.support.CertificateManager;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

public class VerifyFileSignatureJava
{
    private LogInterface mLogger;
    private String mCatalogPath = null;
    private CertificateManager mCertMgr;

    private static boolean isOsIsLinux = (System.getProperty("os.name").toLowerCase().indexOf("linux") != -1);

    public VerifyFileSignatureJava(CertificateManager cm) {
        mCertMgr = cm;
        mLogger = new JavaLogger();
    }

    public void SetCatalog(String catalogPath) throws IllegalArgumentException, FileNotFoundException {
        if (catalogPath == null) {
            throw new IllegalArgumentException("Catalog Path must not be null");
        }

        File testFileExists = new File(catalogPath);
        if ( !testFileExists.exists()) {
            throw new FileNotFoundException("Catalog files does not exist");
        }

        mCatalogPath = new String(catalogPath);
        return;
    }

    public boolean IsValid(String path, String commonName) throws IllegalArgumentException, FileNotFoundException {
        // Signature checking is only done on Linux based systems
        if (!isOsIsLinux) {
            mLogger.log("No signature checking on this OS");
            return false;
        } else {
            return IsValidProprietary(path, commonName);
        }
    }

    public boolean IsValidProprietary(String path, String commonName) throws IllegalArgumentException, FileNotFoundException {
        try {
            if (path == null || commonName == null) {
                throw new IllegalArgumentException("Path/common name variables must not be null");
            }

            // First, extract the TLV which is either in a catalog file or at the end of the file
            CodeSignTlv csTlv = null;
            if (mCatalogPath != null) {
                csTlv = ExtractTlv_Catalog();
            } else {
                csTlv = ExtractTlv_File(path);
            }

            if(!csTlv.IsValid()) {
                mLogger.log("Invalid signature structure attached to file");
                return false;
            }

            // the signature is at a different spot in the TLV structure depending
            // on the file type, so both of these go together
            short fileType       = csTlv.GetTlvFileTypeFromFile(path);
            byte[] signatureBytes = csTlv.GetSignatureForFileType(fileType);

            // generate certificate:
            byte[] certBytes = csTlv.GetCert();

            byte[] imCertBytes = csTlv.GetImCert();
            Certificate cert = null, imCert = null;
            try {
                cert = GenerateCertificate(certBytes);
                if(imCertBytes != null) {
                    imCert = GenerateCertificate(imCertBytes);
                }
            } catch (CertificateException certException) {
                mLogger.log("GenerateCertificate threw CertificateException " + certException);
                return false;
            }

            // Make sure the common name matches
            if(!CheckSigner(cert, commonName)) {
                mLogger.log("Validation failed because common name did not match");
                return false;
            }

            // Verify that we trust the file
            if(!ValidateCertificate(cert, imCert)) {
                mLogger.log("Certificate did not pass validation, file is untrusted");
                return false;
            }

            // now we can actually finally compare the signature
            VerifySignFile signFile = new VerifySignFile(mLogger);

            // if its a catalog file, set the TLV next
            if(mCatalogPath != null) {
                signFile.SetTlv(csTlv);
            }

            signFile.open(path);

            try {
                // the signature is verified with "Sha1withRSA"
                Signature secVerify = Signature.getInstance("Sha1withRSA");
                secVerify.initVerify(cert.getPublicKey());

                // update the hash of the file we are verifying
                signFile.addFileContentsToSignatureHash(secVerify);

                // get the final result
                boolean verify = secVerify.verify(signatureBytes);

                if(!verify) {
                    mLogger.log(path + " failed code signature validation");
                    return verify;
                }
            } catch (NoSuchAlgorithmException algorithmException) {
                mLogger.log("NoSuchAlgorithmException " + algorithmException);
                return false;
            } catch (InvalidKeyException keyException) {
                mLogger.log("InvalidKeyException " + keyException);
                return false;
            } catch (SignatureException signatureException) {
                mLogger.log("SignatureException " + signatureException);
                return false;
            }


        } catch (FileNotFoundException fnf) {
            mLogger.log("IsValid FileNotFoundException " + fnf);
            throw fnf;
        } catch (CodeSignException csEx) {
            mLogger.log("When validating signature a CodeSignException occurred " + csEx);
            return false;
        }

        // Made it through all the checks, file must be valid
        return true;
    }

    private CodeSignTlv ExtractTlv_Catalog() throws FileNotFoundException {
        CodeSignTlv csTlv = new CodeSignTlv(new JavaLogger());
        mLogger.debuglog("Extract tlv from file: " + mCatalogPath);
        byte[] catalogBytes = BinaryFile.Read(mCatalogPath);
        csTlv.SetCodeSignTlv(catalogBytes);
        return csTlv;
    }

    private CodeSignTlv ExtractTlv_File(String path) throws FileNotFoundException, CodeSignException {
        VerifySignFile signFile = new VerifySignFile(new JavaLogger());
        signFile.open(path);
        return signFile.GetTlv();
    }

    private Certificate GenerateCertificate(byte[] certBytes) throws IllegalArgumentException, CertificateException {
        if (certBytes == null) {
            throw new IllegalArgumentException("Cert byte array must not be null");
        }

        ByteArrayInputStream bis = new ByteArrayInputStream(certBytes);
        CertificateFactory cf = CertificateFactory.getInstance("X.509");
        Certificate cert = cf.generateCertificate(bis);

        return cert;
    }

    private boolean CheckSigner( Certificate cert, String commonName ) {
        boolean found = false;
        String strFoundCN;
        X509Certificate x509Cert = (X509Certificate)cert;
        Principal certPrincipal = x509Cert.getSubjectDN();

        String subject = certPrincipal.getName();

        /* This is a very simplistic way of parsing the common name out of the string.
         * A much more robust implementation would be the several TODO's listed below.
         */
        // TODO: Switch to using a class to hold the full common name
        // TODO: Properly handle quoted commas
        int cnStartIndex = subject.indexOf("CN=");
        if (-1 == cnStartIndex) {
            mLogger.log("could not find CN= element, cannot parse");
            return found;
        }

        // Find the end of common name, which is the end of the string, or the first equal sign
        int cnEndIndex = subject.indexOf('=', cnStartIndex + "CN=".length());
        if (-1 == cnEndIndex) {
            mLogger.log("could not find another element at the end of the DN, using from " +
                                                    cnStartIndex + " to end of string: " + subject.length());
            cnEndIndex = subject.length();
        } else {
            // Find the last comma which will be at the end of the common name
            String fullCN = subject.substring(cnStartIndex + "CN=".length(), cnEndIndex);
            int lastComma = fullCN.lastIndexOf(",");
            if (-1 == lastComma) {
                mLogger.log("No last comman found in CN, cert is not structured as expected");
                return found;
            }

            // Adjust the end index since we no longer want to include the element found in cnEndIndex
            cnEndIndex = cnStartIndex + lastComma + "CN=".length();
        }

        // Now strip out backslashes and quotes
        strFoundCN = subject.substring(cnStartIndex + "CN=".length(), cnEndIndex).replace("\\", "").replace("\"","");

        if( commonName.compareTo( strFoundCN ) == 0 ) {
            found = true;
        }

        return found;
    }

    private boolean ValidateCertificate(Certificate certToVerify, Certificate ImCert) throws IllegalArgumentException {
        X509Certificate[] certs;

        if (certToVerify == null) {
            throw new IllegalArgumentException("Cert must not be null");
        }

        try {
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // with an intermediate certificate both certs are validated,
            // otherwise only the signing cert.
            if(ImCert != null) {
                certs = new X509Certificate[2];
                // decode the signing certificate
                ByteArrayInputStream certStream = new ByteArrayInputStream ( certToVerify.getEncoded() );
                certs[0] = (X509Certificate)cf.generateCertificate( certStream );
                certStream.close();

                // decode the intermediate certificate
                ByteArrayInputStream imCertStream = new ByteArrayInputStream ( ImCert.getEncoded() );
                certs[1] = (X509Certificate)cf.generateCertificate( imCertStream );
                imCertStream.close();
            } else {
                certs = new X509Certificate[1];
                // decode the signing certificate
                ByteArrayInputStream certStream = new ByteArrayInputStream ( certToVerify.getEncoded() );
                certs[0] = (X509Certificate)cf.generateCertificate( certStream );
                certStream.close();
            }

            //
            // Use the certificate manager to verify the signing certificate
            //
            int ret = mCertMgr.verifyX509CertForSigning(certs);

            if(ret != 0) {
                return false;
            }
	    } catch (Exception validationEx) {
            mLogger.log("ValidateCertificate Exception " + validationEx);
            return false;
	    }

        return true;
    }
}
