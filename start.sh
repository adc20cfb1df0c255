#!/usr/bin/env bash
# Builds PegOut, serves web/ on localhost:8000 and runs it in IcedTea-Web's javaws.
set -euo pipefail
cd "$(dirname "$0")"
command -v javaws >/dev/null || { apt-get update -q && apt-get install -y -q icedtea-netx; }
mvn -B -q -DskipTests package
cp target/PegOut.jar web/
python3 -m http.server 8000 --bind 127.0.0.1 --directory web >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
sleep 1
javaws -Xnofork http://localhost:8000/PegOut.jnlp
