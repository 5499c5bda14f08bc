#!/usr/bin/env bash
# Android resource step for the plain-Maven build. Called by exec-maven-plugin (phase generate-sources);
# all inputs come from pom.xml as environment variables.
#
#  0. runs Jetifier on the pre-androidx AARs listed in JETIFY_GROUPS (material-dialogs 0.9.6.0 & co.)
#  1. unpacks every AAR (lists written in phase initialize by dependency:build-classpath, in Maven's
#     resolution order, i.e. a library before the libraries it depends on)
#  2. copies each main AAR's classes.jar + libs/*.jar into target/classes (javac, kotlinc, surefire see them);
#     test-only AARs (androidx.test:monitor, espresso-idling-resource from Robolectric) go to target/test-classes
#  3. runs Debian's aapt v1: R.java for the app package and every library package + the resource APK
#  4. writes the Robolectric "build system API" config (binary resources) and robolectric-deps.properties
set -euo pipefail
# $1 (optional): classpath of com.android.tools.build.jetifier:jetifier-processor (exec-maven-plugin <classpath/>)
JETIFIER_CP=${1:-}

: "${BASEDIR:?}" "${BUILD_DIR:?}" "${CLASSES_DIR:?}" "${TEST_CLASSES_DIR:?}" "${APP_PACKAGE:?}"
: "${ANDROID_ALL_JAR:?}" "${ANDROID_ALL_COORDS:?}" "${LOCAL_REPO:?}"
AAPT=${AAPT:-aapt}
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}

