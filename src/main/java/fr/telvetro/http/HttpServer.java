/*
 * Declares a server that is set up with a cipher or cipher factory and a data source, then started
 * and stopped, and builds URL strings from a source; the setters return an HttpServer, and
 * JsInterface offers the same getURL calls.
 */
package fr.telvetro.http;

import javax.crypto.Cipher;

public interface HttpServer {
    JsInterface getJsInterfaceObject();

    String getURL(int first, int second, String source);

    String getURL(String source);

    String getURL(String source, String type);

    HttpServer setCipher(Cipher cipher);

    HttpServer setCipherFactory(CipherFactory cipherFactory);

    HttpServer setDataSource(DataSource dataSource);

    void start();

    void stop();

    public interface JsInterface {
        String getURL(int first, int second, String source);

        String getURL(String source);

        String getURL(String source, String type);
    }
}
