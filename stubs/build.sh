#!/bin/bash
# Builds the stand-ins under stubs/ into the build folder: $1 = target folder, $2 = JAVA_HOME.
set -e
TARGET="$1"
JDK="$2"
mkdir -p "$TARGET/native"
