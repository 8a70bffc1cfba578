package okhttp3.internal.tls;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * The app's host name verifier: checks the server certificate's names as OkHttp's verifier does.
 */
public final class MyOkHostnameVerifier implements HostnameVerifier {

    public static final MyOkHostnameVerifier INSTANCE = new MyOkHostnameVerifier();

    private MyOkHostnameVerifier() {
    }

    @Override
    public boolean verify(String host, SSLSession session) {
        return OkHostnameVerifier.INSTANCE.verify(host, session);
    }
}
