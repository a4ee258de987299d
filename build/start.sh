#!/usr/bin/env bash
# Starts the app from its launcher under Robolectric and reads commands from standard input
# (see README, Start); pictures of `show` go to target/shots/. Java options pass through, from the
# arguments or START_OPTS: bash build/start.sh -Dstart.maker=Xiaomi -Dstart.log=target/app.log
set -euo pipefail
cd "$(dirname "$0")/.."
mvn -B -q -o test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2 \
  || mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/test-classpath.txt </dev/null >&2
exec java -Xmx2g -Djava.security.manager=allow -Drobolectric.usePreinstrumentedJars=false -Dstart.shots=target/shots \
  -Dstart.ca=127.0.0.1=stubs/server/target/standin-tls.pem \
  -Djavax.net.ssl.trustStore=stubs/server/target/standin-tls.p12 -Djavax.net.ssl.trustStorePassword=standin \
  -Djavax.net.ssl.trustStoreType=PKCS12 --add-opens java.base/java.io=ALL-UNNAMED \
  ${START_OPTS:-} "$@" -cp "target/test-classes:target/classes:$(cat target/test-classpath.txt)" ak.im.runner.StartRunner
