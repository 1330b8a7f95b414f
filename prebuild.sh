#!/bin/bash
# The Android build's part that Maven lacks: unpacks the AARs that maven-dependency-plugin copied,
# makes R classes and target/resources.apk with Debian's aapt, points Robolectric at them, and makes
# the TLS key that the backend stand-in serves and the tests trust.
set -e
cd "$(dirname "$0")"
T=target
rm -rf $T/aar-x $T/generated-sources/r
mkdir -p $T/aar-x $T/classes $T/generated-sources/r $T/test-classes/com/android/tools
RES="" PACKAGES="de.blinkt.openvpn"
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] && RES="$RES -S $d/res"
  PACKAGES="$PACKAGES:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)"
done
aapt package -f -m --auto-add-overlay --extra-packages "$PACKAGES" -M src/main/AndroidManifest.xml \
  -S src/main/res -S stubs/res $RES -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/resources.apk
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\n' "$PWD/src/main/AndroidManifest.xml" \
  "$PWD/$T/resources.apk" > $T/test-classes/com/android/tools/test_config.properties
[ -f $T/backend.p12 ] || keytool -genkeypair -alias backend -keyalg RSA -validity 3650 \
  -dname CN=app.backend.example -ext SAN=dns:app.backend.example,dns:localhost \
  -keystore $T/backend.p12 -storetype PKCS12 -storepass changeit 2>/dev/null
