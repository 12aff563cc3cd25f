#!/bin/bash
# Builds the stand-ins under stubs/ into the build folder: $1 = target folder, $2 = JAVA_HOME.
set -e
TARGET="$1"
JDK="$2"
mkdir -p "$TARGET/native"
# The native libraries the jni classes load (stubs/native).
[ -f stubs/native/build.sh ] && bash stubs/native/build.sh "$TARGET" "$JDK"
# The component the host service installs, its signature and the assets (stubs/component).
[ -f stubs/component/build.sh ] && bash stubs/component/build.sh "$TARGET" "$JDK"
true
