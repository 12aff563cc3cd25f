#!/bin/bash
# Builds the native component the host service (nchs) installs, and the assets around it, into
# $1/assets ($1 = target folder, $2 = JAVA_HOME); run from the project root by stubs/build.sh.
#   armeabi/bin/busybox, armeabi/bin/start_component       (NativeComponentInstaller.installBinaries)
#   armeabi/NativeComponentArchives/vpnagentd/anyconnect_native_component.{zip,sign}
#   codeSign.der                                           (the certificate the archive is checked with)
#   l10n.zip                                               (default localization, VpnService)
# Build.CPU_ABI is "unknown" under Robolectric, for which the installer picks armeabi/.
# A fresh test signing key is made on every build; only its certificate is shipped.
set -e
TARGET="$1"
JDK="$2"
HERE="$(dirname "$0")"
A="$TARGET/assets"
ARCH="$A/armeabi"
W="$TARGET/component-build"
rm -rf "$W"
mkdir -p "$W/archive" "$W/classes" "$ARCH/bin" "$ARCH/NativeComponentArchives/vpnagentd"

# Device programs: Debian's busybox and the launcher stand-in.
cp /bin/busybox "$ARCH/bin/busybox"
cp "$HERE/start_component" "$ARCH/bin/start_component"

# The component archive: its manifest and the agent stand-in.
cp "$HERE/services.xml" "$HERE/vpnagentd" "$W/archive/"
ZIP="$W/anyconnect_native_component.zip"
"$JDK/bin/jar" --create --no-manifest --file "$ZIP" -C "$W/archive" services.xml -C "$W/archive" vpnagentd

# Signing key (subject CN as the host service asks for it) and the signature.
"$JDK/bin/keytool" -genkeypair -keystore "$W/sign.p12" -storetype PKCS12 -storepass standin \
  -alias codesign -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 3650 \
  -dname 'CN="Cisco Systems, Inc.", O=Stand-in test signing, C=US' 2>/dev/null
"$JDK/bin/javac" -nowarn -d "$W/classes" src/main/java/com/cisco/android/filesignerlib/*.java "$HERE/SignArchive.java"
"$JDK/bin/java" -cp "$W/classes" SignArchive "$W/sign.p12" standin codesign "$ZIP" \
  "$W/anyconnect_native_component.sign" "$A/codeSign.der"
cp "$ZIP" "$W/anyconnect_native_component.sign" "$ARCH/NativeComponentArchives/vpnagentd/"

# Default localization: only when nothing else provided it.
if [ ! -f "$A/l10n.zip" ]; then
  mkdir -p "$W/l10n"
  : > "$W/l10n/en.properties"
  "$JDK/bin/jar" --create --no-manifest --file "$A/l10n.zip" -C "$W/l10n" en.properties
fi
