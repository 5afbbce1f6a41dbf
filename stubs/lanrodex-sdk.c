/* Stand-in for the native SDK's core library: empty, so that System.loadLibrary("lanrodex-sdk")
 * finds a liblanrodex-sdk.so. The build compiles it with gcc. */
