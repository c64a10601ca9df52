/* Stand-in for the billing SDK's native library libmegjb.so: empty, so that
 * MainApplication's System.loadLibrary("megjb") finds a library to load. */
void megjb_stand_in(void) {}
