#!/usr/bin/env bash
# Starts the Batton server stand-in and BattonActivity under Robolectric (see StartApp); `-Dport=N`, `-Dupdate=FILE` pass on.
set -e
cd "$(dirname "$0")/.."
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
exec java --add-opens java.base/java.io=ALL-UNNAMED -Drobolectric.usePreinstrumentedJars=false -Drobolectric.offline=true \
  -Drobolectric.dependency.dir="$HOME/.m2/repository/org/robolectric/android-all/15-robolectric-14663667-2" "$@" \
  -cp "target/test-classes:target/classes:$(cat target/cp.txt)" org.junit.runner.JUnitCore com.belvetec.ang.StartApp
