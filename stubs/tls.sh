#!/usr/bin/env bash
# Stand-in for the company's certificate: a self-signed one for www.calls-server.example in
# stubs/.tls (made once), a trust store holding it for the app's JVM, and hosts files that point the
# name at this machine (127.0.0.1 for the start, $TEST_HOST or 127.0.0.2 for the tests).
set -euo pipefail
d="$(cd "$(dirname "$0")" && pwd)/.tls"
host=www.calls-server.example
mkdir -p "$d"
if [ ! -f "$d/truststore.p12" ]; then
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=$host" -addext "subjectAltName=DNS:$host" \
    -keyout "$d/key.pem" -out "$d/cert.pem" 2>/dev/null
  keytool -importcert -noprompt -alias server -file "$d/cert.pem" -keystore "$d/truststore.p12" \
    -storetype PKCS12 -storepass changeit >/dev/null
fi
echo "127.0.0.1 $host" > "$d/hosts"
echo "${TEST_HOST:-127.0.0.2} $host" > "$d/hosts-test"
