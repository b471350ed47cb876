#!/usr/bin/env bash
# Stand-in for the database cluster the agent looks after (a PostgreSQL-based MPP cluster
# with a gp_* catalog, OS user gpadmin and its login profile). Run as root; idempotent:
# safe to run again, also after a reboot (existing data dirs are kept and started).
#  - OS user gpadmin (home /home/gpadmin, bash);
#  - a master (content -1) and one primary segment (content 0): real PostgreSQL 15 instances
#    made with Debian's initdb, owned by gpadmin, on 127.0.0.1 only, trust auth, WAL archived
#    through the pgbackrest stand-in to stanzas <prefix>-seg-1-tl1 / <prefix>-seg0-tl1;
#  - in the master's database postgres: gp_segment_configuration (one row per instance),
#    gp_request_fts_probe_scan() (probes the segments through dblink, marks unreachable ones
#    down), and on both instances pg_stop_backup() (gone in PG15; a harmless stand-in);
#  - gpadmin's login profile: MASTER_DATA_DIRECTORY, PATH_ARENADATA_CONFIGS, PGPORT, PGHOST,
#    PATH with this repo's stubs/cluster/bin first and Debian's PostgreSQL bin after it.
# Settings (environment, defaults in brackets):
#   CLUSTER_BASE_DIR [/home/gpadmin/cluster]   CLUSTER_MASTER_PORT [6000]
#   CLUSTER_SEGMENT_PORT [6002]                CLUSTER_STANZA_PREFIX [adb]
#   PGBACKREST_CONFIG [/home/gpadmin/pgbackrest/pgbackrest.conf]  (the agent's config link)
#   PATH_ARENADATA_CONFIGS [/home/gpadmin/arenadata_configs]
set -euo pipefail

HERE=$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd -P)
BIN_DIR=$HERE/bin
PGBIN=/usr/lib/postgresql/15/bin
GPUSER=gpadmin
GPHOME=/home/gpadmin
BASE=${CLUSTER_BASE_DIR:-$GPHOME/cluster}
MASTER_PORT=${CLUSTER_MASTER_PORT:-6000}
SEGMENT_PORT=${CLUSTER_SEGMENT_PORT:-6002}
STANZA_PREFIX=${CLUSTER_STANZA_PREFIX:-adb}
PGBR_CONFIG=${PGBACKREST_CONFIG:-$GPHOME/pgbackrest/pgbackrest.conf}
ADB_CONFIGS=${PATH_ARENADATA_CONFIGS:-$GPHOME/arenadata_configs}
MASTER_DIR=$BASE/master/gpseg-1
SEGMENT_DIR=$BASE/primary/gpseg0
SOCKET_DIR=$BASE/run
MARK_BEGIN="# >>> cluster stand-in (stubs/cluster/setup.sh) >>>"
MARK_END="# <<< cluster stand-in (stubs/cluster/setup.sh) <<<"

say() { echo "[setup] $*"; }
die() { echo "[setup] ERROR: $*" >&2; exit 1; }

[ "$(id -u)" = 0 ] || die "run as root"
[ "$MASTER_PORT" != "$SEGMENT_PORT" ] || die "master and segment ports must differ"

