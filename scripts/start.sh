#!/usr/bin/env bash
# Starts one screen the way Android would, with Robolectric as the host (src/test/java/.../StartRunner.java):
#   bash scripts/start.sh Audio75265|Audio75266 [seconds to run, default 6]
# Prints the screen's visible state and writes the screenshot target/start-NAME.png.
set -eu
cd "$(dirname "$0")/.."
[ $# -ge 1 ] || { echo "usage: bash scripts/start.sh Audio75265|Audio75266 [seconds]" >&2; exit 2; }
bash scripts/setup.sh
mkdir -p target
rm -f "target/start-$1.txt"
if ! mvn -B -ntp test -Dtest=StartRunner -Dsurefire.failIfNoSpecifiedTests=false \
        -Dstart.activity="$1" -Dstart.seconds="${2:-6}" >target/start.log 2>&1; then
    grep -E '^\[ERROR\]|Exception|Error:|at net\.mivorio' target/start.log | head -60
    echo "start: FAILED (full log: target/start.log)"
    exit 1
fi
cat "target/start-$1.txt"
