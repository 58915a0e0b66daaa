#!/usr/bin/env bash
# Unpacks the AndroidX AARs (classes into target/classes, res for aapt), makes the R classes
# and the resource table with Debian's aapt, and writes Robolectric's test_config.properties.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t="$base/target"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res=(-S "$base/src/main/res")
pkgs=com.talvato.android.quinoa.lib
for aar in "$t"/aars/*.aar; do
  [ -e "$aar" ] || continue
  d="$t/aar/$(basename "$aar" .aar)"
  if [ ! -d "$d" ]; then
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes" -x 'META-INF/*'
  fi
  [ -d "$d/res" ] && res+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && pkgs="$pkgs:$p"
done
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay -J "$t/generated-sources/r" -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" "${assets[@]}" -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$pkgs" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.elritec.wheresmyandroid.sideload
PROPS
# Key and trust store of the backend stand-in (stubs/.../server/BackendServer), for its host names.
if [ ! -f "$t/backend.p12" ] || [ ! -f "$t/backend-trust.p12" ]; then
  rm -f "$t/backend.p12" "$t/backend-trust.p12"
  keytool -genkeypair -alias backend -keyalg RSA -keysize 2048 -validity 3650 -dname CN=backend.example \
    -ext SAN=dns:api.example,dns:backend.example,dns:commander.example,dns:upload-service.example,dns:wmdcommander.appspot.com,dns:localhost,ip:127.0.0.1 \
    -storetype PKCS12 -keystore "$t/backend.p12" -storepass backend -keypass backend
  keytool -exportcert -rfc -alias backend -keystore "$t/backend.p12" -storepass backend -file "$t/backend.pem"
  keytool -importcert -noprompt -alias backend -file "$t/backend.pem" -storetype PKCS12 \
    -keystore "$t/backend-trust.p12" -storepass backend
fi
