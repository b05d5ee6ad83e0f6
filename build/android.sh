#!/usr/bin/env bash
# Build step run by Maven (antrun, generate-sources): puts the AARs' classes on the class paths,
# makes the resource apk and the R classes with Debian's aapt, turns stubs/aidl into Java with
# Debian's aidl, and writes what Robolectric and the stand-ins read at test time.
set -euo pipefail
cd "$(dirname "$0")/.."
T=$PWD/target
GEN=$T/generated-sources
X=$T/aar-x
FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes" "$GEN/aapt" "$GEN/aidl" "$X"

# 1. AAR classes: compile-scope ones into target/classes, test-only ones into target/test-classes.
if [ ! -f "$X/.done" ]; then
  for aar in "$T"/aars/test/*.aar; do
    name=$(basename "$aar" .aar); d=$X/$name
    rm -rf "$d"; mkdir -p "$d"
    unzip -qo "$aar" -d "$d" 'classes.jar' 'libs/*.jar' 'res/*' 'R.txt' 'AndroidManifest.xml' 2>/dev/null || true
    dest=$T/test-classes; [ -f "$T/aars/compile/$name.aar" ] && dest=$T/classes
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/MANIFEST.MF'
    done
    if [ -d "$d/res" ]; then
      # aapt v1 reads neither <id name=".."/> nor the API 31 attribute android:lStar.
      find "$d/res" -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"\s*/>#<item name="\1" type="id"/>#g' \
        -e 's#<attr name="android:lStar"\s*/>##g' -e 's#android:lStar="[^"]*"##g' {} +
    fi
  done
  touch "$X/.done"
fi

# 2. Resources: the app's res over every AAR's, one resource apk, R classes for each library.
res_args=(); pkgs=()
for d in "$X"/*/; do
  [ -d "$d/res" ] && res_args+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd: -)
rm -rf "$GEN/aapt"; mkdir -p "$GEN/aapt"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
  -I "$FW" -J "$GEN/aapt" -F "$T/resources.ap_" --extra-packages "$extra"
# The project keeps its own R.java with pinned ids (res/values/public.xml).
rm -f "$GEN/aapt/net/evtenia/vpn/R.java"
grep -rl 'ColorStateListItem_lStar' "$GEN/aapt" | while read -r f; do
  v=$(sed -n 's/.*int ColorStateListItem_lStar *= *\([0-9x-]*\);.*/\1/p' "$f" | head -1)
  sed -i "s#^\(\s*public static final int ColorStateListItem_lStar *=.*\)#\1\n    public static final int ColorStateListItem_android_lStar = $v;#" "$f"
done

# 3. OpenVPN for Android's AIDL interfaces (another app's API) as Java for the app.
rm -rf "$GEN/aidl"; mkdir -p "$GEN/aidl"
find stubs/aidl -name '*.aidl' ! -path '*/android/*' | while read -r f; do
  aidl -Istubs/aidl -o"$GEN/aidl" "$f"
done

# 4. Robolectric's view of the app, and the stand-in backend's host names and TLS key.
mkdir -p "$T/test-classes/com/android/tools"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=net.evtenia.vpn
P
echo "127.0.0.1 api.vendor.example www.vendor.example localhost" > "$T/stub-hosts"
[ -f "$T/stub-tls.p12" ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=api.vendor.example -ext SAN=dns:api.vendor.example,dns:www.vendor.example \
  -keystore "$T/stub-tls.p12" -storetype PKCS12 -storepass changeit -keypass changeit >/dev/null 2>&1
