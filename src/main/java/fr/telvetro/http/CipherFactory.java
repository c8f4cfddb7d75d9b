package fr.telvetro.http;

/**
 * What HttpServer.setCipherFactory takes, in place of a fixed Cipher; HttpServer names no member of it.
 */
public interface CipherFactory {
}
