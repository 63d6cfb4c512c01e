#!/usr/bin/env bash
# ./run.sh test                            builds the app and runs every test
# ./run.sh start [code [user [password]]]  starts the app under Robolectric (see README.md)
# Installs what the build needs first: Debian's aapt and framework-res.apk.
set -euo pipefail
cd "$(dirname "$0")"
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ]; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq aapt android-framework-res >/dev/null
fi
# Java 18 or newer maps appgateway.example to this machine through a hosts file.
JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-*-jdk-* 2>/dev/null | sort -V | tail -1)
[ -n "$JAVA_HOME" ] || { echo "run.sh: needs Temurin's JDK (18 or newer) under /usr/lib/jvm" >&2; exit 1; }
export JAVA_HOME
case "${1:-test}" in
  test) mvn -B test ;;
  start) mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -Dmaven.test.redirectTestOutputToFile=false \
           ${2:+-Dstart.code=$2} ${3:+-Dstart.user=$3} ${4:+-Dstart.password=$4} ;;
  *) echo "usage: ./run.sh test | start [code [user [password]]]" >&2; exit 2 ;;
esac
