#!/usr/bin/env bash
# Compiles the resources with aapt (run by Maven in generate-sources): R.java for the app and for
# ActionBarSherlock into target/generated-sources/r, and target/resources.ap_ (resources + assets)
# that Robolectric reads (src/test/resources/com/android/tools/test_config.properties).
set -eu
cd "$(dirname "$0")/.."
ABS_RES="$HOME/.m2/android-deps/actionbarsherlock-res"
[ -d "$ABS_RES" ] || { echo "resources.sh: $ABS_RES missing: run scripts/setup.sh first" >&2; exit 1; }
rm -rf target/generated-sources/r
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -M AndroidManifest.xml -S src/main/res -S "$ABS_RES" \
    --extra-packages com.actionbarsherlock -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -J target/generated-sources/r -F target/resources.ap_ 2>&1 | { grep -v 'libpng warning' || true; }
exit "${PIPESTATUS[0]}"
