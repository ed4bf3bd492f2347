#!/bin/bash
# Starts/stops the stand-ins: the origin (app-home.example, relay-origin.example) and SomaFM
# (somafm.com, api/www/ice1/ice2.somafm.com), all served by origin.js on 127.0.0.1:443 with TLS
# from a CA made here. Also installs the npm deps (ws; js-ipfs for kubo/libkubo_daemon.so).
#   bash stubs/start.sh up      install deps, make CA/cert/trust store/hosts file, start, wait
#   bash stubs/start.sh down    stop the origin started by `up` (by its pid file)
#   bash stubs/start.sh flags   print the JVM flags (hosts file + trust store)
# State (certs, hosts, pid, logs, hits.log, writes/) goes to $STUB_STATE_DIR or stubs/run/ (not target/:
# mvn clean would delete it under a running test).
set -euo pipefail
STUBS=$(cd "$(dirname "$0")" && pwd)
STATE=${STUB_STATE_DIR:-$STUBS/run}
mkdir -p "$STATE/tls"
STATE=$(cd "$STATE" && pwd)
TLS=$STATE/tls PID=$STATE/origin.pid PASS=changeit
NAMES="app-home.example relay-origin.example somafm.com www.somafm.com api.somafm.com ice1.somafm.com ice2.somafm.com"

flags() {
  echo "-Djdk.net.hosts.file=$STATE/hosts -Djavax.net.ssl.trustStore=$TLS/truststore.p12 -Djavax.net.ssl.trustStorePassword=$PASS -Djavax.net.ssl.trustStoreType=PKCS12"
}

# ws: npm ci. js-ipfs: npm install (it honours the lock; npm ci refuses the lock because an optional
# dependency, electron-eval's "headless", is a GitHub tarball that can't be fetched here), pinned to
# the registry as of the date js-ipfs still runs on Node 20.
deps() {
  local d m
  for d in "$STUBS" "$STUBS/kubo"; do
    m=$d/node_modules/.package-lock.json
    [ -f "$m" ] && [ "$m" -nt "$d/package.json" ] && [ "$m" -nt "$d/package-lock.json" ] && continue
    if [ "$d" = "$STUBS" ]; then (cd "$d" && npm ci --no-audit --no-fund --loglevel=error)
    else (cd "$d" && npm install --no-audit --no-fund --loglevel=error --before=2023-05-26T00:00:00Z); fi
  done
}

certs() {
  [ -f "$TLS/truststore.p12" ] && [ -f "$TLS/server.pem" ] && return
  local san n i=0
  san=$(for n in $NAMES localhost; do i=$((i + 1)); printf 'DNS.%d = %s\n' $i "$n"; done)
  openssl req -x509 -newkey rsa:2048 -nodes -days 3650 -subj "/CN=Flashback stand-in CA" \
    -keyout "$TLS/ca.key" -out "$TLS/ca.pem" -addext basicConstraints=critical,CA:TRUE -addext keyUsage=critical,keyCertSign,cRLSign 2>/dev/null
  openssl req -newkey rsa:2048 -nodes -subj "/CN=app-home.example" -keyout "$TLS/server.key" -out "$TLS/server.csr" 2>/dev/null
  printf 'basicConstraints = CA:FALSE\nkeyUsage = digitalSignature, keyEncipherment\nextendedKeyUsage = serverAuth\nsubjectAltName = @alt\n[alt]\n%s\nIP.1 = 127.0.0.1\n' "$san" > "$TLS/server.ext"
  openssl x509 -req -in "$TLS/server.csr" -CA "$TLS/ca.pem" -CAkey "$TLS/ca.key" -CAcreateserial -days 3650 \
    -extfile "$TLS/server.ext" -out "$TLS/server.pem" 2>/dev/null
  rm -f "$TLS/truststore.p12" "$TLS/truststore.jks"
  local t
  for t in PKCS12:p12 JKS:jks; do # the flags use the .p12; the .jks is there for providers that want JKS
    keytool -importcert -noprompt -alias flashback-stub-ca -file "$TLS/ca.pem" -keystore "$TLS/truststore.${t#*:}" \
      -storetype "${t%:*}" -storepass "$PASS" >/dev/null 2>&1
  done
}

hosts() {
  { echo "127.0.0.1 localhost"; for n in $NAMES; do echo "127.0.0.1 $n"; done; } > "$STATE/hosts"
  # The node stand-in, where the app looks for libkubo_daemon.so (point nativeLibraryDir here).
  mkdir -p "$STATE/native"
  ln -sf "$STUBS/kubo/libkubo_daemon.so" "$STATE/native/libkubo_daemon.so"
}

running() { [ -f "$PID" ] && kill -0 "$(cat "$PID")" 2>/dev/null; }

up() {
  deps
  certs
  hosts
  if ! running; then
    STUB_STATE_DIR=$STATE nohup node "$STUBS/origin.js" >> "$STATE/origin.log" 2>&1 &
    echo $! > "$PID"
  fi
  for _ in $(seq 1 60); do
    if curl -sf -o /dev/null --cacert "$TLS/ca.pem" --resolve app-home.example:443:127.0.0.1 https://app-home.example/chat/api/health; then
      echo "stand-ins up (pid $(cat "$PID"), log $STATE/origin.log)"
      echo "JVM flags: $(flags)"
      return 0
    fi
    running || break
    sleep 0.5
  done
  echo "origin stand-in did not come up; see $STATE/origin.log" >&2
  tail -20 "$STATE/origin.log" >&2 || true
  return 1
}

down() {
  if running; then
    local pid
    pid=$(cat "$PID")
    kill "$pid"
    for _ in $(seq 1 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.25; done
    echo "stand-ins stopped (pid $pid)"
  fi
  rm -f "$PID"
}

case "${1:-}" in
  up) up ;;
  down) down ;;
  flags) flags ;;
  *) echo "usage: $0 up|down|flags" >&2; exit 2 ;;
esac
