/*
 * Stand-in for libmegjb, the billing SDK's native library that CmApplication loads; the SDK's
 * native code is not rebuilt. The build compiles this file into libmegjb.so so that
 * System.loadLibrary("megjb") finds a library to load.
 */
int megjb_loaded(void) { return 1; }
