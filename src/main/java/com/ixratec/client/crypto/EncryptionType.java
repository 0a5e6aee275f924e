package com.ixratec.client.crypto;

/**
 * Encryption modes, each paired with a lowercase string label that getEncryptionType returns.
 */
public enum EncryptionType {
    NONE("none"), UNSUPPORTED("unsupported");

    private String encryptionType;

    private EncryptionType(String encryptionType) {
        this.encryptionType = encryptionType;
    }

    public String getEncryptionType() {
        return encryptionType;
    }
}
