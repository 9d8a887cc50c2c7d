#!/usr/bin/env bash
# Unpacks the AARs into target/classes and makes R.java and target/resources.apk with aapt
# (called by Maven in generate-sources; $1 is the framework-res.apk to link against).
set -e
T=target
rm -rf $T/classes $T/test-classes $T/aar-unpacked $T/generated-sources/r
mkdir -p $T/classes $T/aar-unpacked $T/generated-sources/r
res=(-S src/main/res)
pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar-unpacked/$(basename "$aar" .aar)
  mkdir -p "$d" && unzip -qo "$aar" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    find "$d/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1))
  fi
done
assets=()
[ -d src/main/assets ] && assets=(-A src/main/assets)
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay -J $T/generated-sources/r -M src/main/AndroidManifest.xml \
  "${res[@]}" "${assets[@]}" -I "$1" -F $T/resources.apk ${extra:+--extra-packages $extra}
[ -f $T/test.p12 ] || keytool -genkeypair -keystore $T/test.p12 -storepass changeit -alias localhost \
  -keyalg RSA -dname CN=localhost -ext SAN=dns:localhost,ip:127.0.0.1 -validity 3650 >/dev/null 2>&1
