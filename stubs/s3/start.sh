#!/bin/bash
# Stand-in for the S3 endpoint that backups are stored on: starts npm's s3rver (pinned to 3.7.1 in
# package.json here) over TLS on a loopback port, in the background. Nothing S3-like is hand-written:
# this script only installs the package, makes a throw-away CA + server certificate with openssl and
# runs the server.
#
# Usage: stubs/s3/start.sh            (idempotent: if it already runs, only prints the endpoint)
# Environment (all optional):
#   S3_PORT=9443                      TLS port
#   S3_ADDRESS=127.0.0.1              bind address (must be loopback)
#   S3_RUN_DIR=<this dir>/run         where certs/, data/, s3rver.log and s3rver.pid go (git-ignored)
#   S3_BUCKETS="b1 b2"                buckets to create at start
#   S3_ALLOW_ANY_KEY=1                accept any access key / secret (s3rver --allow-mismatched-signatures);
#                                     by default only the key S3RVER with secret S3RVER is accepted
#   S3_REGEN_CERTS=1                  make a new CA and server certificate even if they exist
# Prints: S3_ENDPOINT=https://127.0.0.1:<port>, S3_CA_FILE=<path>, S3_ACCESS_KEY/S3_SECRET_KEY.
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
PORT="${S3_PORT:-9443}"
ADDRESS="${S3_ADDRESS:-127.0.0.1}"
RUN_DIR="${S3_RUN_DIR:-$HERE/run}"
CERT_DIR="$RUN_DIR/certs"
DATA_DIR="$RUN_DIR/data"
PID_FILE="$RUN_DIR/s3rver.pid"
LOG_FILE="$RUN_DIR/s3rver.log"
CA_FILE="$CERT_DIR/ca.crt"

case "$ADDRESS" in
  127.*|localhost|::1) ;;
  *) echo "start.sh: refusing to bind to non-loopback address $ADDRESS" >&2; exit 2 ;;
esac

print_info() {
  [[ -f "$RUN_DIR/s3rver.port" ]] && PORT="$(cat "$RUN_DIR/s3rver.port")"
  echo "S3_ENDPOINT=https://127.0.0.1:$PORT"
  echo "S3_CA_FILE=$CA_FILE"
  echo "S3_ACCESS_KEY=S3RVER"
  echo "S3_SECRET_KEY=S3RVER"
  echo "S3_PID=$(cat "$PID_FILE")"
  echo "S3_LOG=$LOG_FILE"
}

# Already running?
if [[ -f "$PID_FILE" ]] && kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
  echo "s3rver already running (to change its port or options: stop.sh first)" >&2
  print_info
  exit 0
fi

for tool in node npm openssl curl; do
  command -v "$tool" >/dev/null || { echo "start.sh: $tool is missing (apt-get install nodejs npm openssl curl)" >&2; exit 1; }
done

# 1. Install the served package if missing.
if [[ ! -x "$HERE/node_modules/.bin/s3rver" ]]; then
  echo "installing s3rver into $HERE/node_modules" >&2
  if [[ -f "$HERE/package-lock.json" ]]; then
    (cd "$HERE" && npm ci --no-audit --no-fund --loglevel=error) >&2
  else
    (cd "$HERE" && npm install --no-audit --no-fund --loglevel=error) >&2
  fi
fi

mkdir -p "$CERT_DIR" "$DATA_DIR"
chmod 755 "$RUN_DIR" "$CERT_DIR"

# 2. A CA and a server certificate for 127.0.0.1 / localhost (valid 825 days).
cert_ok() {
  [[ -s "$CA_FILE" && -s "$CERT_DIR/server.crt" && -s "$CERT_DIR/server.key" ]] &&
    openssl x509 -checkend 86400 -noout -in "$CERT_DIR/server.crt" >/dev/null 2>&1 &&
    openssl verify -CAfile "$CA_FILE" "$CERT_DIR/server.crt" >/dev/null 2>&1
}
if [[ "${S3_REGEN_CERTS:-0}" == 1 ]] || ! cert_ok; then
  echo "making CA and server certificate in $CERT_DIR" >&2
  (
    cd "$CERT_DIR"
    umask 077
    openssl req -x509 -newkey rsa:2048 -nodes -sha256 -days 825 \
      -keyout ca.key -out ca.crt -subj "/CN=adbm-agent test S3 CA" \
      -addext "basicConstraints=critical,CA:TRUE" \
      -addext "keyUsage=critical,keyCertSign,cRLSign" 2>/dev/null
    openssl req -newkey rsa:2048 -nodes -sha256 \
      -keyout server.key -out server.csr -subj "/CN=127.0.0.1" 2>/dev/null
    cat > server.ext <<'EOF'
basicConstraints=CA:FALSE
keyUsage=critical,digitalSignature,keyEncipherment
extendedKeyUsage=serverAuth
subjectAltName=IP:127.0.0.1,IP:::1,DNS:localhost,DNS:*.localhost
EOF
    openssl x509 -req -in server.csr -CA ca.crt -CAkey ca.key -CAcreateserial \
      -days 825 -sha256 -extfile server.ext -out server.crt 2>/dev/null
    rm -f server.csr server.ext
    chmod 644 ca.crt server.crt
  )
fi

# 3. Start s3rver in the background, in its own session so it outlives this shell.
args=(-d "$DATA_DIR" -a "$ADDRESS" -p "$PORT" --key "$CERT_DIR/server.key" --cert "$CERT_DIR/server.crt"
      --service-endpoint localhost)
[[ "${S3_ALLOW_ANY_KEY:-0}" == 1 ]] && args+=(--allow-mismatched-signatures)
for b in ${S3_BUCKETS:-}; do args+=(--configure-bucket "$b"); done

setsid node "$HERE/node_modules/s3rver/bin/s3rver.js" "${args[@]}" >"$LOG_FILE" 2>&1 < /dev/null &
echo $! > "$PID_FILE"
echo "$PORT" > "$RUN_DIR/s3rver.port"

# 4. Wait until it answers over TLS with our CA.
for _ in $(seq 1 100); do
  if curl -s -o /dev/null --cacert "$CA_FILE" "https://127.0.0.1:$PORT/"; then
    print_info
    exit 0
  fi
  if ! kill -0 "$(cat "$PID_FILE")" 2>/dev/null; then
    echo "start.sh: s3rver exited; log:" >&2; cat "$LOG_FILE" >&2; rm -f "$PID_FILE"; exit 1
  fi
  sleep 0.1
done
echo "start.sh: s3rver did not answer on https://127.0.0.1:$PORT within 10 s; log: $LOG_FILE" >&2
exit 1
