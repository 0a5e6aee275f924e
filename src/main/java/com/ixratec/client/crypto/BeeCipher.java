package com.ixratec.client.crypto;

import com.ixratec.client.api.UserPojo;

/**
 * Encrypts and decrypts the private part of a patient sent to the service. The encryption type
 * travels with the patient; NONE sends the data in the clear, and no other type can be read.
 */
public class BeeCipher {

    /**
     * Only NONE is accepted. Its string is stored on the user so decryptUser can check it on the
     * way back.
     */
    public UserPojo encryptUser(UserPojo user, EncryptionType type) {
        if (type != EncryptionType.NONE) {
            throw new IllegalArgumentException("Unsupported encryption " + type);
        }
        user.setEncryptionType(type.getEncryptionType());
        return user;
    }

    public UserPojo decryptUser(UserPojo user) {
        String type = user.getEncryptionType();
        // A user with no type set counts as clear text too.
        if (type != null && !EncryptionType.NONE.getEncryptionType().equals(type)) {
            throw new IllegalArgumentException("Unsupported encryption " + type);
        }
        return user;
    }
}
