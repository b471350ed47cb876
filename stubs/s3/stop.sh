#!/bin/bash
# Stops the S3 endpoint stand-in (s3rver) that start.sh started, by the pid it recorded.
# S3_RUN_DIR as for start.sh. Add --purge to also delete its stored objects (run/data).
set -uo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
RUN_DIR="${S3_RUN_DIR:-$HERE/run}"
PID_FILE="$RUN_DIR/s3rver.pid"

if [[ -f "$PID_FILE" ]]; then
  pid="$(cat "$PID_FILE")"
  if kill -0 "$pid" 2>/dev/null; then
    kill "$pid"
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
    echo "s3rver (pid $pid) stopped"
  else
    echo "s3rver (pid $pid) was not running"
  fi
  rm -f "$PID_FILE" "$RUN_DIR/s3rver.port"
else
  echo "s3rver is not running (no $PID_FILE)"
fi

if [[ "${1:-}" == "--purge" ]]; then
  rm -rf "$RUN_DIR/data"
  echo "removed $RUN_DIR/data"
fi
