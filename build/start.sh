#!/usr/bin/env bash
# Starts one flavour under Robolectric (the Android host) and prints what its first screen shows.
#   bash build/start.sh            the program (com.br.tallania.MainActivity), with mosquitto and the chat-server stand-in
#   bash build/start.sh firebase   the Firebase version's com.pelnono.chat.app.MainActivity, on the stubs/ stand-ins
# The screenshot is written to target/screenshots/.
set -euo pipefail
cd "$(dirname "$0")/.."
flavour=${1:-program}
if [ "$flavour" = firebase ]; then
    mvn -B -ntp -q test-compile
    exec mvn -B -ntp test -Dtest=StartFirebase -Dsurefire.failIfNoSpecifiedTests=false
fi
bash build/broker.sh
mvn -B -ntp -q test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
java -cp "target/classes:$(cat target/cp.txt)" chatserver.ChatServer &
server=$!
trap 'kill $server 2>/dev/null' EXIT
for i in $(seq 100); do (exec 3<>/dev/tcp/127.0.0.1/8082) 2>/dev/null && break; sleep 0.1; done
mvn -B -ntp test -Dtest=StartProgram -Dsurefire.failIfNoSpecifiedTests=false
