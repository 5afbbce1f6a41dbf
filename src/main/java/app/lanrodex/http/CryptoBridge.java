/*
 * Creates one CryptoBridge eagerly behind a private constructor, so getInstance always returns
 * that same object.
 */
package app.lanrodex.http;

import com.lanrodex.sdk.jni.ICrypto;

/**
 * The crypto service handed to the native core. The core calls no Java member of it.
 */
final class CryptoBridge extends ICrypto {
    private static final CryptoBridge INSTANCE = new CryptoBridge();

    private CryptoBridge() {}

    public static CryptoBridge getInstance() {
        return INSTANCE;
    }
}
