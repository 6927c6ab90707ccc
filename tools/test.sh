#!/usr/bin/env bash
# Builds and tests on a clean checkout: installs aapt + framework-res and the stand-in server's npm
# packages when missing, starts the stand-in server, runs `mvn test` (or the given mvn args), stops it.
set -euo pipefail
cd "$(dirname "$0")/.."
bash tools/setup.sh >/dev/null
command -v node >/dev/null || { apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq nodejs npm; }
[ -d stubs/server/node_modules ] || npm install --prefix stubs/server --no-audit --no-fund --silent
mkdir -p target
# The stand-in server's TLS key (self-signed for its host names) and the trust store that the app's JVM is given
if [ ! -f target/tls/trust.p12 ]; then
  mkdir -p target/tls
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=api.rideapp.example" \
    -ext "SAN=dns:api.rideapp.example,dns:socket.rideapp.example,dns:socket.ridehail.example" -keystore target/tls/server.p12 -storetype PKCS12 -storepass standin
  keytool -exportcert -alias standin -keystore target/tls/server.p12 -storepass standin -file target/tls/standin.cer
  keytool -importcert -noprompt -alias standin -file target/tls/standin.cer -keystore target/tls/trust.p12 -storetype PKCS12 -storepass standin
fi
HOST=127.0.0.1 TLS_PFX=target/tls/server.p12 TLS_PASS=standin node stubs/server/server.js > target/server.log 2>&1 &
SERVER=$!
trap 'kill $SERVER 2>/dev/null || true' EXIT
for i in $(seq 1 50); do (exec 3<>/dev/tcp/127.0.0.1/8080) 2>/dev/null && break; sleep 0.2; done
mvn -B -ntp "${@:-test}"
