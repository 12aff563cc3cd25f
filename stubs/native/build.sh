#!/bin/bash
# Builds the native stand-ins into $1/native ($2 = JAVA_HOME). Each JNI function hands its call
# to the static method of the same name in com.cisco.anyconnect.vpn.jni.Engine (stubs/java).
set -e
T="$1/native"; JDK="$2"; D="$(dirname "$0")"
mkdir -p "$T"
CC="gcc -shared -fPIC -O1 -I$JDK/include -I$JDK/include/linux"
for l in stlport_shared acciscocrypto acciscossl vpncommon vpncommoncrypt vpnapi vpnagentutilities; do
  [ "$T/lib$l.so" -nt "$D/empty.c" ] || $CC -o "$T/lib$l.so" "$D/empty.c"
done
for l in acenv acjni aclocalejni; do
  [ "$T/lib$l.so" -nt "$D/$l.c" ] && [ "$T/lib$l.so" -nt "$D/forward.h" ] || $CC -o "$T/lib$l.so" "$D/$l.c"
done
