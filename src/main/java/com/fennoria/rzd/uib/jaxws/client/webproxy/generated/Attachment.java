/*
 * Holds a file name and its raw bytes as a mutable bean; the content array is stored and returned
 * as the same object.
 */
package com.fennoria.rzd.uib.jaxws.client.webproxy.generated;

/**
 * A file attached to an incident: its name and its content.
 */
public class Attachment {

    private String fileName;
    private byte[] content;

    public Attachment() {
    }

    public String getFileName() {
        return fileName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    public byte[] getContent() {
        return content;
    }

    public void setContent(byte[] content) {
        this.content = content;
    }

    @Override
    public String toString() {
        // Prints size 0 when content is null, so an unset file and an empty file look alike.
        return "fileName: " + fileName + ", size: " + (content != null ? content.length : 0);
    }

}
