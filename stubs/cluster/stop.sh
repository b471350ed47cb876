#!/usr/bin/env bash
# Stand-in for stopping the cluster (as the cluster's gpstop would): stops the stand-in's
# segment and master PostgreSQL instances made by setup.sh (pg_ctl -m fast, as gpadmin).
# Run as root or gpadmin. Uses the same CLUSTER_BASE_DIR as setup.sh [/home/gpadmin/cluster].
# setup.sh starts them again.
set -u
PGBIN=/usr/lib/postgresql/15/bin
BASE=${CLUSTER_BASE_DIR:-/home/gpadmin/cluster}
rc=0
for dir in "$BASE/primary/gpseg0" "$BASE/master/gpseg-1"; do
    [ -f "$dir/PG_VERSION" ] || { echo "[stop] $dir: no data directory"; continue; }
    if [ "$(id -u)" = 0 ]; then
        run() { runuser -u gpadmin -- env -u PGOPTIONS sh -c 'cd / && exec "$@"' sh "$@"; }
    else
        run() { env -u PGOPTIONS "$@"; }
    fi
    if run "$PGBIN/pg_ctl" -D "$dir" status >/dev/null 2>&1; then
        echo "[stop] stopping $dir"
        run "$PGBIN/pg_ctl" -D "$dir" -m fast -w -t 120 stop >/dev/null || rc=1
    else
        echo "[stop] $dir is not running"
    fi
done
exit $rc
