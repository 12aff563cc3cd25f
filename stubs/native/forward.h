/* Forwards a JNI call to the static method JNAME of com.cisco.anyconnect.vpn.jni.Engine.
   PARAMS and ARGS are parenthesized lists that start with a comma, e.g. (, jlong h) and (, h). */
#include <jni.h>
#define UNPAREN(...) __VA_ARGS__
#define ENGINE "com/cisco/anyconnect/vpn/jni/Engine"
#define FWD(RT, CT, CLS, NAME, JNAME, SIG, PARAMS, ARGS) \
JNIEXPORT RT JNICALL Java_com_cisco_anyconnect_vpn_jni_##CLS##_##NAME(JNIEnv *e, jobject o UNPAREN PARAMS) { \
  jclass c = (*e)->FindClass(e, ENGINE); \
  jmethodID m = c ? (*e)->GetStaticMethodID(e, c, #JNAME, SIG) : 0; \
  if (!m) return (RT)0; \
  return (RT)(*e)->CallStatic##CT##Method(e, c, m UNPAREN ARGS); }
#define FWDV(CLS, NAME, JNAME, SIG, PARAMS, ARGS) \
JNIEXPORT void JNICALL Java_com_cisco_anyconnect_vpn_jni_##CLS##_##NAME(JNIEnv *e, jobject o UNPAREN PARAMS) { \
  jclass c = (*e)->FindClass(e, ENGINE); \
  jmethodID m = c ? (*e)->GetStaticMethodID(e, c, #JNAME, SIG) : 0; \
  if (m) (*e)->CallStaticVoidMethod(e, c, m UNPAREN ARGS); }
