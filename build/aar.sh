#!/usr/bin/env bash
# Unpacks the AARs that maven-dependency-plugin copied (classes into the class path), makes R and
# the resource apk with Debian's aapt, and the stand-in's TLS key and trust store with keytool.
set -euo pipefail
t=target
unpack() { # $1: folder of AARs, $2: classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    aar=$(realpath "$aar") d="${aar%.aar}"
    rm -rf "$d" && mkdir -p "$d" && (cd "$d" && jar xf "$aar")
    if [ -f "$d/classes.jar" ]; then (cd "$2" && jar xf "$d/classes.jar"); fi
  done
  rm -rf "$2/META-INF"
}
unpack $t/aar/main $t/classes
unpack $t/aar/test $t/aar/test-classes
res=(-S src/main/res)
for lib in appcompat-v7 design recyclerview-v7 transition; do res+=(-S $t/aar/main/$lib/res); done
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r -F $t/resources.ap_ "${res[@]}" \
  --extra-packages android.support.v7.appcompat:android.support.design:android.support.v7.recyclerview:android.support.transition
# aapt writes a Manifest.java only for declared permissions; the sources hold their own.
rm -f $t/generated-sources/r/ru/mivera/taxi_pegas/taxipegas/Manifest.java
s=$t/stand-in
if [ ! -f $s/trust.p12 ]; then
  mkdir -p $s
  keytool -genkeypair -alias site -keyalg RSA -keysize 2048 -validity 3650 -dname CN=site.example \
    -ext SAN=dns:site.example,dns:cab-company.example -storetype PKCS12 -keystore $s/server.p12 -storepass standin -keypass standin
  keytool -exportcert -alias site -keystore $s/server.p12 -storepass standin -file $s/site.cer
  keytool -importcert -noprompt -alias site -file $s/site.cer -storetype PKCS12 -keystore $s/trust.p12 -storepass standin
fi
