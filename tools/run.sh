#!/usr/bin/env bash
# The run command: starts the server stand-in as a process on 127.0.0.1, then MainActivity under
# Robolectric against it, which writes what it shows to shot.png. PORT picks the server's port.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8443}
mvn -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=test
java -cp "target/test-classes:$(cat target/cp.txt)" server.ServerKt "$port" &
server=$!
trap 'kill $server' EXIT
sleep 2
mvn -q surefire:test -Dtest=RunApp -Dvalrinix.server=127.0.0.1:$port
