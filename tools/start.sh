#!/bin/sh
# The start: runs the app as its users would, under Robolectric, with the API stand-in on a free port of 127.0.0.1.
#   tools/start.sh phone|tv < commands
# Commands, one a line: tap TEXT-or-ID, type ID-or-HINT TEXT, swipe TEXT-or-ID left|right|up|down, back, key KEYCODE_NAME, wait MS, shot FILE, quit.
# Builds when a source is newer than the last build; the classpath Maven prints is kept in app/target/start.classpath.
set -e
cd "$(dirname "$0")/.."
stamp=app/target/start.stamp
if [ ! -f "$stamp" ] || [ -n "$(find src start stubs tools pom.xml app/pom.xml android-deps/pom.xml -newer "$stamp" -print -quit)" ]; then
  echo "start: building (mvn -o -q test-compile)..." >&2
  mvn -B -ntp -o -q test-compile dependency:build-classpath -Dmdep.outputFile=target/start.classpath >&2
  touch "$stamp"
fi
exec java -XX:+UnlockDiagnosticVMOptions -XX:-BytecodeVerificationRemote -Xmx2g \
  -Drobolectric.usePreinstrumentedJars=false -Dmaven.repo.local="${MAVEN_REPO_LOCAL:-$HOME/.m2/repository}" \
  -cp "app/target/test-classes:app/target/classes:$(cat app/target/start.classpath)" tv.vhx.start.Start "$@"
