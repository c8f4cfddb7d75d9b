package fr.telvetro.http;

/**
 * What HttpServer.setDataSource takes as the source it serves; HttpServer names no member of it.
 */
public interface DataSource {
}
