// Stand-in for the native SDK's Java binding of its general services, which no registry serves.
package com.lanrodex.sdk.jni;

public abstract class IJniServices {
}
