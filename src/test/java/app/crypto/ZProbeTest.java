package app.crypto;
import org.junit.Test;
import java.security.*;
import java.security.cert.*;
import java.io.*;
public class ZProbeTest {
  @Test public void probe() throws Exception {
    for (Provider p : Security.getProviders()) System.out.println("PROV " + p.getName() + " " + p.getClass());
    System.out.println("KSTYPE " + KeyStore.getDefaultType());
    byte[] der = CertificateEntry2Test.read("leaf.der");
    byte[] pem = CodecUtil.wrapWithMarkers(der, StringTable.text(1430, 11, 38));
    System.out.println(new String(pem));
    KeyStore ks = KeyStore.getInstance(KeyStore.getDefaultType());
    System.out.println("KS prov " + ks.getProvider());
    try { ks.load(new ByteArrayInputStream(pem), "".toCharArray()); System.out.println("KS LOAD OK size " + ks.size()); } catch (Exception e) { System.out.println("KS load fail " + e); }
    CertificateFactory f = CertificateFactory.getInstance("X.509");
    System.out.println("CF prov " + f.getProvider());
    try { System.out.println("CF gen " + f.generateCertificates(new ByteArrayInputStream(pem)).size()); } catch (Exception e) { System.out.println("CF fail " + e); }
    try { System.out.println("CF gen der " + f.generateCertificates(new ByteArrayInputStream(der)).size()); } catch (Exception e) { System.out.println("CF fail der " + e); }
  }
}