# --- packages -----------------------------------------------------------------------------
missing=()
[ -x "$PGBIN/initdb" ] || missing+=(postgresql-15)
[ -x /usr/bin/pgbackrest ] || missing+=(pgbackrest)
command -v jq >/dev/null || missing+=(jq)
command -v runuser >/dev/null || missing+=(util-linux)
command -v sqlite3 >/dev/null || missing+=(sqlite3)
[ -x /usr/bin/aws ] || missing+=(awscli)
if [ ${#missing[@]} -gt 0 ]; then
    say "installing ${missing[*]}"
    for i in 1 2 3 4 5 6; do
        if apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}"; then
            break
        fi
        [ "$i" = 6 ] && die "apt-get install ${missing[*]} failed"
        sleep 10   # the dpkg lock may be held
    done
fi

# --- the OS user --------------------------------------------------------------------------
if ! id "$GPUSER" >/dev/null 2>&1; then
    say "creating user $GPUSER"
    useradd -m -d "$GPHOME" -s /bin/bash "$GPUSER"
fi
[ "$(getent passwd "$GPUSER" | cut -d: -f7)" = /bin/bash ] || usermod -s /bin/bash "$GPUSER"
[ -d "$GPHOME" ] || { mkdir -p "$GPHOME"; cp -rT /etc/skel "$GPHOME" 2>/dev/null || true; chown -R "$GPUSER:" "$GPHOME"; chmod 750 "$GPHOME"; }

as_gp() {   # run a command as gpadmin with a clean environment, from its home
    runuser -u "$GPUSER" -- env -i HOME="$GPHOME" USER="$GPUSER" LOGNAME="$GPUSER" \
        PATH=/usr/bin:/bin LANG=C.UTF-8 sh -c 'cd "$HOME" && exec "$@"' sh "$@"
}

# gpadmin must reach the stand-in programs in this repo
as_gp test -x "$BIN_DIR/psql" || {
    d=$BIN_DIR; while [ "$d" != / ]; do as_gp test -x "$d" || bad=$d; d=$(dirname "$d"); done
    die "user $GPUSER cannot reach $BIN_DIR (no search permission on ${bad:-a parent directory}); put the repo where $GPUSER can read it"
}

for d in "$BASE" "$BASE/master" "$BASE/primary" "$SOCKET_DIR" "$ADB_CONFIGS" "$(dirname "$PGBR_CONFIG")"; do
    [ -d "$d" ] || { mkdir -p "$d"; }
done
chown "$GPUSER:" "$BASE" "$BASE/master" "$BASE/primary" "$SOCKET_DIR" "$ADB_CONFIGS" "$(dirname "$PGBR_CONFIG")"

# pgbackrest's default spool/log/repo dirs (Debian gives them to postgres): on a cluster host
# pgbackrest runs as gpadmin, and `restore` lists the spool path even when the config names
# none. Group postgres keeps its access.
for d in /var/spool/pgbackrest /var/log/pgbackrest /var/lib/pgbackrest; do
    mkdir -p "$d"
    chown "$GPUSER:$(getent group postgres >/dev/null && echo postgres || echo "$GPUSER")" "$d"
    chmod 770 "$d"
done

# --- the instances ------------------------------------------------------------------------
sq() { printf '%s' "$1" | sed "s/'/''/g"; }   # for a single-quoted postgresql.conf value

conf_block() {   # $1 port, $2 stanza
    local archive_cmd
    archive_cmd="$(printf '%q' "$BIN_DIR/pgbackrest") --config=$(printf '%q' "$PGBR_CONFIG") --stanza=$2 archive-push %p"
    cat <<EOF
$MARK_BEGIN
listen_addresses = '127.0.0.1'
port = $1
unix_socket_directories = '$(sq "$SOCKET_DIR")'
wal_level = replica
archive_mode = on
archive_command = '$(sq "$archive_cmd")'
log_line_prefix = '%m [%p] '
$MARK_END
EOF
}

# replace (or append) the managed block of file $1 with stdin; prints "changed" if it did
upsert_block() {
    local file=$1 new old
    new=$(cat)
    old=$(awk -v b="$MARK_BEGIN" -v e="$MARK_END" '$0==b{on=1} on{print} $0==e{on=0}' "$file" 2>/dev/null || true)
    [ "$old" = "$new" ] && return 0
    { awk -v b="$MARK_BEGIN" -v e="$MARK_END" '$0==b{on=1} !on{print} $0==e{on=0}' "$file" 2>/dev/null || true
      printf '%s\n' "$new"; } >"$file.standin.tmp"
    cat "$file.standin.tmp" >"$file" && rm -f "$file.standin.tmp"
    echo changed
}

is_running() { as_gp "$PGBIN/pg_ctl" -D "$1" status >/dev/null 2>&1; }

prepare_instance() {   # $1 data dir, $2 port, $3 stanza
    local dir=$1 port=$2 stanza=$3 pid changed
    if [ ! -f "$dir/PG_VERSION" ]; then
        if [ -d "$dir" ] && [ -n "$(ls -A "$dir")" ]; then die "$dir exists, is not empty and holds no PG_VERSION"; fi
        say "initdb $dir"
        as_gp "$PGBIN/initdb" -D "$dir" -U "$GPUSER" --auth=trust --encoding=UTF8 --locale=C >/dev/null
    fi
    changed=$(conf_block "$port" "$stanza" | upsert_block "$dir/postgresql.conf")
    chown "$GPUSER:" "$dir/postgresql.conf"
    # a postmaster.pid left by a reboot whose PID now belongs to another process
    if [ -f "$dir/postmaster.pid" ]; then
        pid=$(head -1 "$dir/postmaster.pid")
        if ! [ -r "/proc/$pid/comm" ] || ! grep -qE '^(postgres|postmaster)$' "/proc/$pid/comm"; then
            say "removing stale $dir/postmaster.pid"
            rm -f "$dir/postmaster.pid"
        fi
    fi
    if is_running "$dir"; then
        if [ -n "$changed" ]; then
            say "settings of $dir changed: restarting"
            as_gp "$PGBIN/pg_ctl" -D "$dir" -l "${dir%/}.log" -w -t 120 -m fast restart >/dev/null
        fi
    else
        say "starting $dir on port $port"
        as_gp "$PGBIN/pg_ctl" -D "$dir" -l "${dir%/}.log" -w -t 120 start >/dev/null \
            || die "cannot start $dir; see ${dir%/}.log"
    fi
}

prepare_instance "$MASTER_DIR" "$MASTER_PORT" "$STANZA_PREFIX-seg-1-tl1"
prepare_instance "$SEGMENT_DIR" "$SEGMENT_PORT" "$STANZA_PREFIX-seg0-tl1"

# --- catalog objects ----------------------------------------------------------------------
psql_gp() {   # $1 port, rest psql args
    local port=$1; shift
    as_gp "$PGBIN/psql" -X -q -h 127.0.0.1 -p "$port" -d postgres -v ON_ERROR_STOP=1 "$@"
}

STOP_BACKUP_SQL=$(cat <<'EOF'
-- PostgreSQL 15 has pg_backup_stop() where the cluster (and the agent's TERMINATE) calls
-- pg_stop_backup(). Stand-in: stops this session's backup if one runs, else only notes it.
CREATE OR REPLACE FUNCTION public.pg_stop_backup() RETURNS pg_lsn LANGUAGE plpgsql AS $$
BEGIN
    RETURN (SELECT lsn FROM pg_backup_stop(true));
EXCEPTION WHEN object_not_in_prerequisite_state THEN
    RAISE NOTICE 'no backup is in progress in this session; nothing to stop';
    RETURN NULL;
END $$;
EOF
)

psql_gp "$SEGMENT_PORT" -c "SET client_min_messages = warning" -c "$STOP_BACKUP_SQL"

host=$(hostname)
psql_gp "$MASTER_PORT" -v host="$host" -v mport="$MASTER_PORT" -v sport="$SEGMENT_PORT" \
    -v mdir="$MASTER_DIR" -v sdir="$SEGMENT_DIR" <<EOF
SET client_min_messages = warning;
$STOP_BACKUP_SQL

CREATE EXTENSION IF NOT EXISTS dblink;

CREATE TABLE IF NOT EXISTS public.gp_segment_configuration (
    dbid           smallint PRIMARY KEY,
    content        smallint NOT NULL,
    role           "char"   NOT NULL CHECK (role IN ('p', 'm')),
    preferred_role "char"   NOT NULL CHECK (preferred_role IN ('p', 'm')),
    mode           "char"   NOT NULL CHECK (mode IN ('s', 'n')),
    status         "char"   NOT NULL CHECK (status IN ('u', 'd')),
    port           integer  NOT NULL,
    hostname       text,
    address        text,
    datadir        text,
    UNIQUE (content, preferred_role)
);
COMMENT ON TABLE public.gp_segment_configuration IS
    'cluster stand-in (stubs/cluster/setup.sh): the cluster catalog of its instances';

-- both instances were just started, so both are up (as after gpstart)
INSERT INTO public.gp_segment_configuration
       (dbid, content, role, preferred_role, mode, status, port, hostname, address, datadir)
VALUES (1, -1, 'p', 'p', 'n', 'u', :mport, :'host', '127.0.0.1', :'mdir'),
       (2,  0, 'p', 'p', 'n', 'u', :sport, :'host', '127.0.0.1', :'sdir')
ON CONFLICT (dbid) DO UPDATE SET content = EXCLUDED.content, role = EXCLUDED.role,
    preferred_role = EXCLUDED.preferred_role, mode = EXCLUDED.mode, status = EXCLUDED.status,
    port = EXCLUDED.port, hostname = EXCLUDED.hostname, address = EXCLUDED.address,
    datadir = EXCLUDED.datadir;

-- The cluster's FTS probe: try each segment that is up; mark the ones that don't answer down.
CREATE OR REPLACE FUNCTION public.gp_request_fts_probe_scan() RETURNS boolean LANGUAGE plpgsql AS \$\$
DECLARE
    seg record;
BEGIN
    FOR seg IN SELECT dbid, content, port, coalesce(nullif(address, ''), hostname) AS addr
               FROM public.gp_segment_configuration WHERE content >= 0 AND status = 'u'
    LOOP
        BEGIN
            PERFORM dblink_connect('fts_probe', format('host=%s port=%s dbname=postgres connect_timeout=3',
                                                       seg.addr, seg.port));
            PERFORM dblink_disconnect('fts_probe');
        EXCEPTION WHEN OTHERS THEN
            UPDATE public.gp_segment_configuration SET status = 'd' WHERE dbid = seg.dbid;
            RAISE NOTICE 'FTS probe: segment dbid % (content %) at %:% is down: %',
                seg.dbid, seg.content, seg.addr, seg.port, SQLERRM;
        END;
    END LOOP;
    RETURN true;
END \$\$;
EOF

# --- gpadmin's login profile --------------------------------------------------------------
# bash -l reads the first of these that exists
profile=$GPHOME/.profile
for f in "$GPHOME/.bash_profile" "$GPHOME/.bash_login" "$GPHOME/.profile"; do
    [ -f "$f" ] && { profile=$f; break; }
done
upsert_block "$profile" >/dev/null <<EOF
$MARK_BEGIN
export MASTER_DATA_DIRECTORY=$(printf '%q' "$MASTER_DIR")
export PATH_ARENADATA_CONFIGS=$(printf '%q' "$ADB_CONFIGS")
export PGPORT=$MASTER_PORT
export PGHOST=127.0.0.1
export PATH=$(printf '%q' "$BIN_DIR"):$PGBIN:\$PATH
$MARK_END
EOF
chown "$GPUSER:" "$profile"

# --- summary ------------------------------------------------------------------------------
warn=""
getent ahosts "$host" | awk '{print $1}' | grep -qE '^(127\.|::1$)' \
    || warn="WARNING: host name $host does not resolve to a loopback address; pg_isready -h $host will not reach the instances"
cat <<EOF
[setup] cluster stand-in is up (user $GPUSER, host $host)
  master  content -1  port $MASTER_PORT  $MASTER_DIR  (log ${MASTER_DIR}.log)  stanza $STANZA_PREFIX-seg-1-tl1
  segment content  0  port $SEGMENT_PORT  $SEGMENT_DIR  (log ${SEGMENT_DIR}.log)  stanza $STANZA_PREFIX-seg0-tl1
  archive_command: $BIN_DIR/pgbackrest --config=$PGBR_CONFIG --stanza=<stanza> archive-push %p
  login profile $profile: MASTER_DATA_DIRECTORY=$MASTER_DIR PATH_ARENADATA_CONFIGS=$ADB_CONFIGS
                 PGPORT=$MASTER_PORT PGHOST=127.0.0.1 PATH=$BIN_DIR:$PGBIN:...
  stop: $HERE/stop.sh    start again: $HERE/setup.sh
${warn}
EOF
