#!/bin/sh
# Builds photoalbum.jar, serves it with the JNLP and the pictures on 127.0.0.1 and opens the
# example in IcedTea-Web's javaws; the server stops when javaws ends.
set -e
cd "$(dirname "$0")/.."
mvn -B -q package -DskipTests
cp target/photoalbum.jar example/
PORT=${PORT:-8421}
python3 -m http.server "$PORT" --bind 127.0.0.1 --directory example >/dev/null 2>&1 &
SERVER=$!
trap 'kill $SERVER' EXIT
sleep 1
javaws -Xnofork -Xtrustall "http://127.0.0.1:$PORT/photoalbum.jnlp"
