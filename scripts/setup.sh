#!/usr/bin/env bash
# One-time (idempotent) setup that must run before the Maven build:
#  - Debian's aapt and android-framework-res (aapt compiles the resources; framework-res.apk is android.jar's resources);
#  - the two AARs Maven cannot put on a class path: ActionBarSherlock 4.4.0 (classes.jar + res/) and
#    androidx.test:monitor 1.8.0 (classes.jar, which Robolectric needs), unpacked into $HOME/.m2/android-deps,
#    where pom.xml finds the jars (system scope) and scripts/resources.sh the ActionBarSherlock res/.
set -eu
cd "$(dirname "$0")/.."
DEPS="$HOME/.m2/android-deps"
MVN="mvn -q -B"; [ "${OFFLINE:-0}" = 1 ] && MVN="$MVN -o"

if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
    export DEBIAN_FRONTEND=noninteractive
    apt-get update -qq
    apt-get install -y -qq aapt android-framework-res >/dev/null
fi

unpack() { # artifact(g:a:v:aar) name [res]
    [ -f "$DEPS/$2-classes.jar" ] && { [ -z "${3:-}" ] || [ -d "$DEPS/$2-res" ]; } && return 0
    local tmp; tmp=$(mktemp -d)
    $MVN org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy -Dartifact="$1" -DoutputDirectory="$tmp" -Dmdep.stripVersion=true
    (cd "$tmp" && unzip -qo ./*.aar)
    mkdir -p "$DEPS"
    if [ -n "${3:-}" ]; then rm -rf "$DEPS/$2-res"; cp -r "$tmp/res" "$DEPS/$2-res"; fi
    cp "$tmp/classes.jar" "$DEPS/$2-classes.jar"
    rm -rf "$tmp"
}
unpack com.actionbarsherlock:actionbarsherlock:4.4.0:aar actionbarsherlock res
unpack androidx.test:monitor:1.8.0:aar androidx-test-monitor
