/*
 * Pairs a URL fragment with the stub document HttpAdapter returns for it.
 */
package net.wellevo.lib;

class UrlStubInfo {
    public String url = "";
    public String document = "";
}
