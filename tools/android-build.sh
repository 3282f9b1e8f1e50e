#!/usr/bin/env bash
# Run by the pom (generate-sources): unpacks the AARs that Maven copied to target/aar, links the app's
# and their resources with Debian's aapt (target/resources.apk for Robolectric, an R class for each
# library), and makes the small APKs that the update tests download.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar-x $T/gen-r $T/test-apks
mkdir -p $T/aar-x $T/gen-r $T/classes $T/test-classes $T/test-apks
res=()
for aar in $T/aar/*.aar; do
  d=$T/aar-x/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  case $d in */androidx.test.*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  rm -f $out/META-INF/MANIFEST.MF
  if [ -d "$d/res" ]; then
    # aapt links against API 29: no <id name=""/> shorthand, no android:lStar.
    find "$d/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e '/<attr name="android:lStar"/d' {} +
    res+=(-S "$d/res")
  fi
done
# Manifest attributes newer than API 29 are left out of the copy that aapt reads.
sed '/android:dataExtractionRules/d' src/main/AndroidManifest.xml > $T/AndroidManifest.xml
aapt package -f --auto-add-overlay --no-version-vectors --non-constant-id -M $T/AndroidManifest.xml -I $FW \
  -S src/main/res "${res[@]}" -F $T/resources.apk -J $T/gen-r
# aapt writes one flat R; the app's R stays src/main/java/com/example/R.java, each library gets a copy.
for m in $T/aar-x/*/AndroidManifest.xml; do
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$m" | head -1)
  mkdir -p "$T/gen-r/lib/${pkg//.//}"
  sed "s/^package com\.example;/package $pkg;/" $T/gen-r/R.java > "$T/gen-r/lib/${pkg//.//}/R.java"
done
javac -nowarn -d $T/classes $(find $T/gen-r/lib -name R.java)

# Update APKs: aapt from a bare manifest, signed by apksigner with the app's test key or a foreign one.
apk() { # name package versionCode versionName key
  printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="%s" android:versionCode="%s" android:versionName="%s"/>' \
    "$2" "$3" "$4" > $T/AndroidManifest.xml
  aapt package -f -M $T/AndroidManifest.xml -I $FW -F $T/test-apks/$1.apk
  if [ -n "$5" ]; then
    [ -f $T/test-apks/$5.jks ] || keytool -genkeypair -keystore $T/test-apks/$5.jks -storepass android -alias $5 \
      -keyalg RSA -keysize 2048 -validity 10000 -dname "CN=$5" > /dev/null 2>&1
    apksigner sign --ks $T/test-apks/$5.jks --ks-pass pass:android --v4-signing-enabled false \
      --in $T/test-apks/$1.apk --out $T/test-apks/$1.signed.apk
    mv $T/test-apks/$1.signed.apk $T/test-apks/$1.apk
  fi
}
apk app com.example 3 1.2 app
apk newer com.example 5 2.0 app
apk foreign com.example 5 2.0 foreign
apk unsigned com.example 5 2.0 ""