OUT=$BUILD_DIR/android
MANIFEST_SRC=$BASEDIR/src/main/AndroidManifest.xml
MANIFEST=$OUT/AndroidManifest.xml   # processed copy (no manifest merger: library manifests are NOT merged)
AAR_DIR=$OUT/aars
GEN_DIR=$BUILD_DIR/generated-sources/r
RES_APK=$OUT/resources.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found (Debian: apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES (Debian: apt-get install android-framework-res)" >&2; exit 1; }

# dependency:build-classpath output: one line, entries separated by ':'
read_list() { [ -s "$1" ] && tr ':' '\n' < "$1" | sed '/^$/d' || true; }
mapfile -t MAIN_AARS < <(read_list "$OUT/aars-main.txt")
mapfile -t ALL_AARS < <(read_list "$OUT/aars-test.txt")

mkdir -p "$AAR_DIR" "$GEN_DIR" "$CLASSES_DIR" "$TEST_CLASSES_DIR/com/android/tools"

# ---- manifest: Gradle's ${applicationId} placeholder, and package= (AGP 7+ moved it to build.gradle) ----
sed 's/\${applicationId}/'"$APP_PACKAGE"'/g' "$MANIFEST_SRC" > "$MANIFEST"
if ! grep -q '[[:space:]]package="' "$MANIFEST"; then
  sed -i '0,/<manifest\b/s//<manifest package="'"$APP_PACKAGE"'"/' "$MANIFEST"
fi

# extract <zip> into <dir>: unzip if installed (fast), else the JDK's jar tool (~0.2 s JVM start per call)
extract() {
  if command -v unzip >/dev/null; then unzip -qo "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

# ---- unpack AAR: <file> <dir>; the jars go into <classes dir> ----
unpack_aar() {
  local aar=$1 dir=$2 classes=$3
  if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ] || [ "${BASH_SOURCE[0]}" -nt "$dir/.unpacked" ]; then
    rm -rf "$dir" && mkdir -p "$dir"
    extract "$aar" "$dir"
    # aapt v1 does not know the <id name=".."/> shorthand (AARs built with aapt2, e.g. lifecycle 2.3+)
    if [ -d "$dir/res" ]; then
      grep -rlZ --include='*.xml' '<id ' "$dir/res" | xargs -0 -r sed -i 's|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g' || true
    fi
    touch "$dir/.unpacked"
  fi
  local j
  for j in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$j" ] || continue
    extract "$j" "$classes"
  done
  rm -rf "$classes/META-INF/MANIFEST.MF" "$classes/module-info.class"
}

# groupId of an AAR from its path in the local repository (<repo>/g/r/o/u/p/artifact/version/file.aar)
aar_group() {
  local rel=${1#"${LOCAL_REPO%/}/"}
  rel=$(dirname "$(dirname "$(dirname "$rel")")")
  echo "${rel//\//.}"
}
aar_name() { echo "$(aar_group "$1")_$(basename "$1" .aar)"; }

# ---- Jetifier: replace listed pre-androidx AARs by rewritten copies in target/android/jetified ----
JETIFY_GROUPS=" ${JETIFY_GROUPS:-} "
JETIFY_ARGS=()
declare -A AAR_PATH=()   # original path -> path actually used
for aar in "${ALL_AARS[@]}"; do
  AAR_PATH[$aar]=$aar
  if [[ "$JETIFY_GROUPS" == *" $(aar_group "$aar") "* ]]; then
    out=$OUT/jetified/$(aar_name "$aar").aar
    AAR_PATH[$aar]=$out
    if [ ! -f "$out" ] || [ "$aar" -nt "$out" ] || [ "$BASEDIR/tools/Jetify.java" -nt "$out" ]; then
      JETIFY_ARGS+=("$aar" "$out")
    fi
  fi
done
if [ ${#JETIFY_ARGS[@]} -gt 0 ]; then
  [ -n "$JETIFIER_CP" ] || { echo "android-build.sh: JETIFY_GROUPS set but no jetifier classpath given" >&2; exit 1; }
  mkdir -p "$OUT/jetified"
  echo "android-build.sh: jetifying $((${#JETIFY_ARGS[@]} / 2)) AAR(s)"
  "${JAVA:-java}" -cp "$JETIFIER_CP" "$BASEDIR/tools/Jetify.java" "${JETIFY_ARGS[@]}"
fi

declare -A IS_MAIN=()
RES_ARGS=() ASSET_ARGS=() PKGS=() RTXT=()
[ -d "$BASEDIR/src/main/res" ] && RES_ARGS+=(-S "$BASEDIR/src/main/res")
[ -d "$BASEDIR/src/main/assets" ] && ASSET_ARGS+=(-A "$BASEDIR/src/main/assets")

# unpack in reverse order: for a class present in two AARs (e.g. android.support.v4.os.ResultReceiver in
# both androidx.core and support-compat), the one from the earlier (higher-priority) AAR wins
for ((i=${#MAIN_AARS[@]}-1; i>=0; i--)); do
  aar=${MAIN_AARS[i]}
  unpack_aar "${AAR_PATH[$aar]}" "$AAR_DIR/$(aar_name "$aar")" "$CLASSES_DIR"
done

for aar in "${MAIN_AARS[@]}"; do
  IS_MAIN[$aar]=1
  dir=$AAR_DIR/$(aar_name "$aar")
  has_res=0
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f -print -quit)" ]; then
    has_res=1
    RES_ARGS+=(-S "$dir/res")
  fi
  if [ -d "$dir/assets" ] && [ -n "$(find "$dir/assets" -type f -print -quit)" ]; then
    ASSET_ARGS+=(-A "$dir/assets")
  fi
  [ -s "$dir/R.txt" ] && RTXT+=("$dir/R.txt")
  # a library needs its own R class if it has resources or its R.txt is non-empty
  # (its code may use its R for resources of its dependencies)
  if [ $has_res = 1 ] || [ -s "$dir/R.txt" ]; then
    pkg=$(sed -n 's/.*[[:space:]]package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
    [ -n "$pkg" ] && [ "$pkg" != "$APP_PACKAGE" ] && PKGS+=("$pkg")
  fi
done

for aar in "${ALL_AARS[@]}"; do
  [ -n "${IS_MAIN[$aar]:-}" ] && continue
  unpack_aar "${AAR_PATH[$aar]}" "$AAR_DIR/test_$(aar_name "$aar")" "$TEST_CLASSES_DIR"
done

EXTRA_PACKAGES=$( [ ${#PKGS[@]} -gt 0 ] && printf '%s\n' "${PKGS[@]}" | awk '!seen[$0]++' | paste -sd: - || true)
EXTRA_ARGS=()
[ -n "$EXTRA_PACKAGES" ] && EXTRA_ARGS+=(--extra-packages "$EXTRA_PACKAGES")

# ---- aapt: R.java for app + all library packages, and the binary resource APK for Robolectric ----
# aapt v1: with several -S (or -A) the FIRST one wins; the later ones are overlays (--auto-add-overlay adds
# resources that exist only in an overlay). Order: app, then AARs in Maven resolution order.
# --extra-packages: aapt v1 writes the same full R class (all resources) into each of these packages.
rm -rf "$GEN_DIR" && mkdir -p "$GEN_DIR"
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  "${RES_ARGS[@]}" \
  "${ASSET_ARGS[@]}" \
  -J "$GEN_DIR" \
  "${EXTRA_ARGS[@]}" \
  --output-text-symbols "$OUT" \
  -F "$RES_APK"

# ---- sanity check: resources a library was built against (its R.txt, which also lists the resources
#      of ITS dependencies) that are not in the generated R. If its code uses one of them it fails at
#      run time with NoSuchFieldError. Details in target/android/missing-resources.txt ----
awk '{print $2" "$3}' "$OUT/R.txt" | sort -u > "$OUT/R.names"
: > "$OUT/missing-resources.txt"
nlib=0
for r in "${RTXT[@]}"; do
  m=$(awk '{print $2" "$3}' "$r" | sort -u | comm -23 - "$OUT/R.names")
  if [ -n "$m" ]; then
    nlib=$((nlib + 1))
    echo "$m" | sed "s|^|$(basename "$(dirname "$r")"): |" >> "$OUT/missing-resources.txt"
  fi
done
[ $nlib -gt 0 ] && echo "android-build.sh: NOTE: $nlib libraries list resources (R.txt) absent from the generated R, see $OUT/missing-resources.txt"

# ---- Robolectric ----
# read by org.robolectric.internal.DefaultManifestFactory (Robolectric 4.18.1):
#   android_merged_manifest, android_resource_apk, android_custom_package
cat > "$TEST_CLASSES_DIR/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$MANIFEST
android_resource_apk=$RES_APK
android_custom_package=$APP_PACKAGE
EOF
# Robolectric resolves android-all itself; point it to the jar Maven already resolved (no download,
# no dependence on ~/.m2 layout). Key = groupId:artifactId:version with ':' escaped.
printf '%s=%s\n' "${ANDROID_ALL_COORDS//:/\\:}" "$ANDROID_ALL_JAR" > "$TEST_CLASSES_DIR/robolectric-deps.properties"

echo "android-build.sh: ${#MAIN_AARS[@]} AARs, ${#PKGS[@]} library R packages, $RES_APK"
