// Stand-in for the maker's signing tool: signs the native component archive the way the host service
// checks it (nchs/codesign/VerifyFileSignatureJava with a catalog file): SHA1withRSA over every byte
// of the archive, stored with the signing certificate and the cookie in a CodeSignTlv written as the
// archive's .sign file. Also writes the certificate (DER) that the app ships as asset codeSign.der.
// Usage: SignArchive <keystore.p12> <storepass> <alias> <archive.zip> <out.sign> <out.der>
import com.cisco.android.filesignerlib.CodeSignTlv;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.Certificate;

public class SignArchive {
    public static void main(String[] a) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(a[0])) {
            ks.load(in, a[1].toCharArray());
        }
        PrivateKey key = (PrivateKey) ks.getKey(a[2], a[1].toCharArray());
        Certificate cert = ks.getCertificate(a[2]);

        Signature sig = Signature.getInstance("SHA1withRSA");
        sig.initSign(key);
        sig.update(Files.readAllBytes(Paths.get(a[3])));

        CodeSignTlv tlv = new CodeSignTlv(null);
        tlv.AddCookie();
        tlv.SetCert(cert.getEncoded());
        // The entry type comes from the archive's file name (anyconnect_native_component.zip).
        tlv.SetSignature(a[3], sig.sign());
        Files.write(Paths.get(a[4]), tlv.GetCodeSignTlv());
        Files.write(Paths.get(a[5]), cert.getEncoded());
    }
}
