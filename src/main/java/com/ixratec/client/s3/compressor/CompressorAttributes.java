/*
 * Holds a compressor's MIME type and name; its setters are package-private, so only classes in
 * this package fill them in.
 */
package com.ixratec.client.s3.compressor;

public class CompressorAttributes {
    private String mime;
    private String name;

    public String getMime() {
        return mime;
    }

    void setMime(String mime) {
        this.mime = mime;
    }

    public String getName() {
        return name;
    }

    void setName(String name) {
        this.name = name;
    }

}
