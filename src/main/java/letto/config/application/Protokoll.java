/*
 * Three protocol constants; HTTP_or_HTTPS is its own value, not a combination of the other two.
 */
package letto.config.application;

public enum Protokoll {
    HTTP, HTTPS, HTTP_or_HTTPS
}
