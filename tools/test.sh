#!/usr/bin/env bash
# Builds and tests on a clean checkout: installs aapt + framework-res and the stand-in server's npm
# packages when missing, starts the stand-in server, runs `mvn test` (or the given mvn args), stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/setup.sh >/dev/null
command -v node >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq nodejs npm; }
[ -d stubs/server/node_modules ] || npm install --prefix stubs/server --no-audit --no-fund --silent
mkdir -p target
HOST=127.0.0.1 node stubs/server/server.js > target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null && break; sleep 0.2; done
mvn -B -ntp "${@:-test}"
