/* Stands for libacenv: ACEnv.nativeSetEnv sets the process variable and tells the engine stand-in. */
#include <stdlib.h>
#include "forward.h"

JNIEXPORT void JNICALL Java_com_cisco_anyconnect_vpn_jni_ACEnv_nativeSetEnv(JNIEnv *e, jclass k,
    jstring name, jstring value, jboolean overwrite) {
  if (!name || !value) return;
  const char *n = (*e)->GetStringUTFChars(e, name, 0), *v = (*e)->GetStringUTFChars(e, value, 0);
  setenv(n, v, overwrite ? 1 : 0);
  (*e)->ReleaseStringUTFChars(e, name, n);
  (*e)->ReleaseStringUTFChars(e, value, v);
  jclass c = (*e)->FindClass(e, ENGINE);
  jmethodID m = c ? (*e)->GetStaticMethodID(e, c, "setEnv", "(Ljava/lang/String;Ljava/lang/String;Z)V") : 0;
  if (m) (*e)->CallStaticVoidMethod(e, c, m, name, value, overwrite);
}
